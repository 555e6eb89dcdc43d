/*
 * A ViewPager with a switch: when it is off, touch interception and handling both return false, so
 * the user cannot drag between pages while code can still change them.
 */
package com.quarero.lib.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose swiping can be turned off; setCurrentItem still works.
 */
public class HViewPager extends ViewPager {
    private boolean scrollable = true;

    public HViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With scrolling off, super is never reached, so touches pass to child views and no drag
        // starts.
        return scrollable && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return scrollable && super.onTouchEvent(ev);
    }
}
