package com.quarero.app.common.devices.mstar.device.beans;

import V1.a_2;

import Y1.h_2;

import com.quarero.app.common.setting.config.DynamicConfig;

import java.util.AbstractCollection;

public class AllSettingsResponse extends DeviceResponse {
	public String ssid;
	public String password;
	public DynamicConfig dynamicConfig = new DynamicConfig();
	public CameraMenuResponse cameraMenu;

	/**
	 * Status is set to success before anything is read; no reply prefix is checked here.
	 */
	@Override
	public void parse(String raw) {
		this.status = 0;
		for (h_2 menu8 : (Iterable<h_2>) a_2.a(raw).g0("menu")) {
			String menuId = menu8.d("id");
			AbstractCollection<h_2> items = (AbstractCollection<h_2>) menu8.g0("item");
			// Menus with no items are skipped. Each item's value is stored under its menu's id.
			if (items != null) {
				for (h_2 item : items) {
					String id = item.d("id");
					String value = item.B0();
					dynamicConfig.addItem(menuId, id, value);
				}
			}
		}
	}
}
