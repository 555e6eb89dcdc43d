// Stands in for the player library's PlayerOptions (not served): the engine option maps (player, codec,
// format) that IjkVideoView hands to the engine.
package player;

import java.util.HashMap;
import java.util.Map;

public class PlayerOptions {
    private final Map<String, String> playerOptions = new HashMap<>();
    private final Map<String, String> codecOptions = new HashMap<>();
    private final Map<String, String> formatOptions = new HashMap<>();

    /** The defaults that callers then adjust (they remove several of these). */
    public static PlayerOptions create() {
        PlayerOptions options = new PlayerOptions();
        options.codecOptions.put("skip_loop_filter", "48");
        options.formatOptions.put("http-detect-range-support", "0");
        options.formatOptions.put("reconnect_streamed", "1");
        options.formatOptions.put("reconnect_delay_max", "5");
        options.formatOptions.put("icy", "0");
        return options;
    }

    /** Low latency for the camera's live stream. */
    public static PlayerOptions liveConfig() {
        PlayerOptions options = create();
        options.playerOptions.put("packet-buffering", "0");
        options.formatOptions.put("fflags", "nobuffer");
        options.formatOptions.put("rtsp_transport", "tcp");
        return options;
    }

    public static PlayerOptions mediaCodecConfig() {
        PlayerOptions options = create();
        options.setUsingMediaCodec(true);
        return options;
    }

    public void setUsingMediaCodec(boolean enabled) {
        playerOptions.put("mediacodec", enabled ? "1" : "0");
    }

    public void setUsingMediaCodecAutoRotate(boolean enabled) {
        playerOptions.put("mediacodec-auto-rotate", enabled ? "1" : "0");
    }

    public void setUsingOpenSLES(boolean enabled) {
        playerOptions.put("opensles", enabled ? "1" : "0");
    }

    public Map<String, String> getPlayerOptions() {
        return playerOptions;
    }

    public Map<String, String> getCodecOptions() {
        return codecOptions;
    }

    public Map<String, String> getFormatOptions() {
        return formatOptions;
    }
}
