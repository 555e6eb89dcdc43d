// Stands in for the player library's PlayerOptions (not served): the engine option maps (player, codec,
// format) that IjkVideoView hands to the engine.
package player;

import java.util.HashMap;
import java.util.Map;

public class PlayerOptions {
    private final Map<String, String> playerOptions = new HashMap<>();
    private final Map<String, String> codecOptions = new HashMap<>();
    private final Map<String, String> formatOptions = new HashMap<>();

    /** Empty option maps that callers then fill. */
    public static PlayerOptions create() {
        return new PlayerOptions();
    }

    /** The camera's live stream: callers' options only (the engine stand-in has no buffering to tune). */
    public static PlayerOptions liveConfig() {
        return create();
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
