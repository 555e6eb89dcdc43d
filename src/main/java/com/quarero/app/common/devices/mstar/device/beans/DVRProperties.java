/*
 * Plain holder for a device's SSID, password and firmware version.
 */
package com.quarero.app.common.devices.mstar.device.beans;

public class DVRProperties {
	public String ssid;
	public String password;
	public String fwVersion;
}
