/*
 * Loads thumbnails for media list cells into ImageViews, tagging each view with its URI so that
 * results arriving after the view was rebound are dropped. init must run first to create the
 * worker pool and the bitmap cache; after clean every add call returns without loading. addFlide
 * shows a cached thumbnail path at once, or builds one on the pool and posts it through the given
 * handler. addGlide asks Glide directly and, on failure, tries the in-memory cache and then
 * doAddGlide, which fetches a bitmap on the pool, falls back to a video frame from the media
 * item's url, and posts the result.
 */
package com.quarero.app.common.medialist.fragments;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.quarero.app.common.medialist.beans.MediaItem;

import res.DrawableRes;
import res.IdRes;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import media.thumbnail.ThumbnailRequest;

import wseemann.media.FFmpegMediaMetadataRetriever;

public class GlideHelper {
    private static final String TAG = "GlideHelper";
    /**
     * Null before init and after clean; every add method checks this before queuing work.
     */
    private static ExecutorService executor;
    /**
     * Filled only by the frame-extraction branch of doAddGlide and read in addGlide's failure
     * callback, both keyed by the cell URI.
     */
    private static ImageLruCache lruCache;
    private final static byte[] lock = new byte[0];

    /**
     * Must run before any add call; newFixedThreadPool throws IllegalArgumentException when
     * workThreadCount is below 1.
     */
    public synchronized static void init(int workThreadCount) {
        executor = Executors.newFixedThreadPool(workThreadCount);
        lruCache = new ImageLruCache();
    }

    /**
     * shutdownNow interrupts running tasks, so a doAddGlide task blocked in get ends up in its
     * catch block.
     */
    public synchronized static void clean() {
        if (executor != null) {
            executor.shutdownNow();
        }
        executor = null;
    }

    /**
     * Building Data here shows the loading drawable and tags the view even when the executor is
     * gone and nothing is queued.
     */
    public synchronized static void addFlide(final MediaListFragment fragment, final ImageView preview,
                                             final String uri, final Handler handler) {
        final Data data = new Data(fragment, preview, uri);
        addFlide(data, handler);
    }

    /**
     * The media item carries the url used for frame extraction when Glide cannot decode the URI.
     */
    public synchronized static void addGlide(final MediaListFragment fragment, final ImageView preview,
                                             final String uri, MediaItem mediaItem, final Handler handler) {
        final Data data = new Data(fragment, preview, uri, mediaItem);
        addGlide(data, handler);
    }

