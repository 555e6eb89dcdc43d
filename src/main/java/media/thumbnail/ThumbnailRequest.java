/*
 * Extracts one video frame with ffmpeg, saves it as a JPEG in the app cache and shows it in an
 * ImageView. A request is made for an owner and configured by load, size and time. It is then
 * resolved either synchronously through getOrCreateCachePath, or asynchronously with
 * buildCachePath then runFfmpeg(false), whose outcome is posted through handler to showImage or
 * showError. Both display paths act only while the view still carries this request's key. key,
 * handler and imageView must be set before the calls that read them.
 */
package media.thumbnail;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import res.IdRes;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.media.HashUtil;

public class ThumbnailRequest {
    public TargetHolder target;
    public ThumbnailKey key;
    /**
     * Seek position in milliseconds; 0 or less means the first frame is taken.
     */
    public long timeMs;

    /**
     * Set by buildCachePath, and still null if the owner was not alive at that call.
     */
    public String cachePath;
    /**
     * Output size in pixels; 0 or less lets ffmpeg derive that side from the aspect ratio.
     */
    public int width;
    public int height;

    public int fallbackRes = 0;
    /**
     * Shown when the cached file is missing or Glide fails, while fallbackRes is what showError
     * uses.
     */
    public int placeholderRes = 0;

    public ImageView imageView;
    public String logTag = "Flide";

    /**
     * Thread that receives async results; it must be set before runFfmpeg(false).
     */
    public Handler handler;

    public ThumbnailRequest(TargetHolder target) {
        this.target = target;
    }

    public static ThumbnailRequest fromFragment(Fragment fragment) {
        TargetHolder target = new TargetHolder(fragment);
        return new ThumbnailRequest(target);
    }

    public static ThumbnailRequest fromActivity(Activity activity) {
        TargetHolder target = new TargetHolder(activity);
        return new ThumbnailRequest(target);
    }

    public static ThumbnailRequest fromContext(Context context) {
        TargetHolder target = new TargetHolder(context);
        return new ThumbnailRequest(target);
    }


    /**
     * Creates the flide_cache folder on first use and returns null for a null context.
     */
    public static String cacheDirectory(Context context) {
        if (context == null) {
            return null;
        }

        File cacheDir = new File(context.getCacheDir().getAbsolutePath() + "/flide_cache/");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        return cacheDir.getAbsolutePath();
    }

    public static void tagImageView(ImageView imageView, ThumbnailKey key) {
        if (imageView != null) {
            imageView.setTag(IdRes.thumbnail_key, key);
        }
    }

    /**
     * Returns the path only if a non-empty file already exists; it never runs ffmpeg.
     */
    public String findCachedPath() {
        buildCachePath();
        if (cacheExists())
            return cachePath;
        else
            return null;
    }

    public final void buildCachePath() {
        // Path, size and time all go into the hash, so a.mp4 at 200x0 and 1500 ms hashes
        // "a.mp4_200_0_1500", and each variant gets its own file.
        String baseForHash = key.path + "_" + width + "_" + height + "_" + timeMs;
        // A dead owner leaves cachePath at its previous value, which is null on a fresh request.
        if (target.isAlive()) {
            this.cachePath = ThumbnailRequest.cacheDirectory(target.context) + File.separator + HashUtil.hash(baseForHash) + ".jpg";
        }
        Log.d(logTag, "buildCachePath->cache:" + cachePath);
    }

    public final boolean cacheExists() {
        if (cachePath == null) {
            return false;
        }
        File file = new File(cachePath);
        // A zero-length file counts as missing.
        return file.exists() && file.length() > 0;
    }

    public final String[] buildCommand(String input, String output) {
        List<String> commands = new ArrayList<>();

        // Putting -ss before -i seeks the input, and 1500 ms becomes "1.5".
        if (timeMs > 0) {
            commands.add("-ss");
            commands.add(String.valueOf(timeMs / 1000.0f));
        }

        // Files ending in .ts get the mpegts demuxer named explicitly.
        if (input.toLowerCase().endsWith(".ts")) {
            commands.add("-f");
            commands.add("mpegts");
        }

        commands.add("-i");
        commands.add(input);

        commands.add("-vframes");
        commands.add("1");
        commands.add("-vf");
        // If neither size is set, the frame is 320 wide; -1 for an unset size keeps the aspect ratio.
        if (width > 0 || height > 0) {
            // For example, width 200 and height 0 give scale=200:-1.
            commands.add("scale=" + (width > 0 ? width : -1) + ":" + (height > 0 ? height : -1));
        } else {
            commands.add("scale=320:-1");
        }

        commands.add(output);
        commands.add("-y");

        String[] data = new String[commands.size()];
        commands.toArray(data);

        Log.d(logTag, "CMD:" + Arrays.toString(data));
        return data;
    }


    public final boolean runFfmpeg(boolean isSync) {
        // In sync mode the result stays null until the command reports back
        Boolean[] results = new Boolean[]{isSync ? null : true};
        // Output goes to cachePath, so buildCachePath must have run first.
        String[] commands = buildCommand(this.key.path, cachePath);
        // executionId holds the command id while the command runs; onFinish resets it to -1.
        key.executionId = FfmpegRunner.execute(commands, new CommandCallback() {
            @Override
            public void onStart() {
                Log.d(logTag, "onStart CMD:" + Arrays.toString(commands));
            }

            @Override
            public void onSuccess(String output) {
                Log.d(logTag, "ffmpeg onSuccess!");
                // In sync mode the outcome is stored for the waiting loop; in async mode it is
                // handed to the handler thread.
                if (isSync)
                    results[0] = true;
                else
                    postSuccess();
            }

            @Override
            public void onFailure(String error) {
                Log.d(logTag, "ffmpeg onFailure!");
                if (isSync)
                    results[0] = false;
                else
                    postError(error);
            }

            @Override
            public void onFinish() {
                key.executionId = -1;
                Log.d(logTag, "onFinish CMD:" + Arrays.toString(commands));

                if (isSync) {
                    // Wakes the loop below, which also re-checks every second so a notify that
                    // comes before the wait starts is not lost.
                    synchronized (results) {
                        results.notifyAll();
                    }
                }
            }
        });

        try {
            // In async mode results[0] is already true, so the method returns at once. If
            // launching throws, onFailure has already stored false, so the loop ends too.
            while (results[0] == null) {
                synchronized (results) {
                    results.wait(1000);
                }
            }
        } catch (Exception e) {
            // An interruption leaves the loop, and a result that is still null then returns false.
            e.printStackTrace();
        }

        return results[0] != null && results[0];
    }


