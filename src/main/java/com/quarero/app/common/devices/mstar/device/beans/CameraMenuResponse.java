/*
 * Reads a key=value reply into fields. After the base class sets status from the leading
 * characters, cusParse loads the text with java.util.Properties and copies selected
 * "Camera.Menu.*" keys. Each field is left null when its key is absent, and the firmware version
 * also decides isNewChipset.
 */
package com.quarero.app.common.devices.mstar.device.beans;

import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Properties;

public class CameraMenuResponse extends DeviceResponse {
	public String fwVersion;
	public String mtd;
	public String ev;
	public String flicker;
	public String gsensor;
	public String awb;
	public String videoRes;
	public String imageRes;
	public String loopingVideo;
	public String upsideDown;
	public String soundIndicator;
	public String powerSaving;
	public String tvMode;
	public boolean isNewChipset = false;

	@Override
	public void cusParse(String raw) {
		/// Fill by properties
		Properties properties = new Properties();
		ByteArrayInputStream is = null;
		try {
			is = new ByteArrayInputStream(raw.getBytes());
			// A load failure is only printed; the fields are then read from whatever Properties
			// holds.
			properties.load(is);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (is != null)
					is.close();
			} catch (IOException e) {
				// ignored
			}
		}
		parseProperites(properties);
	}

	private void parseProperites(Properties properties) {
		fwVersion = properties.getProperty("Camera.Menu.FWversion");
		gsensor = properties.getProperty("Camera.Menu.GSensor");
		imageRes = properties.getProperty("Camera.Menu.ImageRes");
		videoRes = properties.getProperty("Camera.Menu.VideoRes");
		loopingVideo = properties.getProperty("Camera.Menu.LoopingVideo");
		mtd = properties.getProperty("Camera.Menu.MTD");
		awb = properties.getProperty("Camera.Menu.AWB");
		upsideDown = properties.getProperty("Camera.Menu.upsideDown");
		soundIndicator = properties.getProperty("Camera.Menu.SoundIndicator");
		powerSaving = properties.getProperty("Camera.Menu.PowerSaving");
		tvMode = properties.getProperty("Camera.Menu.TVSystem");
		ev = properties.getProperty("Camera.Menu.EV");
		flicker = properties.getProperty("Camera.Menu.Flicker");
		// True only for a version beginning "862x"; a missing or empty version keeps the default
		// false.
		if (!TextUtils.isEmpty(fwVersion)) {
			isNewChipset = fwVersion.startsWith("862x");
		}
	}
}
