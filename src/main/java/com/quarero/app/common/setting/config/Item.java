/*
 * One settings option: an id plus display texts for several languages, with public fields and a
 * no-argument constructor so Gson can fill it from the settings JSON. text() returns the zh or
 * zh_rCN text when that language is cached and its text is set, and the default text otherwise.
 */
package com.quarero.app.common.setting.config;

import app.media.ResourceStringCache;

public class Item {

    public String id;

    public String text;

    public String text_zh;

    public String text_zh_rCN;

    public Item() {
    }

    public Item(String id, String text) {
        this.id = id;
        this.text = text;
    }

    public String text() {
        switch (ResourceStringCache.getCachedValue()) {
            case "zh":
                if (text_zh == null) {
                    return text;
                }
                return text_zh;
            case "zh_rCN":
                if (text_zh_rCN == null) {
                    return text;
                }
                return text_zh_rCN;
            default:
                return text;
        }
    }
}
