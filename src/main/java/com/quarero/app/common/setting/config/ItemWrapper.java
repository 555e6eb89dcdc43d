package com.quarero.app.common.setting.config;

import java.util.List;

/**
 * One setting of settings_<appID>.json: its key, its display name and its items (id and label).
 */
public class ItemWrapper {

    public String key;

    public String name;

    public List<Item> item;
}
