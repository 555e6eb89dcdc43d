/*
 * Reads the device's WiFi access-point name and key from a properties-format reply: cusParse loads
 * the text into a Properties object, then copies two keys into the public fields.
 */
package com.quarero.app.common.devices.mstar.device.beans;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 获取WiFi信息
 */
public class NetWiFiResponse extends DeviceResponse {

    public String ssid;
    public String password;

    private void parseProperites(Properties properties) {
        // A key missing from the reply leaves the matching field null.
        ssid = properties.getProperty("Net.WIFI_AP.SSID");
        password = properties.getProperty("Net.WIFI_AP.CryptoKey");
    }

    @Override
    public void cusParse(String content) {
        Properties properties = new Properties();
        InputStream inputStream = null;
        try {
            inputStream = new ByteArrayInputStream(content.getBytes());
            properties.load(inputStream);
        } catch (IOException e) {
            // On a load failure the stack trace is printed and parsing still goes on with whatever
            // entries were loaded, which can leave both fields null.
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
