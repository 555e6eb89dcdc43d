/*
 * Helpers for a media list and for exporting images and videos to the public DCIM gallery. An
 * item's path is its url when that file exists locally, otherwise a name built from the download
 * folder, time and name; isItemSaved and hasTempFile test files under that scheme. saveImage and
 * saveVideo choose by SDK level. On Q and below they write a file under DCIM and request a media
 * scan; on newer levels they insert a pending MediaStore row, write through the resolver and then
 * clear IS_PENDING. The class also formats durations, sizes and date strings and sends enter/exit
 * checking broadcasts.
 */
package app.media;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.quarero.app.Consts;
import com.quarero.app.common.medialist.beans.MediaItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public abstract class MediaUtils {

    public static final String BROADCAST_ENTER_CHECKING = "MediaUtils.ACTION_ENTER_CHECKING";
    public static final String BROADCAST_EXIT_CHECKING = "MediaUtils.ACTION_EXIT_CHECKING";

    public static HashMap cache = new HashMap();
    /**
     * Replaced with a fresh instance on every formatSize call.
     */
    public static DecimalFormat sizeFormat = new DecimalFormat("#.00");
    /**
     * Uses the default locale and time zone; parseDateTime reads with it.
     */
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Example: fileDir "/sdcard/dr/", time 123, name "a.mp4" gives "/sdcard/dr/123_tima_a.mp4".
     * The parts are joined with no separator, so fileDir must end with one.
     */
    public static String getItemPath(String fileDir, MediaItem item) {

        String key = null;
        boolean isLocal = isLocalFile(item);
        if (isLocal) {
            key = item.url;
        } else {
            key = fileDir + item.time + "_tima_" + item.name;
        }
        return key;
    }

    public static void deleteTempFiles(String path) {
        File file = new File(path);
        if (!file.exists()) return;

        // Only direct children ending in ".tmp" match; subfolders are not searched. listFiles
        // returns null when the path is not a readable directory, hence the null check. Delete
        // results are ignored.
        File[] files = file.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".tmp");
            }
        });
        if (files != null && files.length != 0) {
            for (int i = 0; i < files.length; i++) {
                File f = files[i];
                f.delete();
            }
        }
    }

    public static void notifyEnterChecking(Context context) {
        // Receivers register for BROADCAST_ENTER_CHECKING and BROADCAST_EXIT_CHECKING to learn
        // when checking starts and ends.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(BROADCAST_ENTER_CHECKING));

    }

    public static void notifyExitChecking(Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(BROADCAST_EXIT_CHECKING));
    }

    /**
     * Non-positive input gives an empty string, and anything under one second shows as "00:01".
     * Otherwise seconds are truncated: 125400 ms gives 125 s, so min 2 and sec 5, giving "02:05".
     * Minutes do not roll over into hours, so three hours gives "180:00".
     */
    public static String formatDuration(long durationMs) {
        if (durationMs <= 0) {
            return "";
        }

        if (durationMs < 1000) {
            return "00:01";
        }

        int seconds = (int) (durationMs / 1000);
        int min = seconds / 60;
        int minSec = seconds % 60;

        StringBuffer sb = new StringBuffer();
        if (min < 10) {
            sb.append("0");
        }
        sb.append(min);
        sb.append(":");

        if (minSec < 10) {
            sb.append("0");
        }
        sb.append(minSec);

        return sb.toString();
    }

    /**
     * Uses 1024-based steps with suffixes B, K, M and G. The "#.00" pattern always prints two
     * decimals and no leading zero below one: 512 gives "512.00B" and 1536 gives "1.50K". Zero or
     * negative input gives "0KB".
     */
    public static String formatSize(long len) {
        if (len <= 0) return "0KB";
        sizeFormat = new DecimalFormat("#.00");
        if (len < 1024) {
            return sizeFormat.format((double) len) + "B";
        } else if (len < 1024 * 1024) {
            return sizeFormat.format((double) len / 1024) + "K";
        } else
            return len < 1024 * 1024 * 1024 ? sizeFormat.format((double) len / (1024 * 1024)) + "M" :
                    sizeFormat.format((double) len / (1024 * 1024 * 1024)) + "G";
    }

    public static boolean hasTempFile(MediaItem item, String path) {
        // This is path + name + ".tmp", with no separator and no time prefix, so it is not the
        // getItemPath name.
        String fileName = path + item.name + ".tmp";
        File f = new File(fileName);
        return f.exists();
    }

    public static boolean isItemSaved(MediaItem item, String path) {
        boolean local = isLocalFile(item);
        // Local items count as saved without looking in the download folder.
        if (local) return true;
        String itemPath = getItemPath(path, item);
        File file = new File(itemPath);
        return file.exists();
    }

    /**
     * Any exception, such as the NullPointerException that new File throws for a null url, is
     * swallowed and reported as false.
     */
    public static boolean isLocalFile(MediaItem item) {
        try {
            File file = new File(item.url);
            if (file.exists()) return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * '#' takes priority over "_tima_". A name containing neither gives a one-element array.
     * Example: "123_tima_a.mp4" gives ["123", "a.mp4"].
     */
    public static String[] splitItemName(String name) {
        if (TextUtils.isEmpty(name)) return null;
        if (name.contains("#")) return name.split("#");
        return name.split("_tima_");
    }

    public static long parseDateTime(String dateTime) {
        // Empty input and a parse failure both return -1.
        if (TextUtils.isEmpty(dateTime)) return -1;
        try {
            Date date = dateFormat.parse(dateTime);
            return date.getTime();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    public static boolean saveImageToFile(Application mApplication, Bitmap bitmap) {
        try {
            DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
            // The name is stamped to the second, so two saves in the same second target the same
            // file.
            String fileName = Consts.DR_FILE_PRE + df.format(new Date(System.currentTimeMillis())) + ".jpg";

            // DR_FOLDER_NAME is joined with no separators, so any slashes between DCIM, the folder
            // and "Images/" come from the constant itself.
            File externalStoragePublicDirectory =
                    FileUtils.getFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString() + Consts.DR_FOLDER_NAME + "Images/" + fileName);
            // Creates any missing parent folders; if that fails, the IOException is caught below
            // and false is returned.
            FileUtils.forceMkdirParent(externalStoragePublicDirectory);

            boolean compressed;
            try (FileOutputStream os = new FileOutputStream(externalStoragePublicDirectory)) {
                compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
            }
            if (compressed) {
                // The scan broadcast lets the gallery index the new file.
                scanFile(mApplication, externalStoragePublicDirectory);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean saveImageToMediaStore(Application mApplication, Bitmap bitmap) {
        ContentResolver resolver = mApplication.getContentResolver();
        ContentValues contentValues = new ContentValues();
        DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, Consts.DR_FILE_PRE + df.format(new Date(System.currentTimeMillis())) + ".jpg");
        contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + Consts.DR_FOLDER_NAME + "Images/");
        // The row stays pending, and so hidden from other apps, until IS_PENDING is reset after
        // writing.
        contentValues.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
        // When insert returns null nothing is written and false is returned.
        if (uri != null) {
            try {
                boolean compressed;
                // The stream is closed before the row is released, so the bytes are all written.
                try (OutputStream os = resolver.openOutputStream(uri)) {
                    compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
                }
                if (compressed) {
                    // 将存入到数据库中的字段进行改变，确保其他应用程序此时可以使用数据
                    contentValues.clear();
                    contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0);
                    resolver.update(uri, contentValues, null, null);
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // On an exception the half-written row is removed.
                resolver.delete(uri, null, null);
            }

        }
        return false;
    }

    public static boolean saveImage(Application mApplication, Bitmap bitmap) {
        // Q and below use the direct-file path; newer levels use the MediaStore path with
        // RELATIVE_PATH and IS_PENDING.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            return saveImageToFile(mApplication, bitmap);
        }
        return saveImageToMediaStore(mApplication, bitmap);
    }

    /**
     * name is the source file path and fileName is the target name under DCIM videos. copyFile
     * overwrites an existing target, and an IOException gives false.
     */
    public static boolean saveVideoToFile(Application mApplication, String name, String fileName) {
        try {
            File file = FileUtils.getFile(name);
            File externalStoragePublicDirectory =
                    FileUtils.getFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString() + Consts.DR_FOLDER_NAME + "Videos/" + fileName);
            FileUtils.copyFile(file, externalStoragePublicDirectory);
            mApplication.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(externalStoragePublicDirectory)));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean saveVideoToMediaStore(Application mApplication, String name, String fileName) {
        try {
            ContentResolver resolver = mApplication.getContentResolver();
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + Consts.DR_FOLDER_NAME + "Videos/");
            contentValues.put(MediaStore.MediaColumns.IS_PENDING, 1);
            Uri uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues);
            if (uri != null) {
                try (OutputStream os = resolver.openOutputStream(uri); FileInputStream fis = new FileInputStream(name)) {
                    // copyLarge copies through a buffer with a long count, so files over 2 GB are
                    // fine. Both streams are closed before the row is published.
                    IOUtils.copyLarge(fis, os);
                } catch (IOException e) {
                    // As for images, a failed copy removes the pending row so no empty entry stays behind.
                    resolver.delete(uri, null, null);
                    // The rethrown exception reaches the outer catch, which prints it and returns
                    // false.
                    throw e;
                }

                contentValues.clear();
                contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(uri, contentValues, null, null);
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean saveVideo(Application mApplication, String name, String fileName) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            return saveVideoToFile(mApplication, name, fileName);
        }
        return saveVideoToMediaStore(mApplication, name, fileName);
    }

    public static void sortList(List list) {
        // Raw list; its elements must be mutually Comparable, or Collections.sort throws
        // ClassCastException.
        Collections.sort(list);
    }

    public static void scanFile(Context mContext, File file) {
        // Asks the system media scanner to index the file so galleries show it.
        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file));
        mContext.sendBroadcast(scanIntent);
    }

}
