/*
 * Sets up an IjkVideoView for local MP4 or TS files. It first validates the source, then builds
 * PlayerOptions with hardware decoding, removes network-only format entries and hands the options
 * to the view. It returns false, leaving the view untouched, when the view, the source or the file
 * check fails.
 */
package app.media;

import com.quarero.lib.ijkplayer.IjkVideoView;

import java.io.File;

import player.PlayerOptions;

public abstract class PlayerConfigs {

    public static boolean configurePlayer(IjkVideoView view, String source) {
        if (view == null) return false;
        if (source == null) return false;
        // Rejects http(s) sources, missing files and other extensions.
        if (!isPlayableVideo(source)) return false;

        PlayerOptions options = PlayerOptions.create();
        // Decoding goes through MediaCodec, including HEVC, with autorotate and OpenSL ES off.
        options.setUsingMediaCodec(true);
        options.setUsingMediaCodecAutoRotate(false);
        options.setUsingOpenSLES(false);
        options.getPlayerOptions().put("mediacodec-all-videos", "1");
        options.getPlayerOptions().put("mediacodec-hevc", "1");
        // Playback starts as soon as the player is prepared, and the frame rate is capped at 30.
        options.getPlayerOptions().put("start-on-prepared", "1");
        options.getPlayerOptions().put("max-fps", "30");

        options.getCodecOptions().put("skip_frame", "5");
        options.getCodecOptions().remove("skip_loop_filter");

        // These entries only affect network streams, and only local files get this far.
        options.getFormatOptions().remove("http-detect-range-support");
        options.getFormatOptions().remove("reconnect_streamed");
        options.getFormatOptions().remove("reconnect_delay_max");
        options.getFormatOptions().remove("icy");

        view.setCustomConfig(options);
        return true;
    }

    public static boolean isPlayableVideo(String value) {
        try {
            // startsWith("http") also covers https. Only the extension check is case-insensitive,
            // so "A.MP4" passes.
            if (value == null || value.startsWith("http")) return false;
            File file = new File(value);
            if (file.exists()) {
                String name = value.toLowerCase();
                return name.endsWith(".mp4") || name.endsWith(".ts");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
