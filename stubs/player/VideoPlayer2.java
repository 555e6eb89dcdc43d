// Stands in for the player library's VideoPlayer2 (not served): drives the IjkVideoView in the activity's
// layout, retries failed live streams, and offers a small control bar (title, previous, play/pause, next,
// snapshot).
package player;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quarero.lib.ijkplayer.IjkVideoView;

public class VideoPlayer2 {
    protected final Activity activity;
    protected final IjkVideoView videoView;
    protected TextView titleView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LinearLayout controls;
    private MediaControl liveController;
    private PlayerOptions liveConfig, mediaCodecConfig;
    private boolean liveMode, mediaCodecEnabled = true, seekable = true, loop, fullscreen, pausedByHost, released;
    private int retryCount, retries;
    private long startPosition;
    private String url;
    private OnInfoListener infoListener;
    private OnRetryErrorListener retryErrorListener;
    private ErrorListener errorListener;
    private ChangeListener changeListener;
    private SnapshotListener snapshotListener;
    private PlaybackListener playbackListener;
    private Runnable completionListener;

    public VideoPlayer2(Activity activity) {
        this.activity = activity;
        videoView = find(activity.findViewById(android.R.id.content));
        videoView.setOnPreparedListener(mp -> {
            retries = 0;
            mp.setLooping(loop);
            if (startPosition > 0) mp.seekTo(startPosition);
            startPosition = 0;
        });
        videoView.setOnCompletionListener(mp -> {
            if (completionListener != null) completionListener.run();
        });
        videoView.setOnInfoListener((mp, what, extra) -> {
            if (infoListener != null) infoListener.onInfo(what, extra);
            return infoListener != null;
        });
        videoView.setOnErrorListener((mp, what, extra) -> {
            onError(what, extra);
            return true;
        });
        videoView.setOnClickListener(v -> toggleControls());
    }

    private static IjkVideoView find(View view) {
        if (view instanceof IjkVideoView) return (IjkVideoView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                IjkVideoView found = find(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Each error is reported; with retries set, the url is played again until they run out. */
    private void onError(int what, int extra) {
        if (errorListener != null) errorListener.onError(what, extra);
        if (url != null && retries < retryCount) {
            retries++;
            final String retryUrl = url;
            handler.postDelayed(() -> {
                if (retryUrl.equals(url)) play(retryUrl);
            }, 1000);
        } else if (retryCount > 0 && retryErrorListener != null) {
            retryErrorListener.onRetryError();
        }
    }

    private void toggleControls() {
        if (liveController != null) {
            if (liveController.isShowing()) liveController.hide();
            else liveController.show();
        } else if (controls != null) {
            showControls(controls.getVisibility() != View.VISIBLE);
        }
    }

    private void showControls(boolean visible) {
        controls.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (changeListener != null) changeListener.change(visible);
    }

    /** Adds the control bar at the bottom of the video. */
    public void init() {
        if (controls != null) return;
        controls = new LinearLayout(activity);
        titleView = new TextView(activity);
        controls.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        addButton("\u23EE", v -> {
            if (playbackListener != null) playbackListener.onPreviousClicked();
        });
        addButton("\u23EF", v -> {
            if (videoView.isPlaying()) videoView.pause();
            else videoView.start();
        });
        addButton("\u23ED", v -> {
            if (playbackListener != null) playbackListener.onNextClicked();
        });
        addButton("\uD83D\uDCF7", v -> {
            if (snapshotListener != null) snapshotListener.onSnapshot(videoView.getScreenshot());
        });
        videoView.addView(controls, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    private void addButton(String label, View.OnClickListener listener) {
        Button button = new Button(activity);
        button.setText(label);
        button.setOnClickListener(listener);
        controls.addView(button);
    }

    protected void removeControls() {
        if (controls != null) videoView.removeView(controls);
        controls = null;
        titleView = null;
    }

    public boolean checkAvailable() {
        return !released;
    }

    public void play(String url) {
        this.url = url;
        pausedByHost = false;
        PlayerOptions options = liveMode ? liveConfig : mediaCodecConfig;
        if (options == null) options = PlayerOptions.create();
        options.setUsingMediaCodec(mediaCodecEnabled);
        videoView.setCustomConfig(options);
        videoView.setVideoPath(url);
        videoView.start();
    }

    /** Starts at positionMs when the source is seekable. */
    public void playFrom(String url, long positionMs) {
        play(url);
        if (seekable) startPosition = positionMs;
    }

    public void stop() {
        videoView.stopPlayback();
    }

    public void pause() {
        videoView.pause();
    }

    public int getPosition() {
        return videoView.getCurrentPosition();
    }

    public void reset() {
        stop();
        url = null;
        retries = 0;
    }

    public void release() {
        reset();
        removeControls();
        handler.removeCallbacksAndMessages(null);
        released = true;
    }

    public void onHostPause() {
        pausedByHost = videoView.isPlaying();
        videoView.pause();
    }

    public void onHostResume() {
        if (pausedByHost) videoView.start();
        pausedByHost = false;
    }

    public void startFullscreen() {
        fullscreen = true;
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    /** Back leaves fullscreen when the player is in it. */
    public boolean handleBack() {
        if (!fullscreen) return false;
        fullscreen = false;
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        return true;
    }

    /** Inline mode is the opposite of fullscreen. */
    public void setInlineMode(boolean inline) {
        fullscreen = !inline;
    }

    /** The control bar hides in landscape and comes back in portrait. */
    public void setLandscape(boolean landscape) {
        if (controls != null) showControls(!landscape);
    }

    public void setLiveController(MediaControl controller) {
        liveController = controller;
        controller.setAnchorView(videoView);
    }

    public void setMediaCodecEnabled(boolean enabled) {
        mediaCodecEnabled = enabled;
    }

    public void setLiveMode(boolean liveMode) {
        this.liveMode = liveMode;
    }

    public void setLiveConfig(PlayerOptions options) {
        liveConfig = options;
    }

    public void setMediaCodecConfig(PlayerOptions options) {
        mediaCodecConfig = options;
    }

    public void setSeekable(boolean seekable) {
        this.seekable = seekable;
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void setSnapshotListener(SnapshotListener listener) {
        snapshotListener = listener;
    }

    public void setPlaybackListener(PlaybackListener listener) {
        playbackListener = listener;
    }

    public VideoPlayer2 setChangeListener(ChangeListener listener) {
        changeListener = listener;
        return this;
    }

    public VideoPlayer2 setCompletionListener(Runnable listener) {
        completionListener = listener;
        return this;
    }

    public VideoPlayer2 setOnInfoListener(OnInfoListener listener) {
        infoListener = listener;
        return this;
    }

    public VideoPlayer2 setErrorListener(ErrorListener listener) {
        errorListener = listener;
        return this;
    }

    public VideoPlayer2 setOnRetryErrorListener(OnRetryErrorListener listener) {
        retryErrorListener = listener;
        return this;
    }

    public interface OnInfoListener {
        void onInfo(int what, int extra);
    }

    public interface OnRetryErrorListener {
        void onRetryError();
    }

    public interface ErrorListener {
        void onError(int what, int extra);
    }

    public interface ChangeListener {
        void change(boolean visible);
    }

    public interface SnapshotListener {
        void onSnapshot(Bitmap bitmap);
    }
}
