package app.media;

public final class SleepUtils {
    /**
     * Sleeps for ms milliseconds; an interrupt only ends the sleep early and is swallowed, so
     * polling loops decide for themselves when to stop.
     */
    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }
}
