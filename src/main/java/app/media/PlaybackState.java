/*
 * Holds one process-wide flag for whether playback is running; callers set the public field
 * directly and read it through getRunning.
 */
package app.media;

public abstract class PlaybackState {

    public static boolean running;

    public static boolean getRunning() {
        return running;
    }

}
