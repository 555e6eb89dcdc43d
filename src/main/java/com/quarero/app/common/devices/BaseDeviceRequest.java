/*
 * Shared constants for device requests: mode codes sent as strings, plus integer codes for the
 * camera side and the recorded-file category.
 */
package com.quarero.app.common.devices;

public class BaseDeviceRequest {
	public static final String MODE_PHOTO = "0";
	public static final String MODE_MOVIE = "1";
	public static final String MODE_PLAYBACK = "2";
	public static final int CAMERA_TYPE_FRONT = 0;
	public static final int CAMERA_TYPE_REAR = 1;
	public static final int FILE_TYPE_GENERAL = 0;
	public static final int FILE_TYPE_EVENT = 1;
	public static final int FILE_TYPE_PARK = 2;
	public static final int FILE_TYPE_PICTURE = 3;
}
