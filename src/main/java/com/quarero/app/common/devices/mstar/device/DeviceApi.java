/*
 * Static facade over the dashcam's CGI interface. Each method builds a query, through
 * DeviceRequest or by hand, and passes it with the caller's ApiCallback to the shared
 * DeviceHttpEngine. With a sync callback, the parsed response comes back once the request
 * finishes. With an async one, the returned object only carries the Call, and the result arrives
 * through the callback.
 */
package com.quarero.app.common.devices.mstar.device;

import com.quarero.app.common.devices.mstar.device.beans.DeviceRequest;
import com.quarero.app.common.devices.mstar.device.beans.DeviceResponse;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DeviceApi {
	/**
	 * 取得Camera ID.
	 */
	public static <T extends DeviceResponse> T getCamID(ApiCallback<T> callback) {
		// buildGet leaves out the value, giving
		// "cgi-bin/Config.cgi?action=get&property=Camera.Preview.Source.1.Camid".
		return DeviceHttpEngine.getInstance().action(DeviceRequest.buildGet("Camera.Preview.Source.1.Camid"),
				callback);
	}

	/**
	 * Set Camera ID.
	 */
	public static <T extends DeviceResponse> T setCamID(String id, ApiCallback<T> callback) {
		// Uses the action "setcamid" instead of "set"; for example, id "1" gives
		// "...?action=setcamid&property=Camera.Preview.Source.1.Camid&value=1".
		return DeviceHttpEngine.getInstance().action(
				DeviceRequest.build("setcamid", "Camera.Preview.Source.1.Camid", id),
				callback);
	}

	public static <T extends DeviceResponse> T takePicture(ApiCallback<T> callback) {
		return DeviceHttpEngine.getInstance().action(DeviceRequest.buildSet("Video",
				"capture"), callback);
	}

	public static <T extends DeviceResponse> T switchRecord(ApiCallback<T> callback) {
		return DeviceHttpEngine.getInstance().action(DeviceRequest.buildSet("Video",
				"record"), callback);
	}

	public static <T extends DeviceResponse> T getRecordStatus(ApiCallback<T> callback) {
		return DeviceHttpEngine.getInstance().action(DeviceRequest.buildGet("Camera.Preview.MJPEG.status.record"),
				callback);
	}

	public static <T extends DeviceResponse> T setDeviceTime(ApiCallback<T> callback) {
		// Sends the phone's current local time with "$" between the year, month, day, hour, minute
		// and second fields; Locale.ENGLISH keeps the digits ASCII whatever the default locale.
		SimpleDateFormat format = new SimpleDateFormat("yyyy$MM$dd$HH$mm$ss", Locale.ENGLISH);
		String time = format.format(new Date());
		return DeviceHttpEngine.getInstance().action(
				DeviceRequest.buildSet("TimeSettings", time), callback);
	}

	public static <T extends DeviceResponse> T getAllSettings(ApiCallback<T> callback) {
		// Requests a file path rather than a Config.cgi query, so the reply is XML;
		// AllSettingsResponse is the type whose parse reads its menu and item tags.
		return DeviceHttpEngine.getInstance().action("cdv/cammenu.xml", callback);
	}

	/**
	 * Get device properties.
	 */
	public static <T extends DeviceResponse> T getProperties(String verb, ApiCallback<T> callback) {
		return DeviceHttpEngine.getInstance().action(DeviceRequest.buildGet(verb), callback);
	}

	/**
	 * Reconnect to wifi network
	 */
	public static <T extends DeviceResponse> T reconnectWifi(ApiCallback<T> callback) {
		return DeviceHttpEngine.getInstance().action(DeviceRequest.buildSet("Net",
				"reset"), callback);
	}

	/**
	 * Set device WiFi SSID
	 */
	public static <T extends DeviceResponse> T setWiFiSSID(String ssid, ApiCallback<T> callback) {
		return DeviceHttpEngine.getInstance().action(
				DeviceRequest.buildSet("Net.WIFI_AP.SSID", ssid), callback);
	}

	/**
	 * Set device WiFi password
	 */
	public static <T extends DeviceResponse> T setWifiPW(String pw, ApiCallback<T> callback) {
		return DeviceHttpEngine.getInstance().action(
				DeviceRequest.buildSet("Net.WIFI_AP.CryptoKey", pw), callback);
	}

	/**
	 * Set device WiFi SSID/password
	 */
	public static <T extends DeviceResponse> T setWifiInfo(String ssid, String pw, ApiCallback<T> callback) {
		// Both pairs go in one request:
		// "...?action=set&property=Net.WIFI_AP.SSID&value=<ssid>&property=Net.WIFI_AP.CryptoKey&value=<pw>".
		return DeviceHttpEngine.getInstance().action(
				DeviceRequest.buildSet("Net.WIFI_AP.SSID", ssid, "Net.WIFI_AP.CryptoKey",
						pw), callback);
	}

	/**
	 * Get device file list
	 * 
	 * @param mode
	 *            , should not be null
	 * @param fileType
	 *            , file type list
	 * @param fromIndex
	 *            , the startIndex of the list
	 * @param maxCount
	 *            , maximum MediaFile count
	 * @param callback
	 *            , result callback
	 */
	public static <T extends DeviceResponse> T getFileList(String mode, int fileType, int fromIndex, int maxCount,
			ApiCallback<T> callback) {
		// Built by hand because the list query also needs format, count, from and backward fields,
		// and mode is used as the action value. With mode "dir", fileType 1, fromIndex 0 and
		// maxCount 10, the path is
		// "cgi-bin/Config.cgi?&action=dir&property=Event&format=all&count=10&from=0&backward=".
		StringBuilder sb = new StringBuilder(DeviceRequest.CGI_URL);
		sb.append('&');
		sb.append(DeviceRequest.ACTION).append(mode);
		sb.append('&');
		sb.append(DeviceRequest.PROPERTY).append(typeToString(fileType));
		if (fileType == DeviceRequest.FILE_TYPE_PICTURE) {
			sb.append("&format=").append("all");
		} else {
			sb.append("&format=").append("all");
		}
		sb.append("&count=").append(maxCount);
		sb.append("&from=").append(fromIndex);
		sb.append("&backward=");
		return DeviceHttpEngine.getInstance().action(sb.toString(), callback);
	}

	public static <T extends DeviceResponse> T deleteFile(String path, ApiCallback<T> cb) {
		// Sends "action=del&property=<path>" with no value part; the path is appended as given.
		return DeviceHttpEngine.getInstance().action(DeviceRequest.buildDel(path), cb);
	}

	/**
	 * Maps a file type to the folder property the device expects.
	 */
	private static String typeToString(int code) {
		// Any code without its own case, including FILE_TYPE_ALL (-1), maps to "DCIM".
		switch (code) {
		case DeviceRequest.FILE_TYPE_GENERAL:
			return "Normal";
		case DeviceRequest.FILE_TYPE_EVENT:
			return "Event";
		case DeviceRequest.FILE_TYPE_PARK:
			return "Park";
		case DeviceRequest.FILE_TYPE_PICTURE:
			return "Photo";
		case DeviceRequest.FILE_TYPE_ALL:
		default:
			return "DCIM";
		}
	}

	/**
	 * 格式化设备.
	 */
	public static <T extends DeviceResponse> T setFormat(ApiCallback<T> cb) {
		// Formats the card by issuing set on property "SD0" with value "format".
		return DeviceHttpEngine.getInstance().action(DeviceRequest.buildSet("SD0", "format"), cb);
	}

	public static <T extends DeviceResponse> T setCommon(String property, String value, ApiCallback<T> cb) {
		return DeviceHttpEngine.getInstance().action(DeviceRequest.buildSet(property, value), cb);
	}
}
