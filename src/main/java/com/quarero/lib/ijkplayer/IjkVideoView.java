/*
 * A FrameLayout that plays one video at a time through an IjkMediaPlayer, drawing onto a
 * TextureRenderView child. Each setVideoPath releases the old player and builds a new one with the
 * stored options, then prepares it asynchronously. The prepared flag gates every call into the
 * player, so calls made before preparation are ignored or return defaults. The render surface and
 * the player can arrive in either order, and whichever comes second does the binding. Options must
 * be set before setVideoPath. Listeners are read at callback time, so they can be set at any
 * point.
 */
package com.quarero.lib.ijkplayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.Map;

import player.PlayerOptions;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Video view over a TextureRenderView and the engine: each setVideoPath opens a new engine with the
 * custom config's options; start before preparing is kept and done once the engine is prepared.
 */
public class IjkVideoView extends FrameLayout {
    private final TextureRenderView renderView;
    /**
     * The current surface, or null while none exists; a player created later is bound to it.
     */
    private IRenderView.RenderSurfaceHolder surfaceHolder;
    private IMediaPlayer mediaPlayer;
    private PlayerOptions options;
    /**
     * True only from onPrepared until the next error, new path or stopPlayback. It guards every
     * call into mediaPlayer.
     */
    private boolean prepared;
    /**
     * Records that the caller wants playback. start sets it; pause, completion, error and
     * stopPlayback clear it; onPrepared acts on it.
     */
    private boolean startWhenPrepared;
    private IMediaPlayer.OnPreparedListener preparedListener;
    private IMediaPlayer.OnCompletionListener completionListener;
    private IMediaPlayer.OnErrorListener errorListener;
    private IMediaPlayer.OnInfoListener infoListener;

    public IjkVideoView(Context context) {
        this(context, null);
    }

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        renderView = new TextureRenderView(context);
        addView(renderView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        // The surface may be created before or after a player exists, so both created and changed
        // rebind it to the current player.
        renderView.addRenderCallback(new IRenderView.RenderCallback() {
            @Override
            public void onSurfaceCreated(IRenderView.RenderSurfaceHolder holder, int width, int height) {
                bindSurface(holder);
            }

            @Override
            public void onSurfaceChanged(IRenderView.RenderSurfaceHolder holder, int format, int width, int height) {
                bindSurface(holder);
            }

            @Override
            public void onSurfaceDestroyed(IRenderView.RenderSurfaceHolder holder) {
                surfaceHolder = null;
                // Clears the player's output so it no longer refers to the destroyed surface.
                if (mediaPlayer != null) mediaPlayer.setSurface(null);
            }
        });
    }

    private void bindSurface(IRenderView.RenderSurfaceHolder holder) {
        surfaceHolder = holder;
        if (mediaPlayer != null) holder.bindToMediaPlayer(mediaPlayer);
    }

    public void setCustomConfig(PlayerOptions options) {
        this.options = options;
    }

    public void setVideoPath(String path) {
        // Releasing first leaves at most one player per view. Resetting prepared stops any call
        // from reaching the new player before it is ready.
        if (mediaPlayer != null) mediaPlayer.release();
        prepared = false;
        IjkMediaPlayer player = new IjkMediaPlayer();
        // Options go in before setDataSource and prepareAsync; without a custom config the
        // engine's defaults apply.
        if (options != null) {
            setOptions(player, IjkMediaPlayer.OPT_CATEGORY_PLAYER, options.getPlayerOptions());
            setOptions(player, IjkMediaPlayer.OPT_CATEGORY_CODEC, options.getCodecOptions());
            setOptions(player, IjkMediaPlayer.OPT_CATEGORY_FORMAT, options.getFormatOptions());
        }
        // The view updates its own state first, then calls the caller's listener, which is read
        // from its field at callback time.
        player.setOnPreparedListener(mp -> {
            prepared = true;
            renderView.setVideoSize(mp.getVideoWidth(), mp.getVideoHeight());
            if (preparedListener != null) preparedListener.onPrepared(mp);
            // A start made before preparation takes effect here. For example, calling setVideoPath
            // then start at once leaves startWhenPrepared true, so playback begins as soon as
            // preparation completes.
            if (startWhenPrepared) mp.start();
        });
        player.setOnCompletionListener(mp -> {
            startWhenPrepared = false;
            if (completionListener != null) completionListener.onCompletion(mp);
        });
        player.setOnErrorListener((mp, what, extra) -> {
            prepared = false;
            startWhenPrepared = false;
            // With no error listener set, the error is reported as unhandled.
            return errorListener != null && errorListener.onError(mp, what, extra);
        });
        player.setOnInfoListener((mp, what, extra) -> infoListener != null && infoListener.onInfo(mp, what, extra));
        player.setDataSource(path);
        mediaPlayer = player;
        // If a surface already exists it is bound now; otherwise onSurfaceCreated binds it later.
        if (surfaceHolder != null) surfaceHolder.bindToMediaPlayer(player);
        // Returns at once; onPrepared fires later.
        player.prepareAsync();
    }

    /**
     * Each map entry becomes one setOption call in the given category.
     */
    private static void setOptions(IjkMediaPlayer player, int category, Map<String, String> values) {
        for (Map.Entry<String, String> option : values.entrySet()) {
            player.setOption(category, option.getKey(), option.getValue());
        }
    }

    /**
     * Does nothing to a missing player and resets both flags, so a later start waits for a new
     * setVideoPath.
     */
    public void stopPlayback() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
        startWhenPrepared = false;
    }

    public void start() {
        // Before preparation only the flag is set, and onPrepared then starts playback.
        if (prepared) mediaPlayer.start();
        startWhenPrepared = true;
    }

    public void pause() {
        // Clearing the flag also cancels a start that was waiting for preparation.
        if (prepared) mediaPlayer.pause();
        startWhenPrepared = false;
    }

    public boolean isPlaying() {
        return prepared && mediaPlayer.isPlaying();
    }

    /** -1 until prepared; 0 for a live stream. */
    public int getDuration() {
        return prepared ? (int) mediaPlayer.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return prepared ? (int) mediaPlayer.getCurrentPosition() : 0;
    }

    /**
     * Seeks made before preparation are dropped, not queued.
     */
    public void seekTo(int msec) {
        if (prepared) mediaPlayer.seekTo(msec);
    }

    public Bitmap getScreenshot() {
        return renderView.getScreenshot();
    }

    public void setAspectRatio(int aspectRatio) {
        renderView.setAspectRatio(aspectRatio);
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
        preparedListener = listener;
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener listener) {
        completionListener = listener;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
        errorListener = listener;
    }

    public void setOnInfoListener(IMediaPlayer.OnInfoListener listener) {
        infoListener = listener;
    }
}
