/*
 * Process-wide static fields carry the album's selection over to a viewer screen. The album stores
 * the list, the tapped index and the source with setSwapData before opening the viewer, and the
 * viewer reads them back. Flags for delete and cache keeping, and the set of loaded pages, sit
 * alongside. Nothing here is cleared, so each value lasts until it is overwritten or the process
 * ends.
 */
package com.quarero.app.common.medialist.config;

import com.quarero.app.common.medialist.beans.MediaItem;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * What the album hands to the viewers (the items, the tapped position, local or camera, whether
 * delete is offered) and which pages were loaded, kept for the process.
 */
public class HotStatus {
    private static List<MediaItem> items;
    private static int pos;
    private static boolean local;
    private static boolean delete;
    private static boolean keepCache;
    /**
     * Page IDs stay in this set for the life of the process; marking an ID that is already present
     * changes nothing.
     */
    private static final Set<String> loaded = new HashSet<>();

    /**
     * Keeps the caller's list reference itself, so later changes to that list show through
     * getItems.
     */
    public static void setSwapData(List<MediaItem> items, int pos, boolean local) {
        HotStatus.items = items;
        HotStatus.pos = pos;
        HotStatus.local = local;
    }

    public static List<MediaItem> getItems() {
        return items;
    }

    public static int getPos() {
        return pos;
    }

    public static boolean isLocal() {
        return local;
    }

    public static void setLocal(boolean local) {
        HotStatus.local = local;
    }

    public static boolean hasDelete() {
        return delete;
    }

    public static void setDelete(boolean delete) {
        HotStatus.delete = delete;
    }

    public static boolean isKeepCache() {
        return keepCache;
    }

    public static void setKeepCache(boolean keepCache) {
        HotStatus.keepCache = keepCache;
    }

    public static boolean isLoaded(String pageID) {
        return loaded.contains(pageID);
    }

    public static void markLoaded(String pageID) {
        loaded.add(pageID);
    }
}
