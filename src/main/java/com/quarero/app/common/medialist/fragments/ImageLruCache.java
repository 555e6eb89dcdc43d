/*
 * Keeps bitmaps in memory by string key, bounded to one eighth of the heap limit counted in
 * kilobytes, evicting least recently used entries first.
 */
package com.quarero.app.common.medialist.fragments;

import android.graphics.Bitmap;
import android.util.LruCache;

public class ImageLruCache {
    private LruCache<String, Bitmap> lruCache;

    public ImageLruCache() {
        //获取系统分配给每个程序的内存 ，kb为单位
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // 给LruCache分配1/8
        int maxSize = maxMemory / 8;
        lruCache = new LruCache<String, Bitmap>(maxSize) {
            @Override
            public int sizeOf(String key, Bitmap value) {
                // Kilobytes, to match maxSize; a 1920x1080 ARGB_8888 frame is 7680*1080/1024 =
                // 8100, so a 256 MB heap's 32768 budget holds four.
                return value.getRowBytes() * value.getHeight() / 1024;
            }
        };
    }

    /**
     * An existing entry is kept; the first bitmap for a key wins.
     */
    public void addBitmap(String key, Bitmap bitmap) {
        if (getBitmap(key) == null) {
            lruCache.put(key, bitmap);
        }
    }
    public Bitmap getBitmap(String key) {
        return lruCache.get(key);
    }

}
