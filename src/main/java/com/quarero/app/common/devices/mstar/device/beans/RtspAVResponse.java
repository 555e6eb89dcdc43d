/*
 * Reads the live-preview RTSP setting from a properties-format reply into line, first loading the
 * reply text into a Properties object.
 */
package com.quarero.app.common.devices.mstar.device.beans;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 获取实时地址
 */
public class RtspAVResponse extends DeviceResponse {

    public String line;

    private void parseProperites(Properties properties) {
        // When the key is missing, line becomes "0" rather than null.
        line = properties.getProperty("Camera.Preview.RTSP.av", "0");
    }

    @Override
    public void cusParse(String content) {
        Properties properties = new Properties();
        InputStream inputStream = null;
        try {
            inputStream = new ByteArrayInputStream(content.getBytes());
            properties.load(inputStream);
        } catch (IOException e) {
            // The failure is only printed; parsing still runs, so after a failed load line falls
            // back to "0".
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }
        parseProperites(properties);
    }
}
