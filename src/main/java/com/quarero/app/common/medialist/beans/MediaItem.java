package com.quarero.app.common.medialist.beans;

import java.io.File;

import app.media.MediaUtils;

/**
 * One row of the media lists: a camera or local file, a day header or the paging footer.
 * Sorted newest first.
 */
public class MediaItem implements Comparable<MediaItem> {
    public String name;
    public String remotePath;
    public String url;
    /** A smaller copy of the video to stream, when the camera has one. */
    public String smallUrl;
    public String thumbnail;
    public boolean isEvent;
    public long size;
    public String sizeStr;
    public String duration;
    public long time;
    public int camId;

    public boolean header;
    public boolean footer;
    /** Position of the day header this row sits under. */
    public int headerPos;
    public String showTime;
    public boolean checked;
    public boolean isLastPlayed;

    /**
     * A downloaded file is named <time>_tima_<name>; other names give null.
     */
    public static MediaItem fromLocal(File file) {
        String[] parts = MediaUtils.splitItemName(file.getName());
        if (parts == null || parts.length != 2) {
            return null;
        }
        MediaItem item = new MediaItem();
        try {
            item.time = Long.parseLong(parts[0]);
        } catch (NumberFormatException e) {
            return null;
        }
        item.name = parts[1];
        item.url = file.getAbsolutePath();
        item.size = file.length();
        item.sizeStr = MediaUtils.formatSize(item.size);
        return item;
    }

    public static MediaItem newFooterItem() {
        MediaItem item = new MediaItem();
        item.footer = true;
        return item;
    }

    public MediaItem asHeaderItem(String showTime, int headerPos) {
        this.header = true;
        this.showTime = showTime;
        this.headerPos = headerPos;
        return this;
    }

    public MediaItem asContentItem(String showTime, int headerPos) {
        this.showTime = showTime;
        this.headerPos = headerPos;
        return this;
    }

    @Override
    public int compareTo(MediaItem other) {
        return Long.compare(other.time, time);
    }
}
