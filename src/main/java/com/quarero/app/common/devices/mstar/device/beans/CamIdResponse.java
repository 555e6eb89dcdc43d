/*
 * Reads the camera ID from the "Camid=" line of a get reply into camId.
 */
package com.quarero.app.common.devices.mstar.device.beans;

public class CamIdResponse extends DeviceResponse {
	public String camId;

	@Override
	public void cusParse(String raw) {
		camId = DeviceResponse.parseValue(raw, "Camid=");
	}

}
