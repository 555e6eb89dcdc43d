// Stands in for the video trimmer library's TrimmerConfig (not served): limits of the range to choose.
package trimmer;

import android.content.Context;

public class TrimmerConfig {
    public long maxDurationMs;
    public long minDurationMs;
    public boolean autoPlay;

    /** Longest and shortest range in seconds (the shortest is capped by the video's length). */
    public void setup(Context context, int maxSeconds, int minSeconds, boolean autoPlay) {
        maxDurationMs = maxSeconds * 1000L;
        minDurationMs = Math.min(minSeconds, maxSeconds) * 1000L;
        this.autoPlay = autoPlay;
    }
}
