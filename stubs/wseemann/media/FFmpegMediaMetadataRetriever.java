// Stands in for wseemann's FFmpegMediaMetadataRetriever (its AAR holds only native code): hands on to
// Debian's ffprobe for metadata and ffmpeg for frames.
package wseemann.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Metadata comes from one ffprobe run in setDataSource, whose key=value lines fill a map that
 * extractMetadata only reads: tag names are lowercased, duration is turned from seconds into
 * milliseconds, and width and height get the video_ prefix. getFrameAtTime starts ffmpeg on the
 * stored path, so it needs setDataSource first, and release clears both.
 */
public class FFmpegMediaMetadataRetriever {
    public static final String METADATA_KEY_ALBUM = "album";
    public static final String METADATA_KEY_ARTIST = "artist";
    /** Milliseconds. */
    public static final String METADATA_KEY_DURATION = "duration";
    public static final String METADATA_KEY_VIDEO_WIDTH = "video_width";
    public static final String METADATA_KEY_VIDEO_HEIGHT = "video_height";
    public static final int OPTION_CLOSEST = 3;

    private final Map<String, String> metadata = new HashMap<>();
    private String path;

    /** Reads the container's tags, duration and first video stream's size; unreadable sources throw. */
    public void setDataSource(String path) throws IllegalArgumentException {
        this.path = path;
        metadata.clear();
        try {
            Process p = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0",
                    "-show_entries", "format=duration:format_tags:stream=width,height",
                    "-of", "default=nw=1", path).start();
            p.getOutputStream().close();
            BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
            for (String line; (line = reader.readLine()) != null; ) {
                int eq = line.indexOf('=');
                if (eq < 0 || line.endsWith("=N/A")) continue;
                String key = line.substring(0, eq), value = line.substring(eq + 1);
                if (key.equals("duration")) value = String.valueOf(Math.round(Double.parseDouble(value) * 1000));
                if (key.equals("width") || key.equals("height")) key = "video_" + key;
                metadata.put(key.startsWith("TAG:") ? key.substring(4).toLowerCase() : key, value);
            }
            if (!p.waitFor(30, TimeUnit.SECONDS) || p.exitValue() != 0) {
                p.destroy();
                throw new IllegalArgumentException("ffprobe cannot read " + path);
            }
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String extractMetadata(String key) {
        return metadata.get(key);
    }

    /** The frame at timeUs (microseconds), taken by ffmpeg into a png; null when none can be taken. */
    public Bitmap getFrameAtTime(long timeUs, int option) {
        File png = null;
        try {
            png = File.createTempFile("frame", ".png");
            Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-nostdin",
                    option == OPTION_CLOSEST ? "-accurate_seek" : "-noaccurate_seek",
                    "-ss", String.valueOf(timeUs / 1000000.0), "-i", path, "-frames:v", "1", "-y", png.getPath())
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (!p.waitFor(60, TimeUnit.SECONDS)) p.destroy();
            return p.exitValue() == 0 && png.length() > 0 ? BitmapFactory.decodeFile(png.getPath()) : null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (png != null) png.delete();
        }
    }

    public void release() {
        metadata.clear();
        path = null;
    }
}
