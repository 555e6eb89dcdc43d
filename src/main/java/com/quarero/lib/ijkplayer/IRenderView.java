/*
 * Contract for a video rendering view: callers give it the video size, sample aspect ratio,
 * scaling mode and rotation, and register RenderCallback listeners that receive a
 * RenderSurfaceHolder as the drawing surface is created, resized and destroyed.
 */
package com.quarero.lib.ijkplayer;

import android.graphics.Bitmap;
import android.view.View;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public interface IRenderView {
    boolean shouldWaitForResize();

    void setVideoSize(int videoWidth, int videoHeight);

    void setVideoSampleAspectRatio(int videoSarNum, int videoSarDen);

    void setAspectRatio(int aspectRatio);

    void setVideoRotation(int degree);

    Bitmap getScreenshot();

    View getView();

    void addRenderCallback(RenderCallback callback);

    void removeRenderCallback(RenderCallback callback);

    /**
     * The holder passed to callbacks is what connects the current surface to a player through
     * bindToMediaPlayer.
     */
    interface RenderSurfaceHolder {
        void bindToMediaPlayer(IMediaPlayer mp);

        IRenderView getRenderView();
    }

    public interface RenderCallback {
        void onSurfaceCreated(RenderSurfaceHolder holder, int width, int height);

        void onSurfaceChanged(RenderSurfaceHolder holder, int format, int width, int height);

        void onSurfaceDestroyed(RenderSurfaceHolder holder);
    }
}
