/*
 * Base reply type holding a status code, the raw text and, for queued requests, the OkHttp Call.
 * parse() judges success from the reply's leading characters, then calls the cusParse hook that
 * subclasses override to read their own fields.
 */
package com.quarero.app.common.devices.mstar.device.beans;

import org.jsoup.nodes.Element;

import org.jsoup.select.Elements;

import okhttp3.Call;

public class DeviceResponse {
	public int status = DeviceResponse.TIMA_ERROR_OK;
	public static final int TIMA_ERROR_OK = 0;
	public static final int TIMA_ERROR_FAIL = -1;
	public static final int TIMA_ERROR_NETWORK = -100;
	public static final int TIMA_ERROR_EOS = -5;
	public static final int TIMA_RECORD_STARTED = 1;
	public static final int TIMA_RECORD_STOPPED = 2;
	public String raw;
	public Call call;

	/**
	 * Splits on prefix, as a regex, and keeps the text up to the platform line separator. For
	 * example, "0\nOK\nCamera.Preview.Source.1.Camid=1\n" with "Camid=" gives "1". Returns "" when
	 * the prefix is absent or raw is null.
	 */
	public static String parseValue(String raw, String prefix) {
		String result = "";
		try {
			String[] status = raw.split(prefix);
			if (status.length > 1) {
				String code = status[1];
				if (code != null) {
					status = code.split(System.getProperty("line.separator"));
					result = status[0];
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public boolean isOK() {
		return status == TIMA_ERROR_OK;
	}

	public Element firstElementByTag(Element parent, String tag) {
		Elements nodes = parent.getElementsByTag(tag);
		Element child = null;
		if (nodes != null) {
			child = nodes.first();
		}
		return child;
	}

	public String firstElementTextByTag(Element parent, String tag) {
		String text = null;
		Element child = firstElementByTag(parent, tag);
		if (child != null) {
			text = child.text();
		}
		return text;
	}

	/**
	 * Responses starting with "0" or "715" count as success.
	 */
	public void parse(String raw) {
		this.raw = raw;
		if (raw.startsWith("0") || raw.startsWith("715")) {
			status = TIMA_ERROR_OK;
		} else {
			status = TIMA_ERROR_FAIL;
		}
		cusParse(raw);
	}

	public void cusParse(String raw) {
		// do nothing here.
	}
}
