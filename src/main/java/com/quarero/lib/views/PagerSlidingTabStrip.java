/*
 * A horizontally scrollable row of equal-width text tabs bound to a ViewPager. setViewPager builds
 * one tab per adapter page and wires each tap to setCurrentItem. It also adds a page listener that
 * marks the selected tab and forwards every page event to the delegate set through
 * setOnPageChangeListener. The selected tab is shown through each tab's selected state and the
 * tab_text colour list.
 */
package com.quarero.lib.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import res.ColorRes;

/**
 * One tab per page of a ViewPager, titled by the adapter's page titles. Tapping a tab shows its
 * page; the current tab is selected. Page changes are passed on to the listener.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {
    /**
     * Holds the tab views in page order, so a child's index equals its page position.
     */
    private final LinearLayout tabs;
    private ViewPager pager;
    private ViewPager.OnPageChangeListener delegate;

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Filling the viewport, together with weight 1 per tab, spreads the tabs evenly across the
        // width when they fit.
        setFillViewport(true);
        tabs = new LinearLayout(context);
        addView(tabs, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        // Old tabs are removed first, so a second call rebuilds the row from the adapter.
        tabs.removeAllViews();
        // The pager must already have an adapter. The count is read once, so pages added later get
        // no tab until setViewPager runs again.
        int count = pager.getAdapter().getCount();
        for (int i = 0; i < count; i++) {
            // Copied to a final local so each click listener keeps its own page index.
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(pager.getAdapter().getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setTextColor(ContextCompat.getColorStateList(getContext(), ColorRes.tab_text));
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    PagerSlidingTabStrip.this.pager.setCurrentItem(position);
                }
            });
            tabs.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
                // The delegate is read at each event, so it may be set before or after
                // setViewPager.
                if (delegate != null) delegate.onPageScrolled(position, offset, offsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                select(position);
                if (delegate != null) delegate.onPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (delegate != null) delegate.onPageScrollStateChanged(state);
            }
        });
        // Marks the current page's tab at once, since onPageSelected fires only on later changes.
        select(pager.getCurrentItem());
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.delegate = listener;
    }

    /**
     * Exactly one tab is selected when position is in range; a position out of range leaves none
     * selected.
     */
    private void select(int position) {
        for (int i = 0; i < tabs.getChildCount(); i++) {
            tabs.getChildAt(i).setSelected(i == position);
        }
    }
}
