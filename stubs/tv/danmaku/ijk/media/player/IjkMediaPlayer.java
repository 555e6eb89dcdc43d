// Stands in for ijkplayer's IjkMediaPlayer (native FFmpeg engine, not served): prepares by probing the
// source with ffprobe (duration and size where it can be read, else unknown), then "plays" by the clock,
// reporting position, completion and errors. Nothing is decoded or drawn.
package tv.danmaku.ijk.media.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import wseemann.media.FFmpegMediaMetadataRetriever;

public class IjkMediaPlayer implements IMediaPlayer {
    public static final int OPT_CATEGORY_FORMAT = 1;
    public static final int OPT_CATEGORY_CODEC = 2;
    public static final int OPT_CATEGORY_PLAYER = 4;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, String> options = new HashMap<>();
    private final Runnable completion = this::onEnd;
    private String path;
    private Surface surface;
    private boolean prepared, playing, looping;
    private long duration, basePos, startedAt;
    private int width, height;
    private OnPreparedListener preparedListener;
    private OnCompletionListener completionListener;
    private OnErrorListener errorListener;
    private OnInfoListener infoListener;

    public void setOption(int category, String name, String value) {
        // The category is ignored and every option goes into one map, unlike ijkplayer, which
        // hands each option to the engine under its format, codec or player category; a name set
        // in two categories keeps only the last value here.
        options.put(name, value);
    }

    @Override
    public void setDataSource(String path) {
        this.path = path;
    }

    /** Live streams (rtsp) have no duration: their server must take a connection; anything else must be readable. */
    @Override
    public void prepareAsync() {
        final String source = path;
        final boolean live = source != null && source.startsWith("rtsp:");
        final boolean remote = source != null && source.contains("://");
        if (remote && infoListener != null) infoListener.onInfo(this, MEDIA_INFO_BUFFERING_START, 0);
        String timeout = options.get("timeout");
        if (timeout != null) main.postDelayed(() -> {
            if (source == path && !prepared) error(MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_TIMED_OUT);
        }, Long.parseLong(timeout) / 1000);
        new Thread(() -> {
            FFmpegMediaMetadataRetriever retriever = new FFmpegMediaMetadataRetriever();
            boolean ok = false;
            try {
                if (!live) {
                    retriever.setDataSource(source);
                } else {
                    URI uri = URI.create(source);
                    try (Socket server = new Socket()) {
                        server.connect(new InetSocketAddress(uri.getHost(), uri.getPort() < 0 ? 554 : uri.getPort()), 1000);
                    }
                }
                ok = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            final boolean readable = ok;
            main.post(() -> onProbed(source, readable, retriever, remote));
        }).start();
    }

    private void onProbed(String source, boolean readable, FFmpegMediaMetadataRetriever retriever, boolean remote) {
        if (source != path || prepared) return;
        if (!readable) {
            error(MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_IO);
            return;
        }
        duration = parse(retriever.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_DURATION));
        width = (int) parse(retriever.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
        height = (int) parse(retriever.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        retriever.release();
        prepared = true;
        basePos = 0;
        if (remote && infoListener != null) infoListener.onInfo(this, MEDIA_INFO_BUFFERING_END, 0);
        if (preparedListener != null) preparedListener.onPrepared(this);
        if ("1".equals(options.get("start-on-prepared"))) start();
    }

    private static long parse(String value) {
        return value == null ? 0 : Long.parseLong(value);
    }

    private void error(int what, int extra) {
        stop();
        if (errorListener != null) errorListener.onError(this, what, extra);
    }

    private void onEnd() {
        if (looping) {
            basePos = 0;
            startedAt = SystemClock.uptimeMillis();
            main.postDelayed(completion, duration);
            return;
        }
        basePos = duration;
        playing = false;
        if (completionListener != null) completionListener.onCompletion(this);
    }

    @Override
    public void start() {
        if (!prepared || playing) return;
        if (duration > 0 && basePos >= duration) basePos = 0;
        startedAt = SystemClock.uptimeMillis();
        playing = true;
        if (duration > 0) main.postDelayed(completion, duration - basePos);
    }

    @Override
    public void pause() {
        basePos = getCurrentPosition();
        playing = false;
        main.removeCallbacks(completion);
    }

    @Override
    public void stop() {
        pause();
        prepared = false;
    }

    @Override
    public void release() {
        stop();
        path = null;
        surface = null;
    }

    @Override
    public boolean isPlaying() {
        return playing;
    }

    /** Time played since start, never past a known duration. */
    @Override
    public long getCurrentPosition() {
        if (!playing) return basePos;
        long pos = basePos + SystemClock.uptimeMillis() - startedAt;
        return duration > 0 ? Math.min(pos, duration) : pos;
    }

    /** 0 while unknown (not prepared, or a live stream). */
    @Override
    public long getDuration() {
        return prepared ? duration : 0;
    }

    @Override
    public int getVideoWidth() {
        return width;
    }

    @Override
    public int getVideoHeight() {
        return height;
    }

    @Override
    public void seekTo(long msec) {
        if (!prepared) return;
        boolean wasPlaying = playing;
        pause();
        basePos = duration > 0 ? Math.max(0, Math.min(msec, duration)) : Math.max(0, msec);
        if (wasPlaying) start();
    }

    @Override
    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    @Override
    public void setSurface(Surface surface) {
        this.surface = surface;
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        preparedListener = listener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        completionListener = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        errorListener = listener;
    }

    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        infoListener = listener;
    }
}
