package com.quarero.app.common.medialist.module;

/** One row of the viewers' More menu: an action id and its label. */
public class ListPopupItem {
    public int id;
    public String text;

    public ListPopupItem(int id, String text) {
        this.id = id;
        this.text = text;
    }
}