    public String getOrCreateCachePath() {
        buildCachePath();
        // Null when the owner was not alive and no earlier path was set.
        if (cachePath == null)
            return null;

        if (cacheExists())
            return cachePath;
        else {
            // A zero return code is not enough on its own; the file must also exist and be
            // non-empty.
            return runFfmpeg(true) && cacheExists() ? cachePath : null;
        }
    }

    /**
     * ThumbnailKey does not override equals, so only the same key instance matches, not another
     * key with the same path.
     */
    public boolean isKeyMatched(ImageView imageView) {
        if (imageView != null) {
            Object tag = imageView.getTag(IdRes.thumbnail_key);
            if (tag != null) {
                return tag.equals(key);
            }
        }
        return false;
    }

    public ThumbnailRequest load(String url) {
        try {
            Uri uri = Uri.parse(url);
            String base = url;

            // Local paths keep only their path part and drop the query, while http and https URLs
            // keep the whole string, query included, as the key path.
            if (!url.toLowerCase().startsWith("http://") && !url.toLowerCase().startsWith("https://"))
                base = uri.getPath();

            // Optional query parameters override size and seek time
            String widthStr = uri.getQueryParameter("w");
            String heightStr = uri.getQueryParameter("h");
            String timeStr = uri.getQueryParameter("time");

            // For "/sdcard/v.mp4?w=200&time=1500", width becomes 200, timeMs 1500, and the key
            // path /sdcard/v.mp4.
            if (!TextUtils.isEmpty(widthStr)) {
                width = Integer.parseInt(widthStr);
            }

            if (!TextUtils.isEmpty(heightStr)) {
                height = Integer.parseInt(heightStr);
            }

            if (!TextUtils.isEmpty(timeStr)) {
                timeMs = Long.parseLong(timeStr);
            }
            url = base;
        } catch (Exception e) {
            // A non-numeric parameter or an opaque URI ends here; url then stays the raw input,
            // and any values parsed before the error remain set.
            Log.d(logTag, "load error:" + e.getMessage());
        }
        // Each load makes a new key, so a view tagged with an earlier key no longer matches.
        this.key = new ThumbnailKey(this.target, url);
        return this;
    }



    public final void showError(String error) {
        if (isKeyMatched(imageView)) {
            // Clearing the tag makes any later result for this key skip the view.
            imageView.setTag(IdRes.thumbnail_key, null);
            imageView.setImageResource(fallbackRes);
            Log.d(logTag, "onError:" + this.key);
        } else {
            Log.d(logTag, "onError but Tag not matched:" + this.key);
        }
    }

    public final void postError(String error) {
        post(new Runnable() {
            @Override
            public void run() {
                // Liveness is checked when the runnable runs, since the owner may have gone while
                // ffmpeg worked.
                if (target.isAlive())
                    showError(error);
            }
        });
    }

    public final void showImage(boolean startCreateThumbnail) {
        File file = new File(cachePath);
        if (isKeyMatched(imageView)) {
            // Untagging first means a second delivery for the same key is ignored.
            tagImageView(imageView, null);

            if (file.exists()) {
                try {
                    Log.d(logTag, "onSuccess:" + this.key);
                    // Glide loads the cached file into the view, with placeholderRes as its error
                    // image.
                    com.bumptech.glide.Glide.with(target.context).load(cachePath)
                            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                            .error(placeholderRes)
                            .dontAnimate()
                            .into(imageView);
                } catch (Exception e) {
                    Log.d(logTag, "onSuccess bug Glide error:" + this.key);
                    e.printStackTrace();
                    imageView.setImageResource(placeholderRes);
                }
            } else {
                Log.d(logTag, "onSuccess but cache file not exists:" + cachePath);
                imageView.setImageResource(placeholderRes);
            }
        } else {
            Log.d(logTag, "onSuccess but Tag not matched:" + this.key);
        }
    }


    public final void postSuccess() {
        post(new Runnable() {
            @Override
            public void run() {
                if (target.isAlive())
                    showImage(false);
            }
        });
    }

    public final void post(Runnable runnable) {
        handler.post(runnable);
    }

    /**
     * A later load overrides these with w or h query parameters when present, and calling size
     * after load overrides those.
     */
    public ThumbnailRequest size(int w, int h) {
        this.width = w;
        this.height = h;
        return this;
    }

    public ThumbnailRequest time(long time) {
        this.timeMs = time;
        return this;
    }

    /**
     * Compared by identity in isKeyMatched; the target argument is not stored.
     */
    public static class ThumbnailKey  {
        /**
         * Id of the running command, set to -1 by onFinish, and 0 before any run.
         */
        public long executionId;
        public String path;

        public ThumbnailKey(TargetHolder target, String url) {
            this.path = url;
        }

        @Override
        public String toString() {
            return "FlideFFmpeg, tag:" + this.path;
        }
    }
}