    public synchronized static void addFlide(final Data data, final Handler handler) {
        if (executor == null) {
            Log.d(TAG, "exector is gone");
            return;
        }

        // A thumbnail already on disk is loaded straight away on the caller's thread, skipping the
        // pool.
        final String cache = ThumbnailRequest.fromFragment(data.fragment).load(data.uri).findCachedPath();
        if (cache != null) {
            Glide.with(data.fragment)
                    .load(cache)
                    .error(DrawableRes.FALLBACK)
                    .into(data.preview);
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Checked before the costly work so a task queued for a cell that has since been
                // rebound does nothing.
                if (!isTagMatch(data.preview, data.uri)) {
                    return;
                }
                if (!data.fragment.isAdded()) {
                    Log.d(TAG, "Fragmet is gone");
                    return;
                }
                if (!data.fragment.isVisiable()) {
                    Log.d(TAG, "Fragmet is hide");
                    return;
                }
                // May create the thumbnail and can return null, in which case the posted step
                // shows the fallback drawable.
                String cache = ThumbnailRequest.fromFragment(data.fragment).load(data.uri).getOrCreateCachePath();
                // Checked again because creating the thumbnail can take long enough for the cell
                // to be rebound.
                if (!isTagMatch(data.preview, data.uri)) {
                    return;
                }
                // The fragment may detach or the cell be rebound between posting and running,
                // hence the isAdded and tag checks.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (data.fragment.isAdded() && isTagMatch(data.preview, data.uri)) {
                            if (cache != null) {
                                Glide.with(data.fragment)
                                        .load(cache)
                                        .error(DrawableRes.FALLBACK)
                                        .into(data.preview);
                            } else {
                                // A null path means no thumbnail could be produced.
                                data.preview.setImageResource(DrawableRes.FALLBACK);
                            }
                        }
                    }
                });
            }
        });

    }


    /**
     * Glide's memory cache is skipped and both source and decoded data go to disk; the custom
     * target controls what happens on failure.
     */
    public synchronized static void addGlide(final Data data,
                                             final Handler handler) {
        if (executor == null) {
            Log.d(TAG, "exector is gone");
            return;
        }

        Glide.with(data.fragment)
                .load(data.uri)
                .apply(new RequestOptions().skipMemoryCache(true))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(DrawableRes.LOADING)
                .into(new ImageViewTarget<Drawable>(data.preview) {
                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        // A frame extracted by an earlier doAddGlide run is shown without queuing
                        // more work.
                        Bitmap bitmap = lruCache.getBitmap(data.uri);
                        if (bitmap != null) {
                            data.preview.setImageBitmap(bitmap);
                        } else {
                            doAddGlide(data, handler);
                        }
                    }

                    @Override
                    public void setResource(Drawable resource) {
                        data.preview.setImageDrawable(resource);
                    }
                });
    }

    public synchronized static void doAddGlide(final Data data, Handler handler) {
        if (executor == null) {
            Log.d(TAG, "exector is gone");
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (!isTagMatch(data.preview, data.uri)) {
                    return;
                }
                if (!data.fragment.isAdded()) {
                    Log.d(TAG, "Fragmet is gone");
                    return;
                }
                if (!data.fragment.isVisiable()) {
                    Log.d(TAG, "Fragmet is hide");
                    return;
                }

                // Runs on a worker thread, so the blocking get is allowed; it throws on load
                // failure, a 30-second timeout or interruption.
                Bitmap bitmap = null;
                try {
                    // Integer.MIN_VALUE requests the original image size
                    bitmap = Glide.with(data.fragment)
                            .asBitmap()
                            .load(data.uri)
                            .diskCacheStrategy(DiskCacheStrategy.DATA)
                            .submit(Integer.MIN_VALUE, Integer.MIN_VALUE)
                            .get(30, TimeUnit.SECONDS);
                } catch (Exception e) {
                    // Any failure above leads here; with no media item or an empty url the bitmap
                    // stays null and the fallback drawable is shown.
                    if (data.mediaItem != null && !TextUtils.isEmpty(data.mediaItem.url)) {
                        FFmpegMediaMetadataRetriever retriever = new FFmpegMediaMetadataRetriever();
                        try {
                            retriever.setDataSource(data.mediaItem.url);
                            retriever.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_ALBUM);
                            retriever.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_ARTIST);
                            // Takes the frame nearest the start of the stream as the thumbnail.
                            bitmap = retriever.getFrameAtTime(0, FFmpegMediaMetadataRetriever.OPTION_CLOSEST);
                            if (bitmap != null) {
                                // Stored under the cell URI, not the media url, so addGlide's
                                // failure callback finds it with the same key.
                                lruCache.addBitmap(data.uri, bitmap);
                            }
                        } catch (IllegalArgumentException ex) {
                            ex.printStackTrace();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        } finally {
                            // In finally so the native retriever is released whether extraction
                            // succeeded or threw.
                            retriever.release();
                        }
                    }
                }

                if (!isTagMatch(data.preview, data.uri)) {
                    return;
                }

                // Copied into a final local so the posted Runnable can capture it.
                final Bitmap finalBitmap = bitmap;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (data.fragment.isAdded() && isTagMatch(data.preview, data.uri)) {
                            if (finalBitmap != null) {
                                data.preview.setImageBitmap(finalBitmap);
                            } else {
                                data.preview.setImageResource(DrawableRes.FALLBACK);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Data constructors set the tag, so rebinding a cell to URI "b" makes every pending task for
     * "a" see a mismatch and stop. Only a missing or non-String tag is logged.
     */
    private static boolean isTagMatch(ImageView preview, String uri) {
        Object tag = preview.getTag(IdRes.TAG_URI);
        if (tag == null || !(tag instanceof String)) {
            Log.d(TAG, "Data out of data:" + uri);
            return false;
        }

        String currTag = (String) tag;
        if (!uri.equals(currTag)) {
            return false;
        }

        return true;
    }

    /**
     * Both constructors change the view, showing the loading drawable and setting the URI tag, so
     * they must run on the main thread before any request starts.
     */
    public static class Data {
        public Data(MediaListFragment fragment, ImageView preview, String uri) {
            this.fragment = fragment;
            preview.setImageResource(DrawableRes.LOADING);
            preview.setTag(IdRes.TAG_URI, uri);
            this.preview = preview;
            this.uri = uri;
        }

        public Data(MediaListFragment fragment, ImageView preview, String uri, MediaItem mediaItem) {
            this.fragment = fragment;
            preview.setImageResource(DrawableRes.LOADING);
            preview.setTag(IdRes.TAG_URI, uri);
            this.preview = preview;
            this.uri = uri;
            this.mediaItem = mediaItem;
        }

        MediaListFragment fragment;
        ImageView preview;
        String uri;
        /**
         * Null when built with the three-argument constructor.
         */
        MediaItem mediaItem;
    }
}
