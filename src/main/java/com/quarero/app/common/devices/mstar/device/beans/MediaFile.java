/*
 * Holds one media file entry from the device listing and converts it into the app's MediaItem,
 * turning the raw size, duration and time values into display values through MediaUtils.
 */
package com.quarero.app.common.devices.mstar.device.beans;

import com.quarero.app.common.medialist.beans.MediaItem;

import app.media.MediaUtils;

public class MediaFile {

    /** 事件Bit（锁定) */
    public static final int READ_ONLY_BIT_FLG = 1;

    public int type;
    public int attrInt;
    public String name;
    public String path;
    public String url;
    public long size;
    public String time;
    public String thumb;
    public int duration = -1;
    public int camera;
    public int camId = -1;

    /**
     * A file counts as an event when bit 1 of attrInt is set; for example attrInt 3 gives 3 & 1 =
     * 1, so true, while 2 gives 0, so false.
     */
    public boolean isEvent() {
        return (attrInt & READ_ONLY_BIT_FLG) == READ_ONLY_BIT_FLG;
    }

    /**
     * 是否为图片
     */
    public boolean isPicture() {
        // Matching is by suffix after upper-casing, so "a.jpg" and "b.JPEG" both match; a null
        // path throws.
        String str = path.toUpperCase();
        return str.endsWith("JPG") || str.endsWith("JPEG");
    }

    public MediaItem toMediaItem() {
        MediaItem mediaItem = new MediaItem();
        mediaItem.name = name;
        mediaItem.remotePath = path;
        mediaItem.url = url;
        // The flag is computed from attrInt at conversion time; type and camera are not copied
        // into the item.
        mediaItem.isEvent = isEvent();

        mediaItem.size = size;
        mediaItem.sizeStr = MediaUtils.formatSize(size);
        mediaItem.duration = MediaUtils.formatDuration(duration);
        mediaItem.time = MediaUtils.parseDateTime(time);
        mediaItem.thumbnail = thumb;
        mediaItem.camId = camId;
        return mediaItem;
    }
}
