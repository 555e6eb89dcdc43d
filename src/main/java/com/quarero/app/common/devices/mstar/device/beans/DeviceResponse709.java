/*
 * Same prefix check as DeviceResponse, but replies starting with "709" also count as success;
 * ApiCallback.sync709() selects this type.
 */
package com.quarero.app.common.devices.mstar.device.beans;

public class DeviceResponse709 extends DeviceResponse {
	public DeviceResponse709() {
		super();
	}

	@Override
	public void parse(String raw) {
		this.raw = raw;
		if (raw.startsWith("0") || raw.startsWith("715") || raw.startsWith("709")) {
			status = TIMA_ERROR_OK;
		} else {
			status = TIMA_ERROR_FAIL;
		}
		cusParse(raw);
	};
}
