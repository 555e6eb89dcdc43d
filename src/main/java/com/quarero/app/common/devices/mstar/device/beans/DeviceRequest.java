/*
 * Builds the Config.cgi query strings the device understands: an action followed by optional
 * property and value pairs, joined with '&'. The overloads differ only in which action they fix
 * and how many pairs they pass. The constants name file types, camera sides and modes for callers.
 */
package com.quarero.app.common.devices.mstar.device.beans;

import java.text.SimpleDateFormat;

public class DeviceRequest {
	public static final String CGI_URL = "cgi-bin/Config.cgi?";
	public static final String ACTION = "action=";
	public static final String ACTION_GET = "get";
	public static final String ACTION_SET = "set";
	public static final String ACTION_DIR = "dir";
	public static final String ACTION_DEL = "del";
	public static final String ACTION_REAR_DIR = "reardir";
	public static final String ACTION_TRD_DIR = "trddir";
	public static final String PROPERTY = "property=";
	public static final String VALUE = "value=";

	/**
	 * Means all types; DeviceApi maps it to the "DCIM" folder property.
	 */
	public static final int FILE_TYPE_ALL = -1;
	public static final int FILE_TYPE_GENERAL = 0;
	public static final int FILE_TYPE_EVENT = 1;
	public static final int FILE_TYPE_PARK = 2;
	public static final int FILE_TYPE_PICTURE = 3;
	public static final int CAMERA_TYPE_FRONT = 0;
	public static final int CAMERA_TYPE_REAR = 1;
	private static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
	private static SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss");
	public static final String MODE_PHOTO = "0";
	public static final String MODE_MOVIE = "1";
	public static final String MODE_PLAYBACK = "2";

	/**
	 * Builds a Config.cgi query with an action and up to two property/value
	 * pairs; null parts are left out.
	 */
	public static String build(String action, String property1, String value1, String property2, String value2) {
		// For example, build("set", "Net.WIFI_AP.SSID", "cam", null, null) gives
		// "cgi-bin/Config.cgi?action=set&property=Net.WIFI_AP.SSID&value=cam"; text is appended
		// verbatim with no URL encoding.
		StringBuilder sb = new StringBuilder(CGI_URL);
		sb.append(ACTION).append(action);
		if (property1 != null) {
			sb.append('&').append(PROPERTY).append(property1);
		}
		if (value1 != null) {
			sb.append('&').append(VALUE).append(value1);
		}
		if (property2 != null) {
			sb.append('&').append(PROPERTY).append(property2);
		}
		if (value2 != null) {
			sb.append('&').append(VALUE).append(value2);
		}
		return sb.toString();
	}

	public static String build(String action, String property, String value) {
		return build(action, property, value, null, null);
	}

	public static String buildDel(String path) {
		// The path goes in the property slot, so a delete reads "action=del&property=<path>".
		return build(ACTION_DEL, path, null, null, null);
	}

	public static String buildGet(String property) {
		return build(ACTION_GET, property, null);
	}

	public static String buildSet(String property, String value) {
		return build(ACTION_SET, property, value);
	}

	public static String buildGet(String property, String value) {
		return build(ACTION_GET, property, value);
	}

	public static String buildSet(String property1, String value1, String property2, String value2) {
		return build(ACTION_SET, property1, value1, property2, value2);
	}

	public static String buildGet(String property1, String value1, String property2, String value2) {
		return build(ACTION_GET, property1, value1, property2, value2);
	}
}
