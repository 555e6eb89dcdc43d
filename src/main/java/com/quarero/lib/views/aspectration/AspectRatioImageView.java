/*
 * An image view that, once given a positive width-to-height ratio, replaces its measured height
 * with one derived from its measured width.
 */
package com.quarero.lib.views.aspectration;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An ImageView whose height follows its width by the width/height ratio (when one is set).
 */
public class AspectRatioImageView extends AppCompatImageView {
    private float widthHeightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setWidthHeightRatio(float ratio) {
        widthHeightRatio = ratio;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // A zero or negative ratio keeps the normal measurement. For example, width 320 with ratio
        // 1.6 gives height 200.
        if (widthHeightRatio > 0) {
            setMeasuredDimension(getMeasuredWidth(), Math.round(getMeasuredWidth() / widthHeightRatio));
        }
    }
}
