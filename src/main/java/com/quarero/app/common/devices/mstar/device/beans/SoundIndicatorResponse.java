/*
 * Stores the value parseValue extracts for the "=" key as the prompt-sound state string.
 */
package com.quarero.app.common.devices.mstar.device.beans;

/**
 * 提示音状态
 */
public class SoundIndicatorResponse extends DeviceResponse {

    public String soundIndicator;

    @Override
    public void cusParse(String content) {
        soundIndicator = parseValue(content, "=");
    }
}
