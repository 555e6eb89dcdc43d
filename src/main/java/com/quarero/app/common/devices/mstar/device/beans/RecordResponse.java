/*
 * Parses the device's record status reply into the boolean recording flag.
 */
package com.quarero.app.common.devices.mstar.device.beans;

public class RecordResponse extends DeviceResponse {
    public static final String RECORD_STATUS_RECORDING = "Recording";
    public static final String RECORD_STATUS_STANDBY = "Standby";

    public boolean recording;

    @Override
    public void cusParse(String content) {
        String s = parseValue(content, "record=");
        // Only the exact values "Recording" and "Standby" change the flag; any other value leaves
        // it as it was, false on a new object.
        switch (s){
            case RECORD_STATUS_RECORDING:
                recording = true;
                break;
            case RECORD_STATUS_STANDBY:
                recording = false;
                break;
        }
    }
}
