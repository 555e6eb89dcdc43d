/*
 * Builds the player options for a camera stream or file. Hardware decoding is on for all videos
 * and for HEVC, OpenSL ES is off, frames are capped at 30 fps, frames are skipped, and several
 * reconnect and range-detection format options are removed. Seeking depends on the chipset that
 * DeviceKit reports.
 */
package com.quarero.app.mstar.config;

import com.quarero.app.mstar.device.DeviceKit;

import player.PlayerOptions;

public class PlayerConfig {

    public static PlayerOptions getCustomConfig(String path) {
        PlayerOptions options = PlayerOptions.create();
        options.setUsingMediaCodec(true);
        options.setUsingMediaCodecAutoRotate(false);
        options.setUsingOpenSLES(false);

        options.getPlayerOptions().put("mediacodec-all-videos", "1");
        options.getPlayerOptions().put("mediacodec-hevc", "1");
        options.getPlayerOptions().put("start-on-prepared", "1");
        options.getPlayerOptions().put("max-fps", "30");

        options.getCodecOptions().put("skip_frame", "5");
        options.getCodecOptions().remove("skip_loop_filter");

        options.getFormatOptions().remove("http-detect-range-support");
        options.getFormatOptions().remove("reconnect_streamed");
        options.getFormatOptions().remove("reconnect_delay_max");
        options.getFormatOptions().remove("icy");

        // isNewChipset() stays false until DeviceKit has fetched the camera menu, so paths opened
        // earlier get seekable set to 1.
        if (DeviceKit.isNewChipset()) {
            options.getFormatOptions().put("seekable", "0");
        } else {
            options.getFormatOptions().put("seekable", "1");
        }

        // The suffix check ignores case, so both clip.TS and clip.ts force the MPEG-TS input
        // format; a null path or any other extension sets no iformat.
        if (path != null && path.toLowerCase().endsWith(".ts")) {
            options.getPlayerOptions().put("iformat", "mpegts");
        }

        return options;
    }
}
