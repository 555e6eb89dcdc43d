package com.quarero.lib.views.aspectration;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout kept at the video's 16:9: with an exact width and a free height the height
 * follows the width, with an exact height and a free width the width follows the height.
 */
public class AspectRatioLayout extends FrameLayout {
    private static final float WIDTH_HEIGHT_RATIO = 16f / 9;

    public AspectRatioLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wMode = MeasureSpec.getMode(widthMeasureSpec);
        int hMode = MeasureSpec.getMode(heightMeasureSpec);
        if (wMode == MeasureSpec.EXACTLY && hMode != MeasureSpec.EXACTLY) {
            int h = Math.round(MeasureSpec.getSize(widthMeasureSpec) / WIDTH_HEIGHT_RATIO);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
        } else if (hMode == MeasureSpec.EXACTLY && wMode != MeasureSpec.EXACTLY) {
            int w = Math.round(MeasureSpec.getSize(heightMeasureSpec) * WIDTH_HEIGHT_RATIO);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
