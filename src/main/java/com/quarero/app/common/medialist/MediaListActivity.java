/*
 * Shows the media groups listed in the shared MediaConfig as swipeable pager tabs, and runs a
 * multi-select ("checking") mode whose UI changes arrive as local broadcasts. onCreate must find a
 * non-null config first; otherwise it finishes before any view or receiver exists. Each page
 * selection rewrites the per-group visibility flags in MediaUtils.cache and then broadcasts the
 * chosen index synchronously. Receivers registered in onCreate and removed in onDestroy also close
 * the activity when the device disconnects, or when a pause-by-home broadcast arrives and
 * DrHelper.pauseToPlayActivity() returns true.
 */
package com.quarero.app.common.medialist;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.quarero.app.common.helper.BaseActivity;
import com.quarero.app.common.helper.DrHelper;
import com.quarero.app.common.medialist.config.HotStatus;
import com.quarero.app.common.medialist.config.MediaConfig;
import com.quarero.app.common.medialist.config.MediaTabs;
import com.quarero.app.common.medialist.fragments.GlideHelper;
import com.quarero.app.common.medialist.fragments.MediaGroupFragment;
import com.quarero.lib.views.HViewPager;
import com.quarero.lib.views.PagerSlidingTabStrip;

import analytics.Analytics;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.media.HomePauseHelper;
import app.media.MediaUtils;

import res.IdRes;
import res.LayoutRes;
import res.StringRes;

import events.AnalyticsEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * Page events reach this activity through the tab strip's listener, not through a listener added
 * directly to the pager.
 */
