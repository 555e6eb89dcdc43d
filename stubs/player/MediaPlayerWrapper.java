// Stands in for the player library's MediaPlayerWrapper (not served): a VideoPlayer2 configured by the
// playlist screen's settings.
package player;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.Log;

public class MediaPlayerWrapper extends VideoPlayer2 {
    private final PlayerOptions options = PlayerOptions.create();
    private boolean logEnabled;
    private String title;

    public MediaPlayerWrapper(Activity activity) {
        super(activity);
        setMediaCodecConfig(options);
    }

    public void setTitle(String title) {
        this.title = title;
        if (titleView != null) titleView.setText(title);
    }

    @Override
    public void play(String url) {
        if (logEnabled) Log.d("MediaPlayerWrapper", "play " + title + ": " + url);
        super.play(url);
    }

    public boolean onBackPressed() {
        return handleBack();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        setLandscape(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    public void setLooping(boolean looping) {
        setLoop(looping);
    }

    /** How long opening a source may take, in milliseconds (the engine's "timeout" is in microseconds). */
    public void setTimeout(long timeoutMs) {
        options.getFormatOptions().put("timeout", String.valueOf(timeoutMs * 1000));
    }

    public void setSubtitlesEnabled(boolean enabled) {
        options.getPlayerOptions().put("subtitle", enabled ? "1" : "0");
    }

    public void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public void setHardwareDecode(boolean enabled) {
        setMediaCodecEnabled(enabled);
    }

    public void setShowControls(boolean show) {
        if (show) {
            init();
            setTitle(title);
        } else {
            removeControls();
        }
    }

    /** fitParent, fillParent, wrapContent or fitXY (stretched to the view). */
    public void setScaleType(String scaleType) {
        switch (scaleType) {
            case "fillParent":
                videoView.setAspectRatio(AspectMeasurer.FILL_PARENT);
                break;
            case "wrapContent":
                videoView.setAspectRatio(AspectMeasurer.WRAP_CONTENT);
                break;
            case "fitXY":
                videoView.setAspectRatio(AspectMeasurer.MATCH_PARENT);
                break;
            default:
                videoView.setAspectRatio(AspectMeasurer.FIT_PARENT);
        }
    }

    public void setOnCompletion(Runnable onCompletion) {
        setCompletionListener(onCompletion);
    }

    public void onDestroy() {
        release();
    }

    public void onPause() {
        onHostPause();
    }

    public void onResume() {
        onHostResume();
    }
}
