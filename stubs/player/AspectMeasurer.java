// Stands in for the player library's AspectMeasurer (not served): sizes a render view from the video's
// size, sample aspect ratio, rotation and an aspect mode.
package player;

import android.view.View;

import java.lang.ref.WeakReference;

public class AspectMeasurer {
    public static final int FIT_PARENT = 0;
    public static final int FILL_PARENT = 1;
    public static final int WRAP_CONTENT = 2;
    public static final int MATCH_PARENT = 3;

    private final WeakReference<View> view;
    private int videoWidth, videoHeight, sarNum, sarDen, rotation, aspectRatio = FIT_PARENT;
    private int measuredWidth, measuredHeight;

    public AspectMeasurer(View view) {
        this.view = new WeakReference<>(view);
    }

    public void setVideoSize(int videoWidth, int videoHeight) {
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
    }

    public void setVideoSampleAspectRatio(int sarNum, int sarDen) {
        this.sarNum = sarNum;
        this.sarDen = sarDen;
    }

    public void setVideoRotation(int degree) {
        rotation = degree;
    }

    public void setAspectRatio(int aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    /** A view turned by 90 or 270 degrees measures against the swapped space. */
    public void doMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (rotation % 180 != 0) {
            int spec = widthMeasureSpec;
            widthMeasureSpec = heightMeasureSpec;
            heightMeasureSpec = spec;
        }
        int vw = sarNum > 0 && sarDen > 0 ? videoWidth * sarNum / sarDen : videoWidth, vh = videoHeight;
        int maxW = View.MeasureSpec.getSize(widthMeasureSpec), maxH = View.MeasureSpec.getSize(heightMeasureSpec);
        int w = View.getDefaultSize(vw, widthMeasureSpec), h = View.getDefaultSize(vh, heightMeasureSpec);
        if (vw > 0 && vh > 0 && maxW > 0 && maxH > 0 && aspectRatio != MATCH_PARENT) {
            boolean wider = (float) vw / vh > (float) maxW / maxH;
            if (aspectRatio == WRAP_CONTENT && vw <= maxW && vh <= maxH) {
                w = vw;
                h = vh;
            } else if ((aspectRatio == FILL_PARENT) != wider) {
                w = maxW;
                h = maxW * vh / vw;
            } else {
                h = maxH;
                w = maxH * vw / vh;
            }
        }
        measuredWidth = w;
        measuredHeight = h;
    }

    public int getMeasuredWidth() {
        return measuredWidth;
    }

    public int getMeasuredHeight() {
        return measuredHeight;
    }
}
