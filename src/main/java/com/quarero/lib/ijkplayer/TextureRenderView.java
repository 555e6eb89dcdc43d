/*
 * Shows video on a TextureView whose measured size comes from an AspectMeasurer fed with the
 * video's geometry. A TextureSurfaceListener caches the latest SurfaceTexture, its size and
 * whether a size change has arrived, and fans each surface event out to the registered
 * RenderCallbacks, wrapping the texture in a new TextureSurfaceHolder each time. Callbacks added
 * later are replayed that cached state. A holder then attaches the texture to a player, either by
 * sharing the SurfaceTexture or by wrapping it in a Surface.
 */
package com.quarero.lib.ijkplayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import player.AspectMeasurer;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.ISurfaceTextureHolder;

public class TextureRenderView extends TextureView implements IRenderView {
    public AspectMeasurer measureHelper;
    public TextureSurfaceListener surfaceListener;

    public TextureRenderView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        measureHelper = new AspectMeasurer(this);
        surfaceListener = new TextureSurfaceListener(this);
        setSurfaceTextureListener(surfaceListener);
    }

    @Override
    public boolean shouldWaitForResize() {
        return false;
    }

    @Override
    public void setVideoSize(int videoWidth, int videoHeight) {
        // Non-positive sizes are ignored, leaving the measurer's previous size in place and
        // skipping the relayout.
        if (videoWidth > 0 && videoHeight > 0) {
            measureHelper.setVideoSize(videoWidth, videoHeight);
            requestLayout();
        }
    }

    @Override
    public void setVideoSampleAspectRatio(int videoSarNum, int videoSarDen) {
        // A zero or negative numerator or denominator gives no usable ratio, so both must be
        // positive before the measurer is updated.
        if (videoSarNum > 0 && videoSarDen > 0) {
            measureHelper.setVideoSampleAspectRatio(videoSarNum, videoSarDen);
            requestLayout();
        }
    }

    @Override
    public void addRenderCallback(RenderCallback callback) {
        surfaceListener.addCallback(callback);
    }

    @Override
    public void removeRenderCallback(RenderCallback callback) {
        surfaceListener.removeCallback(callback);
    }

    @Override
    public Bitmap getScreenshot() {
        return getBitmap();
    }

    /**
     * Builds a new holder on each call from the listener's current texture, which is null until
     * the first onSurfaceTextureAvailable.
     */
    public RenderSurfaceHolder getSurfaceHolder() {
        return new TextureSurfaceHolder(this, surfaceListener.surfaceTexture);
    }

    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        event.setClassName(TextureRenderView.class.getName());
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName(TextureRenderView.class.getName());
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measurement is fully delegated: the measurer turns the parent's specs and the stored
        // video geometry into the final size, and super.onMeasure is never called.
        measureHelper.doMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(measureHelper.getMeasuredWidth(), measureHelper.getMeasuredHeight());
    }

    @Override
    public void setAspectRatio(int aspectRatio) {
        measureHelper.setAspectRatio(aspectRatio);
        requestLayout();
    }

    @Override
    public void setVideoRotation(int degree) {
        measureHelper.setVideoRotation(degree);
        // Rotation is recorded in the measurer and also applied to the view as a transform; unlike
        // the other setters, no relayout is requested here.
        setRotation(degree);
    }

    @Override
    public View getView() {
        return this;
    }

    public static final class TextureSurfaceListener implements TextureView.SurfaceTextureListener {
        public SurfaceTexture surfaceTexture;
        public boolean available;
        public int width;
        public int height;
        /**
         * Returned from onSurfaceTextureDestroyed: true lets TextureView release the
         * SurfaceTexture, false leaves it alive for whoever still holds it.
         */
        public boolean releaseOnDestroy = true;
        /**
         * Used as a concurrent set (each key maps to itself), so adding a callback twice keeps one
         * entry, and callbacks may add or remove themselves during an event loop without a
         * ConcurrentModificationException. The map rejects null callbacks.
         */
        public Map<IRenderView.RenderCallback, IRenderView.RenderCallback> callbacks = new ConcurrentHashMap<>();
        /**
         * Weak so the listener does not keep the view alive; holders built after the view is
         * collected carry a null view.
         */
        public WeakReference<TextureRenderView> renderViewRef;

        public TextureSurfaceListener(TextureRenderView renderView) {
            renderViewRef = new WeakReference<>(renderView);
        }

        /**
         * Replays the cache to the new callback: onSurfaceCreated when a texture is known, then
         * onSurfaceChanged when a size change has been recorded, with one holder shared by both
         * calls.
         */
        public void addCallback(IRenderView.RenderCallback callback) {
            callbacks.put(callback, callback);
            TextureRenderView.TextureSurfaceHolder holder = null;
            if (surfaceTexture != null) {
                holder = new TextureRenderView.TextureSurfaceHolder(renderViewRef.get(), surfaceTexture);
                callback.onSurfaceCreated(holder, width, height);
            }

            // available becomes true only in onSurfaceTextureSizeChanged, so a callback added
            // right after creation receives onSurfaceCreated alone.
            if (available) {
                if (holder == null) {
                    holder = new TextureRenderView.TextureSurfaceHolder(renderViewRef.get(), surfaceTexture);
                }

                callback.onSurfaceChanged(holder, 0, width, height);
            }

        }

        public void removeCallback(IRenderView.RenderCallback callback) {
            callbacks.remove(callback);
        }

        public void setReleaseOnDestroy(boolean releaseOnDestroy) {
            this.releaseOnDestroy = releaseOnDestroy;
        }

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
            this.surfaceTexture = surfaceTexture;
            // Creation resets the cached size to 0 and tells callbacks 0 by 0, whatever width and
            // height the framework passed; a real size arrives only with a later size change.
            available = false;
            this.width = 0;
            this.height = 0;
            TextureRenderView.TextureSurfaceHolder holder = new TextureRenderView.TextureSurfaceHolder(renderViewRef.get(), surfaceTexture);
            Iterator<IRenderView.RenderCallback> iterator = callbacks.keySet().iterator();

            while(iterator.hasNext()) {
                IRenderView.RenderCallback callback = iterator.next();
                callback.onSurfaceCreated(holder, 0, 0);
            }

        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            this.surfaceTexture = surfaceTexture;
            available = false;
            width = 0;
            height = 0;
            TextureRenderView.TextureSurfaceHolder holder = new TextureRenderView.TextureSurfaceHolder(renderViewRef.get(), surfaceTexture);
            Iterator<IRenderView.RenderCallback> iterator = callbacks.keySet().iterator();

            while(iterator.hasNext()) {
                IRenderView.RenderCallback callback = iterator.next();
                callback.onSurfaceDestroyed(holder);
            }

            return releaseOnDestroy;
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
            this.surfaceTexture = surfaceTexture;
            // A size change is what marks the surface as available for the replay in addCallback;
            // callbacks always receive 0 as the format here.
            available = true;
            this.width = width;
            this.height = height;
            TextureRenderView.TextureSurfaceHolder holder = new TextureRenderView.TextureSurfaceHolder(renderViewRef.get(), surfaceTexture);
            Iterator<IRenderView.RenderCallback> iterator = callbacks.keySet().iterator();

            while(iterator.hasNext()) {
                IRenderView.RenderCallback callback = iterator.next();
                callback.onSurfaceChanged(holder, 0, width, height);
            }

        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    }

    public static final class TextureSurfaceHolder implements IRenderView.RenderSurfaceHolder {
        public TextureRenderView renderView;
        public SurfaceTexture surfaceTexture;

        public TextureSurfaceHolder(TextureRenderView renderView, SurfaceTexture surfaceTexture) {
            this.renderView = renderView;
            this.surfaceTexture = surfaceTexture;
        }

        @Override
        public IRenderView getRenderView() {
            return renderView;
        }

        public Surface createSurface() {
            // Each call wraps the texture in a new Surface object; null when the holder has no
            // texture.
            return surfaceTexture == null ? null : new Surface(surfaceTexture);
        }

        @Override
        public void bindToMediaPlayer(IMediaPlayer mp) {
            if (mp != null) {
                // Players that hold their own SurfaceTexture keep it past view destruction:
                // auto-release is switched off, and an existing player texture is put back into
                // the view, otherwise the view's current texture is handed to the player.
                if (mp instanceof ISurfaceTextureHolder) {
                    ISurfaceTextureHolder holder = (ISurfaceTextureHolder) mp;
                    renderView.surfaceListener.setReleaseOnDestroy(false);
                    SurfaceTexture texture = holder.getSurfaceTexture();
                    if (texture != null) {
                        renderView.setSurfaceTexture(texture);
                    } else {
                        holder.setSurfaceTexture(surfaceTexture);
                    }
                } else {
                    // Other players only get a Surface wrapping the texture, which is null if the
                    // holder was built without one.
                    mp.setSurface(createSurface());
                }

            }
        }
    }
}
