/*
 * Runs a storage warning. The user picks one of six options, Close or 2 to 30 GB, whose index is
 * stored under "notify" in the "StorageUtil" preferences with a default of 2. isStorageLow sums
 * the sizes of all files under MediaConfig's recording folder and compares the total with the
 * chosen threshold; Close or an invalid index turns the check off. formatBytes renders sizes for
 * display.
 */
package app.media;

import com.quarero.app.common.medialist.config.MediaConfig;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public abstract class StorageUtil {
    /**
     * The order must match thresholdBytes: index 0 is Close, and 1 to 5 map to 2, 5, 10, 20 and 30
     * GB.
     */
    public static final List<String> sizeOptions = new ArrayList<>();

    static {
        sizeOptions.add("Close");
        sizeOptions.add("2GB");
        sizeOptions.add("5GB");
        sizeOptions.add("10GB");
        sizeOptions.add("20GB");
        sizeOptions.add("30GB");
    }

    public static long dirSize(File dir) {
        long size = 0;
        try {
            // listFiles returns null for a non-directory, and the resulting exception is caught
            // here, returning the total so far. A failing subfolder is caught inside its own call
            // and adds only what it had counted.
            for (File file : dir.listFiles()) {
                if (file.isDirectory()) {
                    size += dirSize(file);
                } else {
                    size += file.length();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }

    //format data
    public static String formatBytes(double size) {
        // Below 1 KB the result is "0KB". Otherwise the largest unit with a value of at least one
        // is used, rounded half-up to two places: 1536 bytes gives 1.5 KB, shown as "1.50KB", and
        // 5368709120 gives "5.00GB".
        double kb = size / 1024;
        if (kb < 1) {
            return "0KB";
        }

        double mb = kb / 1024;
        if (mb < 1) {
            BigDecimal bd = new BigDecimal(Double.toString(kb));
            bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
            return bd.toPlainString() + "KB";
        }

        double gb = mb / 1024;
        if (gb < 1) {
            BigDecimal bd = new BigDecimal(Double.toString(mb));
            bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
            return bd.toPlainString() + "MB";
        }

        double tb = gb / 1024;
        if (tb < 1) {
            BigDecimal bd = new BigDecimal(Double.toString(gb));
            bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
            return bd.toPlainString() + "GB";
        }

        // Unlike the other branches, this one builds the BigDecimal straight from the double; the
        // result still has two decimals.
        BigDecimal bd = new BigDecimal(tb);
        bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
        return bd.toPlainString() + "TB";
    }

    public static int getNotifyIndex() {
        SpUtils sp = SpUtils.get("StorageUtil");
        // The default index 2 is "5GB"; stored values outside 0..5 give -1.
        int index = sp.getInt("notify", 2);
        if (index < 0 || index > sizeOptions.size() - 1) {
            return -1;
        }
        return index;
    }

    public static long getNotifyThreshold() {
        int index = getNotifyIndex();
        return thresholdBytes(index);
    }

    public static String getNotifyLabel() {
        int index = getNotifyIndex();
        return optionLabel(index);
    }

    public static String getDrSizeText() {
        File s = new File(MediaConfig.getDrPath());
        long size = dirSize(s);
        return formatBytes(size);
    }

    public static long getDrSize() {
        File s = new File(MediaConfig.getDrPath());
        return dirSize(s);
    }

    public static long thresholdBytes(int index) {
        switch (index) {
            case 1:
                // The long literal widens the product only at the last step: 2*1024*1024 is
                // computed as an int, then times 1024L gives 2147483648, which would overflow an
                // int.
                return 2 * 1024 * 1024 * 1024L;
            case 2:
                return 5 * 1024 * 1024 * 1024L;
            case 3:
                return 10 * 1024 * 1024 * 1024L;
            case 4:
                return 20 * 1024 * 1024 * 1024L;
            case 5:
                return 30 * 1024 * 1024 * 1024L;
        }
        // Index 0 (Close) and anything unmatched return -1, which isStorageLow treats as off.
        return -1;
    }

    public static String optionLabel(int index) {
        try {
            return sizeOptions.get(index);
        } catch (Exception e) {
        }
        // Indexes outside the list, including -1, return this fixed text instead of an entry from
        // sizeOptions.
        return "关闭";
    }

    public static void setNotifyIndex(int index) {
        SpUtils sp = SpUtils.get("StorageUtil");
        // The index is stored without a range check; getNotifyIndex validates it when read.
        sp.putInt("notify", index);
    }

    public static boolean isStorageLow() {
        long discSize = getNotifyThreshold();
        // A disabled threshold returns early without scanning the folder.
        if (discSize <= 0) return false;
        try {
            File s = new File(MediaConfig.getDrPath());
            long size = dirSize(s);
            if (size >= discSize) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
