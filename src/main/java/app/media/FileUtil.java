/*
 * Static helpers built on java.io.File and Commons IO FileUtils that check whether a path exists,
 * delete a directory tree, or copy one directory into another.
 */
package app.media;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public abstract class FileUtil {

    public static boolean exists(String path) {
        return (new File(path)).exists();
    }

    public static void deleteDirectory(String dirPath) {
        try {
            // An IOException is only printed, so the caller gets no signal that the delete failed.
            FileUtils.deleteDirectory(new File(dirPath));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Note,
     * 相同目录结构里面的内容会被覆盖.
     */
    public static void copyDirectory(String srcDir, String targetDir) throws IOException {
        FileUtils.copyDirectory(new File(srcDir), new File(targetDir));
    }
}
