/*
 * Parses the XML menu reply into dynamicConfig, adding each item inside a menu under that menu's
 * id together with the item's own id and text. status is set OK regardless of content, and ssid,
 * password and cameraMenu are not filled here.
 */
package com.quarero.app.common.devices.mstar.device.beans;

import org.jsoup.Jsoup;

import org.jsoup.nodes.Element;

import com.quarero.app.common.setting.config.DynamicConfig;

import org.jsoup.select.Elements;

public class AllSettingsResponse extends DeviceResponse {
	public String ssid;
	public String password;
	public DynamicConfig dynamicConfig = new DynamicConfig();
	public CameraMenuResponse cameraMenu;

	@Override
	public void parse(String raw) {
		this.status = TIMA_ERROR_OK;
		for (Element menu : Jsoup.parse(raw).getElementsByTag("menu")) {
			String menuId = menu.attr("id");
			Elements items = menu.getElementsByTag("item");
			if (items != null) {
				for (Element item : items) {
					String id = item.attr("id");
					String value = item.text();
					dynamicConfig.addItem(menuId, id, value);
				}
			}
		}
	}
}
