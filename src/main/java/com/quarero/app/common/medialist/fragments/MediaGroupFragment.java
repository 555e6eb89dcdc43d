/*
 * Shows one top-level media tab as a pager of MediaListFragment pages, one per sub tab read from
 * MediaConfig, switched through a tab strip. A local broadcast receiver, registered in
 * onCreateView and removed in onDestroyView, hides the sub tabs when checking mode starts and
 * shows them again when it ends. Page scroll callbacks arrive through the tab strip and keep idle
 * current; a checking-mode start that arrives mid-scroll is answered with an exit-checking
 * notification instead of hiding the tabs.
 */
package com.quarero.app.common.medialist.fragments;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import app.media.MediaUtils;

import com.quarero.app.common.medialist.config.MediaConfig;
import com.quarero.app.common.medialist.config.SubMediaTab;
import com.quarero.lib.views.HViewPager;
import com.quarero.lib.views.PagerSlidingTabStrip;

import res.IdRes;
import res.LayoutRes;

import java.util.ArrayList;
import java.util.List;

public class MediaGroupFragment extends Fragment implements ViewPager.OnPageChangeListener {
    private static final String TAG = "MediaGroupFragment.java";

    public static final String ARG_IDX = "ARG_IDX";

    private MediaConfig config;
    private int idx;
    private List<SubMediaTab> subs;

    private HViewPager pager;
    private MediaGroupPageAdapter adapter;
    private View subTabLayout;
    private View subTabUnderline;
    /**
     * True when there is exactly one sub tab, so the tabs stay hidden even after checking mode
     * ends.
     */
    private boolean keepHideSubTabs = false;
    private BroadcastReceiver receiver;

    /**
     * Starts true; updated from scroll state changes and read when checking mode starts.
     */
    private boolean idle = true;

    /**
     * The index goes into the arguments so that it survives fragment recreation; onCreate requires
     * them.
     */
    public static MediaGroupFragment newInstance(int idx) {
        MediaGroupFragment fragment = new MediaGroupFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_IDX, idx);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Mid-scroll, checking mode is cancelled through MediaUtils rather than hiding the tabs under
     * a moving pager.
     */
    private void onEnterChecking() {
        if (!idle) {
            MediaUtils.notifyExitChecking(getContext());
        } else {
            hideSubTabs();
        }
    }

    private void onExitChecking() {
        if (!keepHideSubTabs) {
            showSubTabs();
        }
    }

    public void hideSubTabs() {
        subTabLayout.setVisibility(View.GONE);
        subTabUnderline.setVisibility(View.GONE);
    }

    @SuppressLint("InflateParams")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a config the sub tab list is empty and the pager has no pages.
        config = MediaConfig.getInstance();

        idx = getArguments().getInt(ARG_IDX);
        if (config != null) {
            subs = config.getMediaTabs().getSubTabs(idx);
        } else {
            subs = new ArrayList<>();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutRes.MEDIA_GROUP, container, false);

        pager = view.findViewById(IdRes.PAGER);
        pager.setScrollable(false);
        subTabLayout = view.findViewById(IdRes.SUB_TAB_LAYOUT);
        subTabUnderline = view.findViewById(IdRes.SUB_TAB_UNDERLINE);

        adapter = new MediaGroupPageAdapter(getChildFragmentManager());
        // A limit equal to the page count keeps every sub tab's fragment alive instead of
        // recreating it on switch.
        pager.setOffscreenPageLimit(adapter.getCount());
        pager.setAdapter(adapter);

        PagerSlidingTabStrip strip = view.findViewById(IdRes.TAB_STRIP);
        strip.setViewPager(pager);
        strip.setOnPageChangeListener(this);

        // Uses subs from onCreate, which always runs before onCreateView.
        keepHideSubTabs = subs.size() == 1;
        if (keepHideSubTabs) {
            hideSubTabs();
        }

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // These literals must match the filter below; changing one needs the other.
                switch (action) {
                    case "MediaUtils.ACTION_ENTER_CHECKING":
                        onEnterChecking();
                        break;
                    case "MediaUtils.ACTION_EXIT_CHECKING":
                        onExitChecking();
                        break;
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("MediaUtils.ACTION_ENTER_CHECKING");
        filter.addAction("MediaUtils.ACTION_EXIT_CHECKING");
        filter.setPriority(1);
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, filter);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView, so each view gets exactly one registered
        // receiver.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // 0 is the idle scroll state
        idle = state == ViewPager.SCROLL_STATE_IDLE;
    }

    public void showSubTabs() {
        subTabLayout.setVisibility(View.VISIBLE);
        subTabUnderline.setVisibility(View.VISIBLE);
    }

    /**
     * Inner class so it can read subs and idx from the enclosing fragment.
     */
    public class MediaGroupPageAdapter extends FragmentPagerAdapter {

        public MediaGroupPageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return subs.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Called only when no fragment exists for the position yet; idx and position let the
            // page find its sub tab.
            return MediaListFragment.newInstance(idx, position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return subs.get(position).name;
        }

    }
}