public class MediaListActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

    /**
     * 切换列表模式时发送一个广播
     */
    public static final String ACTION_SWITCH_LAYOUT = "com.quarero.app.common.dr.medialist.ACTION_SWITCH_LAYOUT";

    /**
     * Created in onCreate. Enabled in onResume, given onHome() in onPause, and disabled on a
     * normal back press or when the pause-by-home receiver closes the activity.
     */
    public HomePauseHelper pausedByHome;

    private HViewPager pager;
    private View btnBack;
    private View btnChecking;
    private TextView btnCheckingAll;
    private View btnCheckingCancel;
    private PagerSlidingTabStrip tab;
    private View tabUnderLine;

    private MediaGroupPagerAdapter adapter;
    private BroadcastReceiver receiver;
    private TextView tvMediaTitle;
    private BroadcastReceiver deviceStateReceiver;
    private BroadcastReceiver pausedByHomeReceiver;

    private MediaConfig config;

    /**
     * checking is true between onEnterChecking and onExitChecking. idle is false while the pager
     * is being dragged or is settling.
     */
    private boolean checking = false;
    private boolean idle = true;

    /**
     * Reads both paths from config, so config must already be set.
     */
    private void cleanTmpFiles() {
        MediaUtils.deleteTempFiles(config.getVideoPath());
        MediaUtils.deleteTempFiles(config.getPhotoPath());
    }

    private void deviceStateOff() {
        if(deviceStateReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(deviceStateReceiver);
            deviceStateReceiver = null;
        }
    }

    /**
     * Returns early when a receiver is already registered, so repeated calls never register a
     * second one.
     */
    private void deviceStateOn() {
        if(deviceStateReceiver != null) {
            return;
        }

        deviceStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any STATE_CHANGED broadcast runs this check, but the activity closes only when
                // the device is disconnecting or disconnected.
                if (DrHelper.get().isDisconnecting() || DrHelper.get().isDisconnected()) {
                    finish();
                }
            }
        };

        IntentFilter filter = new IntentFilter("DrHelper.STATE_CHANGED");
        LocalBroadcastManager.getInstance(this).registerReceiver(deviceStateReceiver, filter);
    }

    private void onEnterChecking() {
        // An enter request that arrives mid-swipe does not change this UI. It calls
        // notifyExitChecking instead, so the pager never locks while a page is still moving.
        if(!idle) {
            // 滑动页面过程中不进入多选模式
            MediaUtils.notifyExitChecking(this);
        } else {
            checking = true;
            // Swiping and the tabs are disabled so the selection stays on one group until the user
            // exits.
            pager.setScrollable(false);
            tab.setVisibility(View.GONE);
            tabUnderLine.setVisibility(View.GONE);
            btnBack.setVisibility(View.GONE);
            // Select-all appears only in local mode or when the device allows multi-select.
            // Otherwise it stays GONE, as onCreate and onExitChecking leave it.
            if(config.localListMode || DrHelper.get().enableMultiSelect()) {
                btnCheckingAll.setVisibility(View.VISIBLE);
            }
            btnChecking.setVisibility(View.GONE);
            btnCheckingCancel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Has no guard, so an exit while not checking just reapplies the normal layout.
     */
    private void onExitChecking() {
        pager.setScrollable(true);
        tab.setVisibility(View.VISIBLE);
        tabUnderLine.setVisibility(View.VISIBLE);
        btnCheckingAll.setVisibility(View.GONE);
        btnBack.setVisibility(View.VISIBLE);
        btnCheckingCancel.setVisibility(View.GONE);
        btnChecking.setVisibility(View.VISIBLE);
        checking = false;
    }

    private void pausedByHomeOff() {
        if(pausedByHomeReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(pausedByHomeReceiver);
            pausedByHomeReceiver = null;
        }
    }

    private void pausedByHomeOn() {
        if(pausedByHomeReceiver == null) {
            pausedByHomeReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Disables pausedByHome before finishing. The isFinishing check avoids a
                    // second finish when the activity is already closing.
                    if(DrHelper.get().pauseToPlayActivity()) {
                        pausedByHome.setEnabled(false);
                        if(!isFinishing()) {
                            finish();
                        }
                    }
                }
            };

            LocalBroadcastManager.getInstance(this).registerReceiver(pausedByHomeReceiver
                    , new IntentFilter("com.quarero.lib.dr.res.utils.ACTION_PAUSE_BY_HOME"));
        }
    }

    /**
     * The first call sees the flag false, sets it, and deletes the temp files. Later calls see
     * true and skip the cleanup.
     */
    private void updateCacheStatus() {
        // 检查是否保留缓存
        if (!HotStatus.isKeepCache()) {
            HotStatus.setKeepCache(true);
            // 清空临时文件
            cleanTmpFiles();
        }
    }

    /**
     * Uses adapter.getCount(), so the adapter must already exist. With 3 tabs and idx 1, the cache
     * becomes {0:false, 1:true, 2:false}, and GROUP_CHANGED_ACTION with idx 1 reaches its
     * receivers before this returns.
     */
    private void updateGroupVisibleStatus(int idx) {
        int total = adapter.getCount();
        for(int i = 0; i < total; i++) {
            MediaUtils.cache.put(i, false);
        }
        MediaUtils.cache.put(idx, true);
        Intent intent = new Intent("MediaUtils.GROUP_CHANGED_ACTION");
        intent.putExtra("idx", idx);
        LocalBroadcastManager.getInstance(this).sendBroadcastSync(intent);
    }

    public void clickBack(View v) {
        onBackPressed();
    }

    /**
     * Sends a notification only. The UI switches when the ENTER_CHECKING broadcast reaches the
     * receiver set up in onCreate.
     */
    public void clickChecking(View v) {
        MediaUtils.notifyEnterChecking(this);
        Analytics.track(AnalyticsEvent.T_E_WIFI_TACHOGRAPH_SELECT);
    }

    /**
     * The button label changes only when a CHECKING_ALL_DONE or CHECKING_ALL_CANCEL broadcast
     * comes back.
     */
    public void clickCheckingAll(View v) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("MediaUtils.ACTION_CHECKING_ALL"));
        Analytics.track(AnalyticsEvent.T_E_WIFI_TACHOGRAPH_SELECT_ALL);
    }

    /**
     * Uses onBackPressed, which while checking leaves multi-select instead of leaving the
     * activity.
     */
    public void clickCheckingCancel(View v) {
        onBackPressed();
        Analytics.track(AnalyticsEvent.T_E_WIFI_TACHOGRAPH_SELECT_CANCEL);
    }

    @Override
    public void finish() {
        // Pairs with GlideHelper.init at the end of onCreate. This also runs on the early-finish
        // path, where init was never reached.
        GlideHelper.clean();
        super.finish();
    }

    public boolean isGrid() {
        SharedPreferences pref = getSharedPreferences("layout", MODE_PRIVATE);
        // Grid layout is the default when no preference has been saved yet.
        return pref.getBoolean("grid", true);
    }

    @Override
    public void onBackPressed() {
        // The first back press during selection only exits multi-select. A second press leaves,
        // with pausedByHome disabled first.
        if(checking) {
            MediaUtils.notifyExitChecking(this);
        } else {
            if(pausedByHome != null) {
                pausedByHome.setEnabled(false);
            }
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        config = MediaConfig.getInstance();
        if(config == null) {
            finish();
            return;
        }
        // local_mode defaults to true when the extra is absent.
        config.updateConfig(intent.getBooleanExtra("local_mode", true));
        if(config.localListMode) {
            Analytics.track(AnalyticsEvent.WIFI_LOCAL_IMG);
        }

        // Any value other than GOTO_VIDEO or GOTO_PHOTO matches no case in the switch below. The
        // pager then stays on its first item and the cache flags are not set.
        int gotoPage = intent.getIntExtra("goto_page", DrHelper.GOTO_VIDEO);

        updateCacheStatus();

        pausedByHome = HomePauseHelper.create(this);

        setContentView(LayoutRes.activity_media_list);

        tvMediaTitle = findViewById(IdRes.tv_media_title);
        tvMediaTitle.setText(getString(config.localListMode ? StringRes.local_album_title : StringRes.recorder_album_title));

        pager = findViewById(IdRes.media_pager);
        adapter = new MediaGroupPagerAdapter(getSupportFragmentManager());
        // The limit equals the tab count, so every group fragment stays alive while you swipe. For
        // example, 3 tabs give a limit of 3.
        pager.setOffscreenPageLimit(adapter.getCount());
        pager.setAdapter(adapter);

        tab = findViewById(IdRes.media_tab);
        tabUnderLine = findViewById(IdRes.media_tab_under_line);
        btnBack = findViewById(IdRes.btn_back);
        btnChecking = findViewById(IdRes.btn_checking);
        btnCheckingAll = findViewById(IdRes.btn_checking_all);
        btnCheckingCancel = findViewById(IdRes.btn_checking_cancel);
        btnCheckingAll.setVisibility(View.GONE);
        btnCheckingCancel.setVisibility(View.GONE);
        tab.setViewPager(pager);
        tab.setOnPageChangeListener(this);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Actions not listed here fall through and are ignored.
                switch (action) {
                    case "MediaUtils.ACTION_ENTER_CHECKING":
                        onEnterChecking();
                        break;
                    case "MediaUtils.ACTION_EXIT_CHECKING":
                        // Exiting restores the album title and the "select all" label, so the next
                        // selection starts fresh.
                        tvMediaTitle.setText(getString(config.localListMode ?
                                StringRes.local_album_title : StringRes.recorder_album_title));
                        btnCheckingAll.setText(StringRes.select_all);
                        onExitChecking();
                        break;
                    case "MediaUtils.ACTION_ON_CHECKING_ITEM": {
                        // While selecting, the title is replaced by the "msg" text supplied by the
                        // sender.
                        String title = intent.getStringExtra("msg");
                        tvMediaTitle.setText(title);
                        break;
                    }
                    case "MediaUtils.ACTION_CHECKING_ALL_CANCEL":
                        btnCheckingAll.setText(StringRes.select_all);
                        break;
                    case "MediaUtils.ACTION_CHECKING_ALL_DONE":
                        btnCheckingAll.setText(StringRes.deselect_all);
                        break;
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("MediaUtils.ACTION_ENTER_CHECKING");
        filter.addAction("MediaUtils.ACTION_EXIT_CHECKING");
        filter.addAction("MediaUtils.ACTION_ON_CHECKING_ITEM");
        filter.addAction("MediaUtils.ACTION_CHECKING_ALL_DONE");
        filter.addAction("MediaUtils.ACTION_CHECKING_ALL_CANCEL");
        filter.setPriority(0);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        switch (gotoPage) {
            case DrHelper.GOTO_VIDEO:
                int vIdx = config.getVideoTabIdx();
                pager.setCurrentItem(vIdx);
                // Called directly, because selecting the page the pager already shows does not
                // trigger onPageSelected.
                updateGroupVisibleStatus(vIdx);
                break;
            case DrHelper.GOTO_PHOTO:
                int pIdx = config.getPhotoTabIdx();
                pager.setCurrentItem(config.getPhotoTabIdx());
                updateGroupVisibleStatus(pIdx);
                break;
        }

        deviceStateOn();

        pausedByHomeOn();

        // Runs last, after the receivers are registered, and hands GlideHelper the thread supplied
        // by DrHelper.
        GlideHelper.init(DrHelper.get().getMediaListThread());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null checks here and in the two Off helpers cover the early finish, where no
        // receiver was ever registered.
        if(receiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
            receiver = null;
        }
        deviceStateOff();
        pausedByHomeOff();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // 0 表示滑动已停止
        idle = state == ViewPager.SCROLL_STATE_IDLE;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // DO NOTHING
    }

    @Override
    public void onPageSelected(int idx) {
        // Every swipe or tab tap refreshes the visibility flags and the GROUP_CHANGED broadcast.
        updateGroupVisibleStatus(idx);
    }

    @Override
    public void onPause() {
        super.onPause();
        Analytics.onPageEnd(config.localListMode ?
                AnalyticsEvent.T_P_WIFI_LOACAL_ALBUM_PAGE : AnalyticsEvent.T_P_WIFI_TACHOGRAPH_ALBUM_PAGE);
        // Sent asynchronously, unlike the GROUP_CHANGED and SWITCH_LAYOUT broadcasts.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("MediaUtils.ACTION_MEDIA_LIST_ON_PAUSE"));
        if(pausedByHome != null) {
            pausedByHome.onHome();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.onPageStart(config.localListMode ?
                AnalyticsEvent.T_P_WIFI_LOACAL_ALBUM_PAGE : AnalyticsEvent.T_P_WIFI_TACHOGRAPH_ALBUM_PAGE);
        // Mirrors onPause with the page-start event and the ON_RESUME broadcast, and re-enables
        // pausedByHome.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("MediaUtils.ACTION_MEDIA_LIST_ON_RESUME"));
        if(pausedByHome != null) {
            pausedByHome.setEnabled(true);
        }
    }

    /**
     * 切换列表/网格布局，并由广播通知页面进行切换
     */
    public void switchLayout() {
        SharedPreferences pref = getSharedPreferences("layout", MODE_PRIVATE);
        // Flips the stored value. On the first call the missing key reads as true, so false is
        // written.
        boolean grid = !pref.getBoolean("grid", true);
        pref.edit().putBoolean("grid", grid).apply();
        // Sent synchronously, so listeners have switched layout before this method returns.
        LocalBroadcastManager.getInstance(this).sendBroadcastSync(new Intent(ACTION_SWITCH_LAYOUT));
    }

    /**
     * Inner class that reads config in its constructor, so config must be set before it is
     * created. The tab list is fixed from then on.
     */
    public class MediaGroupPagerAdapter extends FragmentPagerAdapter {

        private MediaTabs tabs;

        public MediaGroupPagerAdapter(FragmentManager manager) {
            super(manager);
            tabs = config.getMediaTabs();
        }

        @Override
        public int getCount() {
            return tabs.getSize();
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when no fragment for the position is held yet.
            // Each fragment is built from its position index alone.
            return MediaGroupFragment.newInstance(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The tab strip shows these names as tab labels.
            return tabs.getTab(position).name;
        }
    }
}
