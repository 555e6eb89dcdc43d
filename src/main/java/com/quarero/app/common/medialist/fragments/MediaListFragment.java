/*
 * Shows one sub-tab of a media list, either local files or files on a remote device, as
 * date-grouped rows in a RecyclerView that switches between grid and single-column list layouts.
 * Loads go through MediaDataAccess callbacks. These fill an adapter that holds the raw items
 * (pureItems) and the display rows built from them, with a date header before each day. In paged
 * remote mode there is also one shared footer row whose name drives further loading. Local
 * broadcasts move the fragment into and out of a multi-select mode, where delete, lock, unlock and
 * download run on the checked rows behind cancelable progress dialogs. The viewer and time-filter
 * activities report back through onActivityResult, which restores the last-played highlight,
 * reloads, or applies the time range kept in filterTime.
 */
package com.quarero.app.common.medialist.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import analytics.Analytics;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.bumptech.glide.Glide;
import com.quarero.app.common.helper.DrHelper;
import com.quarero.app.common.medialist.MediaListActivity;
import com.quarero.app.common.medialist.PlayPhotoActivity;
import com.quarero.app.common.medialist.PlayVideoActivity;
import com.quarero.app.common.medialist.StateDisconnectWatcher;
import com.quarero.app.common.medialist.TimeFilterActivity;
import com.quarero.app.common.medialist.beans.MediaItem;
import com.quarero.app.common.medialist.config.HotStatus;
import com.quarero.app.common.medialist.config.MediaConfig;
import com.quarero.app.common.medialist.config.MediaTab;
import com.quarero.app.common.medialist.config.SubMediaTab;
import com.quarero.app.common.medialist.dao.Cancelable;
import com.quarero.app.common.medialist.dao.LoadFilesActionListener;
import com.quarero.app.common.medialist.dao.MediaDataAccess;
import com.quarero.app.common.medialist.map.Poi;
import com.quarero.lib.views.aspectration.AspectRatioImageView;

import dialog.LoadingDialog;
import dialog.MessageDialog;
import dialog.ProgressDialog;

import events.AnalyticsEvent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import res.ColorRes;
import res.DrawableRes;
import res.IdRes;
import res.LayoutRes;
import res.StringRes;

import app.media.MediaUtils;

public class MediaListFragment extends Fragment implements View.OnClickListener, OnMediaItemClickListener {

    private static final String TAG = "MediaListFragment.java";
    /**
     * Footer name for the no-footer state. removeFooter resets footerItem.name to it, which stops
     * both the scroll-triggered load and the loading guard in loadFromRemote.
     */
    private static final String FOOTER_NONE = "";
    /**
     * Bundle keys read in onCreate and written by newInstance. A fragment built without them gets
     * 0 for both from Bundle.getInt.
     */
    protected static final String ARG_IDX = "ARG_IDX";
    protected static final String ARG_SUB_IDX = "ARG_SUB_IDX";
    /**
     * Request codes for startActivityForResult. The two viewer codes share one branch in
     * onActivityResult, and REQUEST_TIME_FILTER comes back from TimeFilterActivity.
     */
    private static final int REQUEST_CODE_VIEW_VIDEO = 1;
    private static final int REQUEST_CODE_VIEW_PHOTO = 2;
    private static final int REQUEST_TIME_FILTER = 123;
    /**
     * Display strings filled by loadStrings in every onCreate. Being static, they are shared by
     * all instances of this fragment. The footer ones are compared by reference against
     * footerItem.name.
     */
    private static String NO_DATA_LOCAL;
    private static String NO_DATA_REMOTE;
    private static String DATA_LOAD_FAILED;
    private static String DATA_LOADING;
    private static String FILTER_NO_RESULT;
    private static String FOOTER_MORE;
    private static String FOOTER_LOADING;
    private static String FOOTER_ERROR;
    /**
     * Row types returned by getItemViewType. Header and footer rows span all columns in
     * onBindViewHolder, and the grid or list content type decides which item layout
     * onCreateViewHolder inflates.
     */
    private final int VIEW_TYPE_HEADER = 0;
    private final int VIEW_TYPE_CONTENT_GRID = 1;
    private final int VIEW_TYPE_CONTENT_LIST = 2;
    private final int VIEW_TYPE_FOOTER = 3;
    /**
     * Created in onCreateView and passed to every MediaDataAccess listener and to the GlideHelper
     * calls in the view holder.
     */
    protected Handler handler;
    /**
     * Self reference used by the inner view holder as the Glide owner, so image requests are bound
     * to this fragment's lifecycle.
     */
    private MediaListFragment fragment;
    protected SubMediaTab subTab;
    protected Activity act;
    protected MediaTab tab;
    private Thread parseThread;
    private MediaItemAdapter adapter;
    private View actionPanel;
    private View extPanel;
    private Button actionDelete;
    private Button actionLock;
    private Button actionUnlock;
    private Button actionDownload;
    private TextView emptyMessage;
    private View emptyView;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipe;
    private StaggeredGridLayoutManager layoutManager;
    private BroadcastReceiver groupChangedReceiver;
    private BroadcastReceiver receiver;
    private BroadcastReceiver switchReceiver;
    /**
     * Today's date in formaterDate's pattern, computed once in onCreate and compared with header
     * text to show the TODAY string.
     */
    private String todayString;
    private SimpleDateFormat formaterDate;
    private SimpleDateFormat formaterTime;
    private SimpleDateFormat formaterDateOnly;
    private SimpleDateFormat formaterFilterLabel;
    /**
     * One Date object reused by the formatting helpers, enterFilter and dayStartOf. Each sets its
     * time and formats at once, so a call overwrites the previous value.
     */
    private Date date;
    /**
     * First visible adapter position saved when a viewer opens. markLastPlayedItem scrolls back to
     * it once and resets it to 0, so position 0 causes no scroll.
     */
    private int scrollPos;
    /**
     * Name returned by a viewer as LAST_NAME; rows with that name get isLastPlayed. It is set to
     * null on swipe refresh and on the first load, so no row is highlighted after those.
     */
    private String lastName;
    /**
     * Set by a dialog's cancel button or by the disconnect watcher during a batch action, and
     * reset at the start of each action. The failure callbacks read it to choose the canceled
     * message.
     */
    private boolean actionCanceled;
    private LoadingDialog mLoadingDialog;
    /**
     * Tab and sub-tab indexes from the arguments. idx also keys the visibility cache read by
     * isVisiable and is matched against the GROUP_CHANGED_ACTION extra.
     */
    protected int idx;
    protected int subIdx;
    /**
     * Key built in onCreate from local or remote plus both indexes. HotStatus records the first
     * full remote load under it.
     */
    protected String pageID;
    private MediaDataAccess dao;
    private ImageButton extFilter;
    private ImageButton extFilterClose;
    private ImageButton extListLayout;
    private TextView extFilterText;
    /**
     * Active time range, or null when no filter is set. Every successful load reapplies it, so a
     * reload keeps the filter.
     */
    private FilterTime filterTime;
    /**
     * Pull distance in pixels, restored when checking or filtering ends. Both of those modes park
     * the distance at SWIPE_OFF.
     */
    private int swipeDistance;
    /**
     * Guards lazyLoad so the first load runs once per fragment instance. Swipe refresh and viewer
     * results load without checking it.
     */
    boolean isLoaded;
    /**
     * Copied from MediaListActivity when hosted there. It drives the span count, the row type and
     * which parts bindHolder updates.
     */
    private boolean isGrid = true;
    /**
     * Local folder for saved videos or photos, chosen by subTab.video. It is used to test whether
     * a remote item has been saved or partly downloaded, and to load saved previews.
     */
    private String basePath;

    /**
     * Only the two indexes travel in the arguments; onCreate looks up the tab, the sub-tab and the
     * paths again from MediaConfig.
     */
    public static MediaListFragment newInstance(int idx, int subIdx) {
        MediaListFragment fragment = new MediaListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_IDX, idx);
        args.putInt(ARG_SUB_IDX, subIdx);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    @SuppressLint("SimpleDateFormat")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragment = this;
        act = getActivity();
        // Strings load first so the empty-view and footer texts exist before onCreateView and the
        // load callbacks use them.
        loadStrings();
        if (act instanceof MediaListActivity) {
            isGrid = ((MediaListActivity) act).isGrid();
        }
        switchReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                doSwitchLayout();
            }
        };
        // This receiver is registered in onCreate and released in onDestroy, while the other two
        // follow the view's lifetime.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(switchReceiver, new IntentFilter("com.quarero.app.common.dr.medialist.ACTION_SWITCH_LAYOUT"));
        MediaConfig cfg = MediaConfig.getInstance();
        // Without MediaConfig or MediaDataAccess the method stops after a toast, leaving dao, the
        // formatters, tab, subTab and pageID unset.
        if (cfg == null) {
            ToastUtils.showShort("MediaConfig is gone!");
            return;
        }
        dao = MediaDataAccess.getInstance();
        if (dao == null) {
            ToastUtils.showShort("MediaDataAccess is gone!");
            return;
        }
        // formaterDate groups rows under headers and builds todayString. formaterTime and
        // formaterFilterLabel share the minute pattern used for row times and the filter label.
        // formaterDateOnly finds day starts for the filter screen.
        formaterDate = new SimpleDateFormat(getString(StringRes.DATE_FORMAT));
        formaterTime = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        formaterDateOnly = new SimpleDateFormat("yyyy-MM-dd");
        formaterFilterLabel = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        date = new Date();
        todayString = formateFileDate(System.currentTimeMillis());
        Bundle args = getArguments();
        idx = args.getInt(ARG_IDX);
        subIdx = args.getInt(ARG_SUB_IDX);
        tab = cfg.getMediaTabs().getTab(idx);
        subTab = tab.getSub(subIdx);
        basePath = subTab.video ? cfg.getVideoPath() : cfg.getPhotoPath();
        // Example: a remote sub-tab with idx 1 and subIdx 0 gives REMOTE:PAGE:1:0.
        this.pageID = String.format("%s:PAGE:%s:%s", subTab.local ? "LOCAL" : "REMOTE", idx, subIdx);
        //如果有值,进入分页模式;
        mediaPageSize = DrHelper.get().mediaPageSize();
        // Any value above zero turns on paged remote loading; zero or a negative value keeps the
        // single full request.
        enablePageNation = mediaPageSize > 0;

        // Starts in the no-footer state, so the first paged request is not blocked by the
        // FOOTER_LOADING guard.
        footerItem.name = FOOTER_NONE;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutRes.FRAGMENT_MEDIA_LIST, container,
                false);

        recyclerView = view.findViewById(IdRes.RECYCLER_VIEW);
        actionPanel = view.findViewById(IdRes.ACTION_PANEL);
        emptyView = view.findViewById(IdRes.EMPTY_VIEW);
        emptyMessage = view.findViewById(IdRes.EMPTY_MESSAGE);

        float density = getResources().getDisplayMetrics().density;
        // 64 dp in pixels; for example, density 3.0 gives 192. It is stored so the pull distance
        // can be restored after SWIPE_OFF.
        swipeDistance = (int) (64 * density);

        swipe = view.findViewById(IdRes.SWIPE_REFRESH);
        swipe.setColorSchemeResources(ColorRes.SWIPE_REFRESH);

        // The fragment is the adapter's item listener, so row taps arrive in onItemClick and
        // onItemLongClick.
        adapter = new MediaItemAdapter(act, recyclerView, this);
        handler = new Handler();
        // getSpanCount gives 2 for grid videos, 3 for grid photos and 1 in list mode.
        layoutManager = new StaggeredGridLayoutManager(getSpanCount(),
                StaggeredGridLayoutManager.VERTICAL);

        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);

        // A manual refresh clears the last-played name and loads with flush, which for paged
        // remote tabs starts again from the first page.
        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                lastName = null;
                loadData(true);
            }
        });

        // The checking actions only act on the visible fragment, because each sibling fragment
        // registers the same receiver. Pause and resume set DrHelper's shared load-cancel flag
        // whether or not this fragment is visible.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                boolean visible = isVisiable();
                switch (action) {
                    case "MediaUtils.ACTION_ENTER_CHECKING":
                        if (visible) {
                            // Entering checking on an empty list is refused. A toast explains why,
                            // and an exit broadcast tells the other listeners to leave the mode
                            // again.
                            boolean empty = adapter.isEmpty();
                            if (empty) {
                                if (subTab.local) {
                                    toast(NO_DATA_LOCAL);
                                } else {
                                    toast(NO_DATA_REMOTE);
                                }
                                MediaUtils.notifyExitChecking(getContext());
                            } else {
                                onEnterChecking();
                                updateTitle();
                            }
                        }
                        break;
                    case "MediaUtils.ACTION_EXIT_CHECKING":
                        if (visible) {
                            onExitChecking();
                        }
                        break;
                    case "MediaUtils.ACTION_CHECKING_ALL":
                        if (visible) {
                            onCheckingAll();
                        }
                        break;
                    case "MediaUtils.ACTION_MEDIA_LIST_ON_PAUSE":
                        DrHelper.get().setLoadCancel(true);
                        break;
                    case "MediaUtils.ACTION_MEDIA_LIST_ON_RESUME":
                        DrHelper.get().setLoadCancel(false);
                        break;
                }
            }
        };

        // A group change for this tab's index starts the first load if it has not run yet, redraws
        // the rows and sends the tab's analytics event.
        groupChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                switch (action) {
                    case "MediaUtils.GROUP_CHANGED_ACTION":
                        // A missing extra gives -1, which is rejected before the index is
                        // compared.
                        int idx = intent.getIntExtra("idx", -1);
                        if (idx != -1 && idx == MediaListFragment.this.idx) {
                            lazyLoad();
                            adapter.notifyDataSetChanged();
                            onShow();
                        }
                        break;
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("MediaUtils.ACTION_ENTER_CHECKING");
        filter.addAction("MediaUtils.ACTION_EXIT_CHECKING");
        filter.addAction("MediaUtils.ACTION_CHECKING_ALL");
        filter.addAction("MediaUtils.ACTION_MEDIA_LIST_ON_PAUSE");
        filter.addAction("MediaUtils.ACTION_MEDIA_LIST_ON_RESUME");
        filter.setPriority(2);
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, filter);

        IntentFilter groupChangedFilter = new IntentFilter("MediaUtils.GROUP_CHANGED_ACTION");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(groupChangedReceiver, groupChangedFilter);

        // initExtPanel ends with exitFilter, which hides the filter label and close button and
        // turns pull-to-refresh on. The empty view then shows the loading text until a load
        // callback replaces it.
        initActionPanel(view);
        initExtPanel(view);
        initAutoLoadMore();
        showEmptyView(DATA_LOADING);

        // Loads now only if the visibility cache marks this tab as shown; otherwise the
        // GROUP_CHANGED_ACTION receiver can start the load later.
        lazyLoad();
        return view;
    }

    /**
     * Pairs with the registration in onCreate. The null check and the reset keep a repeated call
     * from unregistering twice.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (switchReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(switchReceiver);
            switchReceiver = null;
        }
    }

    /**
     * Pairs with the registrations in onCreateView, so a recreated view does not leave duplicate
     * receivers behind.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(groupChangedReceiver);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both viewers return LAST_NAME and NEED_REFRESH. On a refresh the list reloads and the
        // load's success callback applies the highlight; otherwise the highlight goes straight
        // onto the current rows.
        switch (requestCode) {
            case REQUEST_CODE_VIEW_VIDEO: // 视频
            case REQUEST_CODE_VIEW_PHOTO: // 照片
                if (resultCode == Activity.RESULT_OK) {
                    lastName = data.getStringExtra("LAST_NAME");
                    boolean needRefresh = data.getBooleanExtra("NEED_REFRESH",
                            false);
                    if (needRefresh) {
                        loadData(true);
                    } else {
                        markLastPlayedItem();
                    }
                }
                break;
            case REQUEST_TIME_FILTER:
                if (resultCode == Activity.RESULT_OK) {
                    // -1 for both bounds is the filter screen's clear signal. Any other pair, even
                    // with one side at -1, enters the filter with those raw values.
                    long timeBegin = data.getLongExtra("start", -1L);
                    long timeEnd = data.getLongExtra("end", -1L);
                    if (timeBegin == -1 && timeEnd == -1) {
                        exitFilter();
                    } else {
                        enterFilter(timeBegin, timeEnd);
                    }
                }
                break;
        }
    }

    /**
     * Reads the current mode back from the activity, updates the toggle icon and the span count,
     * then rebinds all rows so getItemViewType picks grid or list holders. It returns at once if
     * the activity is finishing.
     */
    private void doSwitchLayout() {
        if (act.isFinishing())
            return;
        if (act instanceof MediaListActivity) {
            isGrid = ((MediaListActivity) act).isGrid();
        }
        extListLayout.setImageResource(isGrid ? DrawableRes.LAYOUT_GRID : DrawableRes.LAYOUT_LIST);
        if (isGrid) {
            layoutManager.setSpanCount(getSpanCount());
        } else {
            layoutManager.setSpanCount(1);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Works as a toggle: if every content row is already checked, all are cleared, otherwise all
     * are checked. The broadcast, action panel and title then follow the new state.
     */
    private void onCheckingAll() {
        if (adapter.isCheckAll()) {
            adapter.unCheckall();
        } else {
            adapter.checkAll();
        }

        sendCheckAllBroadcast();
        updateActionPanel();
        updateTitle();
    }

    private void onEnterChecking() {
        // SWIPE_OFF moves the pull threshold out of reach and the layout is disabled as well, so
        // no refresh can rebuild the list while rows are checked.
        swipe.setDistanceToTriggerSync(SWIPE_OFF);
        swipe.setEnabled(false);
        adapter.enterChecking();
        updateActionPanel();
        updateExtPanel();
    }

    private void onExitChecking() {
        swipe.setDistanceToTriggerSync(swipeDistance);
        swipe.setEnabled(true);
        // Reset so the next all-checked state is broadcast again by sendCheckAllBroadcast.
        lastAllFlag = false;
        adapter.exitChecking();
        updateActionPanel();
        updateExtPanel();
    }

    /**
     * Sends one analytics event for local tabs of type 0 to 3; remote tabs and other types send
     * nothing.
     */
    private void onShow() {
        if (subTab.local) {

            switch (tab.type) {
                case 0:
                    Analytics.track(AnalyticsEvent.T_E_WIFI_TACHOGRAPH_GENERAL);
                    break;
                case 1:
                    Analytics.track(AnalyticsEvent.T_E_WIFI_TACHOGRAPH_URGENT);
                    break;
                case 2:
                    Analytics.track(AnalyticsEvent.T_E_WIFI_TACHOGRAPH_PARK);
                    break;
                case 3:
                    Analytics.track(AnalyticsEvent.T_E_WIFI_TACHOGRAPH_PHOTO);
                    break;

            }
        }
    }

    /**
     * Shows only the buttons that the sub-tab's action set allows. All four use this fragment as
     * click listener and are told apart by id in onClick.
     */
    private void initActionPanel(View view) {
        actionDelete = view.findViewById(IdRes.ACTION_DELETE);
        actionLock = view.findViewById(IdRes.ACTION_LOCK);
        actionUnlock = view.findViewById(IdRes.ACTION_UNLOCK);
        actionDownload = view.findViewById(IdRes.ACTION_DOWNLOAD);

        actionDelete.setVisibility(subTab.action.hasDelete() ? View.VISIBLE
                : View.GONE);
        actionLock.setVisibility(subTab.action.hasLock() ? View.VISIBLE
                : View.GONE);
        actionUnlock.setVisibility(subTab.action.hasUnlock() ? View.VISIBLE
                : View.GONE);
        actionDownload
                .setVisibility(subTab.action.hasDownload() ? View.VISIBLE
                        : View.GONE);

        actionDelete.setOnClickListener(this);
        actionLock.setOnClickListener(this);
        actionUnlock.setOnClickListener(this);
        actionDownload.setOnClickListener(this);
    }

    private void initExtPanel(View view) {
        extPanel = view.findViewById(IdRes.EXT_PANEL);
        extFilter = view.findViewById(IdRes.EXT_FILTER);
        extFilterText = view.findViewById(IdRes.EXT_FILTER_TEXT);
        extFilterClose = view.findViewById(IdRes.EXT_FILTER_CLOSE);
        extListLayout = view.findViewById(IdRes.EXT_LIST_LAYOUT);

        extFilter.setOnClickListener(this);
        extFilterClose.setOnClickListener(this);
        extListLayout.setOnClickListener(this);

        exitFilter();
    }

    /**
     * The panel is visible only in checking mode. Its buttons get enabled icons, black text and
     * setEnabled(true) only when at least one row is checked; otherwise they are disabled, grey
     * and use the disabled icons.
     */
    private void updateActionPanel() {

        boolean visible = adapter.isChecking();
        actionPanel.setVisibility(visible ? View.VISIBLE : View.GONE);

        int black = Color.BLACK;
        int gray = Color.parseColor("#B2B2B2");

        int textColor;
        if (visible && adapter.hasItemsChecked()) {
            actionDelete.setCompoundDrawablesWithIntrinsicBounds(0,
                    DrawableRes.DELETE_ENABLED, 0, 0);
            actionLock.setCompoundDrawablesWithIntrinsicBounds(0,
                    DrawableRes.LOCK_ENABLED, 0, 0);
            actionUnlock.setCompoundDrawablesWithIntrinsicBounds(0,
                    DrawableRes.UNLOCK_ENABLED, 0, 0);
            actionDownload.setCompoundDrawablesWithIntrinsicBounds(0,
                    DrawableRes.DOWNLOAD_ENABLED, 0, 0);
            actionDelete.setEnabled(true);
            actionLock.setEnabled(true);
            actionUnlock.setEnabled(true);
            actionDownload.setEnabled(true);
            textColor = black;
        } else {
            actionDelete.setCompoundDrawablesWithIntrinsicBounds(0,
                    DrawableRes.DELETE_DISABLED, 0, 0);
            actionLock.setCompoundDrawablesWithIntrinsicBounds(0,
                    DrawableRes.LOCK_DISABLED, 0, 0);
            actionUnlock.setCompoundDrawablesWithIntrinsicBounds(0,
                    DrawableRes.UNLOCK_DISABLED, 0, 0);
            actionDownload.setCompoundDrawablesWithIntrinsicBounds(0,
                    DrawableRes.DOWNLOAD_DISABLED, 0, 0);
            actionDelete.setEnabled(false);
            actionLock.setEnabled(false);
            actionUnlock.setEnabled(false);
            actionDownload.setEnabled(false);
            textColor = gray;
        }

        actionDelete.setTextColor(textColor);
        actionLock.setTextColor(textColor);
        actionUnlock.setTextColor(textColor);
        actionDownload.setTextColor(textColor);
    }

    /**
     * The filter and layout panel is hidden during checking, the reverse of the action panel.
     */
    private void updateExtPanel() {
        boolean visible = adapter.isChecking();
        extPanel.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    /**
     * Nothing is sent outside checking. Example: a tab named Videos with three checked rows sends
     * Videos(3) as the msg extra.
     */
    private void updateTitle() {
        if (adapter.isChecking()) {
            String info = tab.name + "("
                    + adapter.getCheckingItems().size() + ")";
            LocalBroadcastManager.getInstance(getContext())
                    .sendBroadcast(
                            new Intent("MediaUtils.ACTION_ON_CHECKING_ITEM").putExtra("msg", info));
        }
    }

    private boolean isRefreshing() {
        return swipe.isRefreshing();
    }

    /**
     * Local tabs reload all files whatever flush is. Remote tabs pass flush on, where true
     * restarts paging and false fetches the next page.
     */
    private void loadData(boolean flush) {
        if (subTab.local) {
            loadFromLocal();
        } else {
            loadFromRemote(flush);
        }
    }

    /**
     * Each local load replaces the adapter contents. onPreAction clears the rows and shows the
     * loading text; success refills them and reapplies any filter and the last-played mark;
     * onActionDone stops the spinner.
     */
    private void loadFromLocal() {
        dao.loadLocalFiles(subTab.video, new LoadFilesActionListener(handler) {

            @Override
            public void onActionFailed(String error) {
                showEmptyView(DATA_LOAD_FAILED);
            }

            @Override
            public void onActionSucceed(List<MediaItem> items) {
                if (items.size() > 0) {
                    hideEmptyView();
                    adapter.clear();
                    adapter.addAll(items);
                    if (filterTime != null) {
                        enterFilter(filterTime.start, filterTime.end);
                    }
                    markLastPlayedItem();
                } else {
                    // With no files the filter is dropped as well, since there is nothing to
                    // filter.
                    adapter.clear();
                    if (filterTime != null)
                        exitFilter();
                    if (subTab.local) {
                        showEmptyView(NO_DATA_LOCAL);
                    } else {
                        showEmptyView(NO_DATA_REMOTE);
                    }
                }
            }

            @Override
            public void onActionDone() {
                stopRefresh();
            }

            @Override
            public void onPreAction() {
                startRefresh();
                adapter.clear();
                showEmptyView(DATA_LOADING);
            }

        });
    }

    /**
     * Same flow as the local load, but for the whole remote list of this tab type. The first
     * success also marks pageID as loaded in HotStatus.
     */
    private void doLoadFromRemoteFull() {
        dao.loadRemoteFiles(tab.type, new LoadFilesActionListener(handler) {

            @Override
            public void onActionFailed(String error) {
                showEmptyView(DATA_LOAD_FAILED);
            }

            @Override
            public void onActionSucceed(List<MediaItem> items) {
                if (!HotStatus.isLoaded(pageID)) {
                    HotStatus.markLoaded(pageID);
                }

                if (items.size() > 0) {
                    hideEmptyView();
                    adapter.clear();
                    adapter.addAll(items);
                    if (filterTime != null) {
                        enterFilter(filterTime.start, filterTime.end);
                    }
                    markLastPlayedItem();
                } else {
                    adapter.clear();
                    if (filterTime != null)
                        exitFilter();
                    if (subTab.local) {
                        showEmptyView(NO_DATA_LOCAL);
                    } else {
                        showEmptyView(NO_DATA_REMOTE);
                    }
                }
            }

            @Override
            public void onActionDone() {
                stopRefresh();
            }

            @Override
            public void onPreAction() {
                startRefresh();
                adapter.clear();
                showEmptyView(DATA_LOADING);
            }

        });
    }

    /**
     * In paged mode, flush resets the per-camera counts and the accumulated currentItems before
     * the first page is requested. Without flush, a request already running, seen as a
     * FOOTER_LOADING footer, makes the call return; otherwise the footer switches to loading and
     * the next page is requested. The shared load-cancel flag is cleared before every request.
     */
    private void loadFromRemote(boolean flush) {
        if (enablePageNation) {
            if (flush) {
                frontItemCount = 0;
                backItemCount = 0;
                adapter.clear();
                currentItems.clear();
                showEmptyView(DATA_LOADING);
                DrHelper.get().setLoadCancel(false);
                doLoadFromRemoteWithPagenation();
            } else {
                // Reference comparison with the string object that the next line stores in
                // footerItem.name.
                if (FOOTER_LOADING == footerItem.name)
                    return;
                footerItem.name = FOOTER_LOADING;
                adapter.notifyDataSetChanged();
                DrHelper.get().setLoadCancel(false);
                doLoadFromRemoteWithPagenation();
            }
        } else {
            DrHelper.get().setLoadCancel(false);
            doLoadFromRemoteFull();
        }
    }

    /**
     * Requests mediaPageSize items after the counts already received for each camera group, so the
     * offsets come from updateItemCounts.
     */
    private void doLoadFromRemoteWithPagenation() {
        dao.loadRemoteFiles(tab.type, frontItemCount, backItemCount, mediaPageSize, new LoadFilesActionListener(handler) {
            @Override
            public void onActionFailed(String error) {

                // A failure after earlier pages keeps the shown rows and turns the footer into the
                // error text, which the scroll listener ignores but a footer tap retries. With no
                // rows yet, the empty view shows the failure instead.
                if (currentItems.size() > 0) {
                    adapter.addFooter(FOOTER_ERROR);
                } else {
                    adapter.removeFooter();
                    showEmptyView(DATA_LOAD_FAILED);
                }
            }

            @Override
            public void onActionSucceed(List<MediaItem> items) {

                // Each page is added to currentItems and the adapter is rebuilt from the whole
                // set, so date headers are recomputed across pages. Example with page size 20: a
                // full 20-item page keeps a load-more footer, while a 7-item page removes it as
                // the last page.
                if (items.size() > 0) {
                    currentItems.addAll(items);
                    updateItemCounts();
                    hideEmptyView();
                    adapter.clear();
                    adapter.addAll(currentItems);
                    if (filterTime != null) {
                        enterFilter(filterTime.start, filterTime.end);
                    }
                    markLastPlayedItem();
                    if (items.size() < DrHelper.get().mediaPageSize()) {
                        adapter.removeFooter();
                    } else {
                        adapter.addFooter(FOOTER_MORE);
                    }
                } else {
                    // An empty page ends paging, and rows from earlier pages stay visible.
                    adapter.removeFooter();
                    if (currentItems.size() > 0) {
                        hideEmptyView();
                    } else {
                        showEmptyView(NO_DATA_REMOTE);
                    }
                }
            }

            @Override
            public void onActionDone() {
                stopRefresh();
            }

            @Override
            public void onPreAction() {
                startRefresh();
            }
        });
    }

    /**
     * 更新已请求完成的前后摄像头文件的数量
     */
    private void updateItemCounts() {
        // Recounts from scratch over everything received so far. Example: camIds 8, 2, 8 give
        // frontItemCount 2 and backItemCount 1. Any camId other than 8 counts in backItemCount.
        frontItemCount = 0;
        backItemCount = 0;
        for (MediaItem item : currentItems) {
            if (item.camId == 8) {
                frontItemCount++;
            } else {
                backItemCount++;
            }
        }
    }

    /**
     * Runs the first load once, and only while the visibility cache says this tab is shown. It
     * passes flush false, which for paged remote tabs fetches a page from the current counts, both
     * 0 at this point.
     */
    private void lazyLoad() {
        if (isVisiable() && !isLoaded) {
            isLoaded = true;
            lastName = null;
            loadData(false);
        }
    }

    /**
     * Both spinner changes are posted to the view's message queue instead of being applied inline,
     * so they run on the UI thread in the order they were called.
     */
    private void startRefresh() {
        swipe.post(new Runnable() {
            @Override
            public void run() {
                swipe.setRefreshing(true);
            }
        });
    }

    private void stopRefresh() {
        swipe.post(new Runnable() {
            @Override
            public void run() {
                swipe.setRefreshing(false);
            }
        });
    }

    /**
     * The dialog is created lazily on the UI thread, and dismissing it before show leaves one
     * dialog showing after repeated calls. Nothing happens while the activity is finishing.
     */
    private void showLoading() {
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (act.isFinishing()) {
                    return;
                }
                if (mLoadingDialog == null) {
                    mLoadingDialog = new LoadingDialog(act);
                }
                mLoadingDialog.dismiss();
                mLoadingDialog.show();
            }
        });
    }

    /**
     * Dismisses only a dialog that exists and is showing, on the UI thread, unless the activity is
     * finishing.
     */
    private void hideLoading() {
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (act.isFinishing()) {
                    return;
                }
                if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                    mLoadingDialog.dismiss();
                }
            }
        });
    }

    /**
     * Only in paged mode. When scrolling stops, the footer reads load-more and the last visible
     * row of any span is the footer, the next page is requested.
     */
    private void initAutoLoadMore() {
        if (enablePageNation) {
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

                    switch (newState) {
                        case RecyclerView.SCROLL_STATE_IDLE:
                            if (FOOTER_MORE != footerItem.name) {
                                return;
                            }
                            // Passing null lets the layout manager allocate the array, one last
                            // position per span. NO_POSITION entries are skipped.
                            int[] lastPositions = layoutManager.findLastVisibleItemPositions(null);
                            for (int pos : lastPositions) {
                                if (pos != RecyclerView.NO_POSITION && adapter.getItemViewType(pos) == VIEW_TYPE_FOOTER) {
                                    loadFromRemote(false);
                                    return;
                                }
                            }
                            break;
                    }

                }

            });
        }
    }

    /**
     * The confirmation text depends on local versus remote. local is captured as a final value, so
     * the confirm handler deletes with the mode shown in the dialog.
     */
    private void showDeleteDialog() {
        final boolean local = subTab.local;
        String message = getString(local ? StringRes.DELETE_LOCAL_CONFIRM
                : StringRes.DELETE_REMOTE_CONFIRM);

        new MessageDialog.MessageDialogBuilder(getContext())
                .setMessage(message)
                .setPositiveButton(StringRes.CONFIRM, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        doDelete(local);
                    }
                })
                .setNegativeButton(StringRes.CANCEL, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }

                }).create().show();
    }

    /**
     * Lock and unlock use the same two-button confirmation; only the confirm button runs the
     * action.
     */
    private void showLockDialog() {
        new MessageDialog.MessageDialogBuilder(getContext())
                .setMessage(StringRes.LOCK_CONFIRM_MESSAGE)
                .setTitle(StringRes.LOCK_CONFIRM_TITLE)
                .setPositiveButton(StringRes.CONFIRM, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        doLock();
                    }
                })
                .setNegativeButton(StringRes.CANCEL, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }

                }).create().show();
    }

    private void showUnlockDialog() {
        new MessageDialog.MessageDialogBuilder(getContext())
                .setMessage(StringRes.UNLOCK_CONFIRM_MESSAGE)
                .setTitle(StringRes.UNLOCK_CONFIRM_TITLE)
                .setPositiveButton(StringRes.CONFIRM, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        doUnlock();
                    }
                })
                .setNegativeButton(StringRes.CANCEL, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }

                }).create().show();
    }

    /**
     * Rounds a timestamp down to the start of its day in the default time zone by formatting it as
     * yyyy-MM-dd and parsing it back, and returns those millis as a string. If parsing fails, the
     * original timestamp is returned as a string.
     */
    private String dayStartOf(long timestamp) {

        date.setTime(timestamp);
        String time = formaterDateOnly.format(date);

        try {
            time = String.valueOf(formaterDateOnly.parse(time).getTime());
        } catch (ParseException e) {
            e.printStackTrace();
            return String.valueOf(timestamp);
        }
        return time;
    }

    /**
     * Collects one day-start string for each date header and passes them, plus any current range,
     * to TimeFilterActivity, whose answer returns under REQUEST_TIME_FILTER. The activity's
     * pausedByHome is disabled first, as it is before opening the viewers.
     */
    private void openFilterView() {
        if (act instanceof MediaListActivity) {
            ((MediaListActivity)act).pausedByHome.setEnabled(false);
        }
        // Built from pureItems, not from the shown rows, so days outside an active filter are
        // still offered.
        List<MediaItem> pureItems = adapter.getPureItems();
        List<MediaItem> list = convertItem(pureItems);

        ArrayList<String> times = new ArrayList<String>();
        for (MediaItem item : list) {
            if (item.header) {
                times.add(dayStartOf(item.time));
            }
        }

        Intent intent = new Intent(getContext(), TimeFilterActivity.class);
        intent.putStringArrayListExtra("times", times);
        if (filterTime != null) {
            intent.putExtra("start", filterTime.start);
            intent.putExtra("end", filterTime.end);
        }
        startActivityForResult(intent, REQUEST_TIME_FILTER);

    }

    /**
     * Returns the POI list only when at least one entry is active. A null list and a list with no
     * active entry both give null.
     */
    private List<Poi> parseFile (String localFile) {
        List<Poi> pois = DrHelper.get().parseVideoFile(localFile);

        boolean searchOK = false;
        if (pois != null) {
            for (Poi poi : pois) {
                if (poi.active) {
                    searchOK = true;
                    break;
                }
            }
        }
        if (!searchOK) {
            pois = null;
        }

        return pois;
    }

    public void toast(String msg) {
        ToastUtils.showShort(msg);
    }

    /**
     * Saves the first span's first visible position so markLastPlayedItem can scroll back after
     * the viewer returns.
     */
    public void clickVideoItem(MediaItem item) {
        Analytics.track(subTab.local ? AnalyticsEvent.T_E_WIFI_LOCAL_PLAY_VIDEO : AnalyticsEvent.T_E_WIFI_TACHOGRAPH_PLAY_VIDEO);

        scrollPos = layoutManager.findFirstVisibleItemPositions(null)[0];
        openVideo(item);
    }

    /**
     * Hands the whole unfiltered item list, the tapped index, the local flag and whether deleting
     * is allowed to PlayPhotoActivity through HotStatus rather than intent extras.
     */
    public void clickPhotoItem(MediaItem item) {
        if (act instanceof MediaListActivity) {
            ((MediaListActivity)act).pausedByHome.setEnabled(false);
        }

        Analytics.track(subTab.local ? AnalyticsEvent.T_E_WIFI_LOCAL_LOOK_PHOTO : AnalyticsEvent.T_E_WIFI_TACHOGRAPH_LOOK_PHOTO);

        scrollPos = layoutManager.findFirstVisibleItemPositions(null)[0];
        List<MediaItem> items = adapter.getPureItems();
        // indexOf gives -1 if the item is not in pureItems.
        int idx = items.indexOf(item);
        HotStatus.setSwapData(items, idx, subTab.local);
        HotStatus.setDelete(subTab.action.hasDelete());

        Intent intent = new Intent(act, PlayPhotoActivity.class);
        startActivityForResult(intent, REQUEST_CODE_VIEW_PHOTO);
    }

    /**
     * Same HotStatus hand-off as for photos, with the local flag also set separately for the video
     * viewer.
     */
    private void openVideo(MediaItem item) {
        if (act instanceof MediaListActivity) {
            ((MediaListActivity)act).pausedByHome.setEnabled(false);
        }
        List<MediaItem> items = adapter.getPureItems();
        int idx = items.indexOf(item);
        HotStatus.setSwapData(items, idx, subTab.local);
        HotStatus.setLocal(subTab.local);
        HotStatus.setDelete(subTab.action.hasDelete());
        Intent intent = new Intent(act, PlayVideoActivity.class);
        startActivityForResult(intent, REQUEST_CODE_VIEW_VIDEO);
    }

    /**
     * Delete, lock and unlock go through a confirmation dialog first; download starts at once.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == IdRes.ACTION_DELETE) {
            showDeleteDialog();
            Analytics.track(AnalyticsEvent.T_E_WIFI_TACHOGRAPH_DELETE);
        } else if (id == IdRes.ACTION_LOCK) {
            showLockDialog();
        } else if (id == IdRes.ACTION_UNLOCK) {
            showUnlockDialog();
        } else if (id == IdRes.ACTION_DOWNLOAD) {
            doDownloadFile();
        } else if (id == IdRes.EXT_FILTER) {
            openFilterView();

        } else if (id == IdRes.EXT_FILTER_CLOSE) {
            exitFilter();

        } else if (id == IdRes.EXT_LIST_LAYOUT) {
            switchLayout();
        }
    }

    /**
     * In checking mode a tap toggles the row's check instead of opening it, then the all-checked
     * broadcast, the action panel and the title are refreshed. Outside checking, videos and photos
     * open their viewers.
     */
    @Override
    public void onItemClick(MediaItem item, int position) {
        if (adapter.isChecking()) {
            // Remote tabs without multi-select clear all other checks before toggling, keeping at
            // most one item checked. The toggle works from the state before the clearing.
            boolean checked = item.checked;
            if (!subTab.local && !DrHelper.get().enableMultiSelect()) {
                adapter.unCheckall();
            }
            item.checked = !checked;
            adapter.notifyItemChanged(position);
            sendCheckAllBroadcast();
            updateActionPanel();
            updateTitle();
        } else if (subTab.video) {
            clickVideoItem(item);
        } else {
            clickPhotoItem(item);
        }
    }

    /**
     * A long press outside checking broadcasts the enter request and toggles the pressed row's
     * check. Inside checking a long press does nothing here.
     */
    @Override
    public void onItemLongClick(MediaItem item, int position) {
        if (!adapter.isChecking()) {
            MediaUtils.notifyEnterChecking(getContext());
            item.checked ^= true;
            adapter.notifyItemChanged(position);
        }
    }

    /**
     * Pull distance far beyond the normal threshold, used together with setEnabled(false) while
     * checking or filtering.
     */
    private static final int SWIPE_OFF = 99999999;

    /**
     * Turns off pull-to-refresh, records the range and rebuilds the rows from pureItems inside it,
     * inclusive at both ends. The label reads yyyy/MM/dd HH:mm-yyyy/MM/dd HH:mm, and when no rows
     * match, the empty view shows the no-result text.
     */
    private void enterFilter(long start, long end) {
        swipe.setDistanceToTriggerSync(SWIPE_OFF);
        swipe.setEnabled(false);
        filterTime = new FilterTime(start, end);
        adapter.filter(start, end);

        date.setTime(start);
        String str1 = formaterFilterLabel.format(date);
        date.setTime(end);
        String str2 = formaterFilterLabel.format(date);
        String label = str1 + "-" + str2;
        extFilterText.setText(label);
        extFilterText.setVisibility(View.VISIBLE);
        extFilterClose.setVisibility(View.VISIBLE);
        if (adapter.getItemCount() > 0) {
            hideEmptyView();
        } else {
            showEmptyView(FILTER_NO_RESULT);
        }
    }

    /**
     * Turns pull-to-refresh back on and rebuilds all rows from pureItems. Unlike enterFilter, it
     * leaves the empty view as it is.
     */
    private void exitFilter() {
        swipe.setDistanceToTriggerSync(swipeDistance);
        swipe.setEnabled(true);
        extFilterText.setVisibility(View.INVISIBLE);
        extFilterClose.setVisibility(View.INVISIBLE);
        filterTime = null;
        adapter.clearFilter();
    }

    private void switchLayout() {
        if (act instanceof MediaListActivity) {
            ((MediaListActivity) act).switchLayout();
        }
    }

    public String getPageID() {
        return pageID;
    }

    /**
     * Row time text. It shares the Date field with formateFileDate, so each call overwrites it.
     */
    public String formateFileTime(long timestamp) {
        date.setTime(timestamp);
        return formaterTime.format(date);
    }

    private String formateFileDate(long timestamp) {
        date.setTime(timestamp);
        return formaterDate.format(date);
    }

    public void hideEmptyView() {
        emptyView.setVisibility(View.GONE);
    }

    /**
     * Deletes the checked rows locally or on the device. onPreAction opens a message dialog and a
     * disconnect watcher, either of which can cancel. onStep shows k of n, the success or failure
     * callback removes finished items and reports, and onActionDone stops the watcher and closes
     * the dialog.
     */
    private void doDelete(final boolean local) {
        actionCanceled = false;
        List<MediaItem> checkings = adapter.getCheckingItems();
        dao.deleteFiles(tab.type, local, checkings, new MediaDataAccess.FilesActionListener(handler) {

            // Fields of the listener object, set in onPreAction and read by the later callbacks,
            // so onPreAction has to run first.
            TextView msgView;
            MessageDialog dialog;
            StateDisconnectWatcher stateWatcher;

            @Override
            public void onActionFailed(List<MediaItem> fails, List<MediaItem> succeeds, String message) {
                // Items that were deleted leave the list even when the batch failed overall.
                adapter.removeAll(succeeds);

                if (isAdded()) {// check this fragment
                    if (succeeds.size() == 0) {
                        if (actionCanceled) {
                            // 操作已取消
                            toast(getString(StringRes.DELETE_CANCELED));
                        } else {
                            toast(getString(StringRes.DELETE_FAILED));
                        }
                    } else {
                        // Example: 3 deleted and 2 failed gives the partly-done text with 3 and 2.
                        // After a cancel, only the deleted count is reported.
                        if (fails.size() == 0 || actionCanceled) {
                            toast(getString(StringRes.DELETE_DONE_COUNT, succeeds.size()));
                        } else {
                            toast(getString(StringRes.DELETE_PARTLY_DONE, succeeds.size(), fails.size()));
                        }
                    }
                }

                if (adapter.getItemCount() == 0) {//全部删除时，更新emptyview
                    if (subTab.local) {
                        showEmptyView(NO_DATA_LOCAL);
                    } else {
                        showEmptyView(NO_DATA_REMOTE);
                    }
                }
            }

            @Override
            public void onActionSucceed(List<MediaItem> items) {
                adapter.removeAll(items);
                // The broadcast and getString need the fragment attached, as in onActionFailed.
                if (isAdded()) {// check this fragment
                    MediaUtils.notifyExitChecking(getContext());
                    toast(getString(StringRes.DELETE_SUCCEEDED));
                }

                if (adapter.getItemCount() == 0) {
                    if (subTab.local) {
                        showEmptyView(NO_DATA_LOCAL);
                    } else {
                        showEmptyView(NO_DATA_REMOTE);
                    }
                }
            }

            @Override
            public void onActionDone() {
                // The watcher is stopped even when the fragment is detached; the dialog is only
                // dismissed while it is attached.
                if (stateWatcher!= null) {
                    stateWatcher.deviceStateOff();
                }
                if (!isAdded()) {
                    return;
                }
                dialog.dismiss();
            }

            @Override
            public void onStep(MediaItem item, List<MediaItem> items) {
                if (!isAdded()) {
                    return;
                }
                // indexOf plus 1 gives a 1-based step; for example, the second of five items shows
                // 2 and 5.
                msgView.setText(getString(StringRes.DELETE_STEP,
                        items.indexOf(item) + 1, items.size()));
            }

            @Override
            public void onPreAction(final List<MediaItem> items, final Cancelable cancelable) {
                // A device disconnect cancels the action the same way the dialog's cancel button
                // does.
                stateWatcher = new StateDisconnectWatcher(act, new Runnable() {
                    @Override
                    public void run() {
                        actionCanceled = true;
                        cancelable.cancel();
                    }
                });

                dialog = new MessageDialog.MessageDialogBuilder(getContext())
                        .setMessage(StringRes.DELETING)
                        .setPositiveButton(StringRes.CANCEL,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // Cancel sets the flag read by the result callbacks, asks
                                        // the running action to stop and shows the canceling text.
                                        actionCanceled = true;
                                        cancelable.cancel();
                                        msgView.setText(StringRes.CANCELING);
                                    }
                                }).create();
                msgView = dialog.getMessageView();
                dialog.show();
            }

        });
    }

    /* 是否启用分页模式 */
    private boolean enablePageNation = false;
    private int mediaPageSize = -1;//未配置的情况下,当前configs配置标识;
    /*当前已展示的全部文件数据*/
    private List<MediaItem> currentItems = new ArrayList<>();

    private int frontItemCount, backItemCount;/*标识上一次已请求的前后摄像头的数量*/
    /**
     * One footer row per fragment, added to and removed from the adapter's rows. Its name holds
     * the paging state: empty, loading, load-more or error.
     */
    private MediaItem footerItem = MediaItem.newFooterItem();


    /**
     * Locks the checked rows with the same dialog, watcher and callback order as doDelete. Locked
     * items are removed from this list, and a list emptied this way shows the remote no-data text.
     */
    private void doLock() {
        actionCanceled = false;
        List<MediaItem> checkings = adapter.getCheckingItems();
        dao.lockFiles(checkings, new MediaDataAccess.FilesActionListener(handler) {

            TextView msgView;
            MessageDialog dialog;
            StateDisconnectWatcher stateWatcher;

            @Override
            public void onActionFailed(List<MediaItem> failed, List<MediaItem> done, String message) {
                adapter.removeAll(done);

                if (isAdded()) {// check this fragment
                    if (done.size() == 0) {
                        if (actionCanceled) {
                            // 操作已取消
                            toast(getString(StringRes.LOCK_CANCELED));
                        } else {
                            // 加锁文件失败
                            toast(getString(StringRes.LOCK_FAILED));
                        }
                    } else {
                        // Any locked item counts as done. There is no partly-done text here, so
                        // failures show only as a smaller count.
                        toast(getString(StringRes.LOCK_DONE_COUNT, done.size()));
                    }
                }

                if (adapter.getItemCount() == 0) {//全部加锁时，更新emptyview
                    showEmptyView(NO_DATA_REMOTE);
                }

            }

            @Override
            public void onActionSucceed(List<MediaItem> items) {
                adapter.removeAll(items);
                if (isAdded()) {// check this fragment
                    MediaUtils.notifyExitChecking(getContext());
                    toast(getString(StringRes.LOCK_SUCCEEDED));
                }
                if (adapter.getItemCount() == 0) {
                    showEmptyView(NO_DATA_REMOTE);
                }
            }

            @Override
            public void onActionDone() {
                if (stateWatcher!= null) {
                    stateWatcher.deviceStateOff();
                }
                if (!isAdded()) {
                    return;
                }
                dialog.dismiss();
            }

            @Override
            public void onStep(MediaItem item, List<MediaItem> items) {
                if (!isAdded()) {
                    return;
                }
                msgView.setText(getString(StringRes.LOCK_STEP,
                        items.indexOf(item) + 1, items.size()));
            }

            @Override
            public void onPreAction(final List<MediaItem> items, final Cancelable cancelable) {
                stateWatcher = new StateDisconnectWatcher(act, new Runnable() {
                    @Override
                    public void run() {
                        actionCanceled = true;
                        cancelable.cancel();
                    }
                });
                dialog = new MessageDialog.MessageDialogBuilder(getContext())
                        .setMessage(StringRes.LOCKING)
                        .setPositiveButton(StringRes.CANCEL,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        actionCanceled = true;
                                        cancelable.cancel();
                                        msgView.setText(StringRes.CANCELING);
                                    }
                                }).create();
                msgView = dialog.getMessageView();
                dialog.show();
            }

        });
    }

    /**
     * Same as doLock but with the unlock strings, and it also passes the tab type. Unlocked items
     * are likewise removed from the list.
     */
    private void doUnlock() {
        actionCanceled = false;
        List<MediaItem> checkings = adapter.getCheckingItems();
        dao.unlockFiles(tab.type, checkings, new MediaDataAccess.FilesActionListener(handler) {

            TextView msgView;
            MessageDialog dialog;
            StateDisconnectWatcher stateWatcher;

            @Override
            public void onActionFailed(List<MediaItem> failed, List<MediaItem> done, String message) {
                adapter.removeAll(done);

                if (isAdded()) {// check this fragment
                    if (done.size() == 0) {
                        if (actionCanceled) {
                            // 操作已取消
                            toast(getString(StringRes.UNLOCK_CANCELED));
                        } else {
                            // 解锁文件失败
                            toast(getString(StringRes.UNLOCK_FAILED));
                        }
                    } else {
                        toast(getString(StringRes.UNLOCK_DONE_COUNT, done.size()));
                    }
                }

                if (adapter.getItemCount() == 0) {
                    showEmptyView(NO_DATA_REMOTE);
                }

            }

            @Override
            public void onActionSucceed(List<MediaItem> items) {
                adapter.removeAll(items);
                if (isAdded()) {// check this fragment
                    MediaUtils.notifyExitChecking(getContext());
                    toast(getString(StringRes.UNLOCK_SUCCEEDED));
                }
                if (adapter.getItemCount() == 0) {
                    showEmptyView(NO_DATA_REMOTE);
                }
            }

            @Override
            public void onActionDone() {
                if (stateWatcher!= null) {
                    stateWatcher.deviceStateOff();
                }
                if (!isAdded()) {
                    return;
                }
                dialog.dismiss();
            }

            @Override
            public void onStep(MediaItem item, List<MediaItem> items) {
                if (!isAdded()) {
                    return;
                }
                msgView.setText(getString(StringRes.UNLOCK_STEP,
                        items.indexOf(item) + 1, items.size()));
            }

            @Override
            public void onPreAction(final List<MediaItem> items, final Cancelable cancelable) {
                stateWatcher = new StateDisconnectWatcher(act, new Runnable() {
                    @Override
                    public void run() {
                        actionCanceled = true;
                        cancelable.cancel();
                    }
                });
                dialog = new MessageDialog.MessageDialogBuilder(getContext())
                        .setMessage(StringRes.UNLOCKING)
                        .setPositiveButton(StringRes.CANCEL,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        actionCanceled = true;
                                        cancelable.cancel();
                                        msgView.setText(StringRes.CANCELING);
                                    }
                                }).create();
                msgView = dialog.getMessageView();
                dialog.show();
            }

        });
    }

    /**
     * Downloads the checked rows after sending an image or video analytics event. Downloaded rows
     * stay in the list, and the progress dialog shows k of n for each file plus a percentage
     * within the file.
     */
    private void doDownloadFile() {

        if (subTab.video) {
            Analytics.track(AnalyticsEvent.WIFI_TACHOGRAPH_VIDEO_DOWNLOAD);
        } else {
            Analytics.track(AnalyticsEvent.WIFI_TACHOGRAPH_IMG_DOWNLOAD);
        }
        actionCanceled = false;
        List<MediaItem> checkings = adapter.getCheckingItems();

        dao.downloadFiles(checkings, subTab.video, new MediaDataAccess.FilesActionListener(handler) {
            ProgressDialog dialog;
            StateDisconnectWatcher stateWatcher;

            @Override
            public void onActionFailed(List<MediaItem> failed, List<MediaItem> done, String message) {
                for (MediaItem item : done) {// 下载成功后，checking复位；
                    item.checked = false;
                }
                // Redrawing the rows lets bindHolder refresh the downloaded and partial-file
                // icons.
                adapter.notifyDataSetChanged();

                if (isAdded()) {// check this fragment
                    if (done.size() == 0) {
                        if (actionCanceled) {
                            // 操作已取消
                            toast(getString(StringRes.DOWNLOAD_CANCELED));
                        } else {
                            //下载失败
                            toast(message);
                        }

                    } else {
                        if (actionCanceled) {
                            //xx个文件下载成功，下载已取消
                            toast(getString(StringRes.DOWNLOAD_DONE_COUNT,
                                    done.size()));
                        }  else {
                            // When some files succeeded and nothing was canceled, both the failure
                            // message and the success count are shown.
                            toast(message);
                            //xx个文件下载成功
                            toast(getString(StringRes.DOWNLOAD_DONE_COUNT,
                                    done.size()));
                        }
                    }
                }
            }

            @Override
            public void onActionSucceed(List<MediaItem> items) {
                adapter.notifyDataSetChanged();
                if (isAdded()) {// check this fragment
                    MediaUtils.notifyExitChecking(getContext());
                    toast(getString(StringRes.DOWNLOAD_SUCCEEDED));
                }
            }

            @Override
            public void onActionDone() {
                if (stateWatcher!= null) {
                    stateWatcher.deviceStateOff();
                }
                if (!isAdded()) {
                    return;
                }
                dialog.dismiss();
            }

            @Override
            public void onStep(MediaItem item, List<MediaItem> items) {
                if (!isAdded()) {
                    return;
                }
                // The per-file progress starts again at 0 for each new item.
                dialog.setMessage(getString(StringRes.DOWNLOAD_STEP,
                        items.indexOf(item) + 1, items.size()));
                dialog.setProgress(0);
            }

            @Override
            public void onSubStep(long current, long total) {
                // Example: 300 of 1200 gives 25.
                dialog.setProgress((int) (current * 100f / total));
            }

            @Override
            public void onPreAction(final List<MediaItem> items, final Cancelable cancelable) {
                stateWatcher = new StateDisconnectWatcher(act, new Runnable() {
                    @Override
                    public void run() {
                        actionCanceled = true;
                        cancelable.cancel();
                    }
                });
                // The cancel button both stops the download and records an analytics event.
                dialog = new ProgressDialog(getContext(), getString(StringRes.DOWNLOADING));
                dialog.setCancelable(false);
                dialog.setCancelButtonListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int i) {
                        actionCanceled = true;
                        cancelable.cancel();
                        dialog.setMessage(StringRes.CANCELING);
                        Analytics.track(AnalyticsEvent.T_E_WIFI_TACHOGRAPH_DOWNLOAD_CANCEL);
                    }
                });
                dialog.setProgress(0);
                dialog.show();
            }
        });

    }

    public int getIdx() {
        return idx;
    }

    public int getSubIdx() {
        return subIdx;
    }

    public SubMediaTab getSubTab() {
        return subTab;
    }

    public MediaTab getTab() {
        return tab;
    }

    /**
     * Builds display rows: the list is sorted through MediaUtils.sortList, then a header is added
     * whenever the formatted date changes. Each header and content row carries the header's own
     * index in the output. Null input gives an empty list.
     */
    private List<MediaItem> convertItem(List<MediaItem> src) {
        List<MediaItem> list = new ArrayList<MediaItem>();
        if (src == null) {
            return list;
        }
        MediaUtils.sortList(src);
        String lastH = null;
        int count = 0;
        int headerCount = 0;
        int header = 0;
        for (MediaItem item : src) {
            long ts = item.time;
            String d = formateFileDate(ts);
            String t = formateFileTime(ts);
            if (!d.equals(lastH)) {
                // Example: dates A, A, B give rows H0, c, c, H3, c, because the second header gets
                // count 2 plus headerCount 1.
                header = count + headerCount;
                MediaItem hdr = new MediaItem();
                hdr.time = ts;
                list.add(hdr.asHeaderItem(d, header));
                headerCount++;
                lastH = d;
            }
            item = item.asContentItem(t, header);
            count++;
            list.add(item);
        }
        return list;
    }

    /**
     * Keeps pureItems, the loaded content items, and items, the displayed rows built by
     * convertItem with headers, any filter and the footer. Every change to pureItems is followed
     * by rebuilding items.
     */
    public class MediaItemAdapter extends RecyclerView.Adapter<XViewHolder> implements
            View.OnClickListener, View.OnLongClickListener {

        private LayoutInflater inflater;
        private ArrayList<MediaItem> pureItems;
        private ArrayList<MediaItem> items;
        private boolean checking = false;
        private RecyclerView rView;
        private OnMediaItemClickListener listener;

        public MediaItemAdapter(Context ctx, RecyclerView rv,
                                OnMediaItemClickListener l) {
            inflater = LayoutInflater.from(ctx);
            this.rView = rv;
            this.listener = l;
            pureItems = new ArrayList<MediaItem>();
            items = new ArrayList<MediaItem>();
        }

        /**
         * Adds src to pureItems but converts only src, so headers are grouped within this batch.
         * Callers in this class call clear first, which makes the two lists match.
         */
        public void addAll(List<MediaItem> src) {
            pureItems.addAll(src);
            MediaUtils.sortList(pureItems);
            List<MediaItem> list = convertItem(src);
            items.addAll(list);
            notifyDataSetChanged();
        }

        /**
         * Moves the footer to the end of the rows. Passing null keeps the current footer name,
         * which removeAll uses to put the footer back unchanged.
         */
        public void addFooter(String footer) {
            if (items.contains(footerItem)) {
                items.remove(footerItem);
            }
            if (footer != null) {
                footerItem.name = footer;
            }
            items.add(footerItem);
            notifyDataSetChanged();
        }

        /**
         * Checks content rows only. Header and footer rows stay unchecked, so getCheckingItems
         * returns content alone.
         */
        public void checkAll() {
            for (MediaItem item : items) {
                if (!item.header && !item.footer) {
                    item.checked = true;
                }
            }
            notifyDataSetChanged();
        }

        public void clear() {
            items.clear();
            pureItems.clear();
            notifyDataSetChanged();
        }

        /**
         * Rebuilds the rows from all of pureItems; the footer row is not added back.
         */
        public void clearFilter() {
            items.clear();
            List<MediaItem> list = convertItem(pureItems);
            items.addAll(list);
            notifyDataSetChanged();
        }

        public void enterChecking() {
            checking = true;
            notifyDataSetChanged();
        }

        /**
         * Clearing goes through the outer adapter field, which is this instance. Its
         * notifyDataSetChanged also hides the checkboxes, because checking is already false.
         */
        public void exitChecking() {
            checking = false;
            adapter.unCheckall();
        }

        /**
         * Keeps items with begin <= time <= end, so an item whose time equals end stays. The
         * footer row is not added back.
         */
        public void filter(long begin, long end) {
            items.clear();
            List<MediaItem> src = new ArrayList<MediaItem>();
            for (MediaItem item : pureItems) {
                long time = item.time;
                if (time >= begin && time <= end) {
                    src.add(item);
                }
            }
            List<MediaItem> list = convertItem(src);
            items.addAll(list);
            notifyDataSetChanged();
        }

        /**
         * Scans the displayed rows, so under a filter only checked rows inside the range are
         * returned.
         */
        public List<MediaItem> getCheckingItems() {
            List<MediaItem> list = new ArrayList<MediaItem>();
            for (MediaItem item : items) {
                if (item.checked) {
                    list.add(item);
                }
            }
            return list;
        }

        public MediaItem getItem(int position) {
            return items.get(position);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Header and footer rows map to their own types. Content rows follow the current grid
         * flag, and NO_POSITION falls through to the content type.
         */
        @Override
        public int getItemViewType(int position) {
            if (position != RecyclerView.NO_POSITION) {
                if (items.get(position).header)
                    return VIEW_TYPE_HEADER;
                else if (items.get(position).footer)
                    return VIEW_TYPE_FOOTER;
            }
            return isGrid ? VIEW_TYPE_CONTENT_GRID : VIEW_TYPE_CONTENT_LIST;
        }

        public List<MediaItem> getItems() {
            return items;
        }

        public int getPureItemSize() {
            return pureItems.size();
        }

        public List<MediaItem> getPureItems() {
            return pureItems;
        }

        public boolean hasItemsChecked() {
            for (MediaItem item : items) {
                if (item.checked) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Returns true for an empty list; header and footer rows are ignored.
         */
        public boolean isCheckAll() {

            for (MediaItem item : items) {
                if (!item.header && !item.footer) {
                    if (!item.checked) {
                        return false;
                    }
                }
            }
            return true;
        }

        public boolean isChecking() {
            return checking;
        }

        public boolean isEmpty() {
            return items.size() == 0;
        }

        public boolean isFooterExists() {
            return items.contains(footerItem);
        }

        /**
         * Header and footer rows span all columns of the staggered grid; content rows take one
         * span.
         */
        @Override
        public void onBindViewHolder(XViewHolder viewHolder, int position) {
            MediaItem item = items.get(position);

            StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) viewHolder.itemView
                    .getLayoutParams();
            int viewType = getItemViewType(position);
            if (viewType == VIEW_TYPE_HEADER || viewType == VIEW_TYPE_FOOTER) {
                layoutParams.setFullSpan(true);
            } else {
                layoutParams.setFullSpan(false);
            }
            viewHolder.itemView.setLayoutParams(layoutParams);
            viewHolder.bindHolder(item, position);
        }

        /**
         * Reads the live adapter position, and a NO_POSITION result is ignored.
         */
        @Override
        public void onClick(View v) {
            int position = rView.getChildAdapterPosition(v);
            if (position != RecyclerView.NO_POSITION) {
                MediaItem item = items.get(position);
                listener.onItemClick(item, position);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            int position = rView.getChildAdapterPosition(v);
            if (position != RecyclerView.NO_POSITION) {
                MediaItem item = items.get(position);
                listener.onItemLongClick(item, position);
            }
            // Returning true consumes the long press, so the click listener does not fire as well.
            return true;
        }

        /**
         * Only content rows get click and long-click handling. A footer tap asks for the next
         * page, and header rows take no input.
         */
        @Override
        public XViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view = null;
            switch (viewType) {
                case VIEW_TYPE_HEADER:
                    view = inflater.inflate(LayoutRes.ITEM_HEADER, viewGroup,
                            false);
                    break;
                case VIEW_TYPE_CONTENT_GRID:
                    view = inflater.inflate(LayoutRes.ITEM_GRID, viewGroup, false);
                    view.setOnClickListener(this);
                    view.setLongClickable(true);
                    view.setOnLongClickListener(this);
                    break;
                case VIEW_TYPE_CONTENT_LIST:
                    view = inflater.inflate(LayoutRes.ITEM_LIST, viewGroup, false);
                    view.setOnClickListener(this);
                    view.setLongClickable(true);
                    view.setOnLongClickListener(this);
                    break;
                case VIEW_TYPE_FOOTER:
                    view = inflater.inflate(LayoutRes.ITEM_FOOTER, viewGroup, false);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            loadFromRemote(false);
                        }
                    });
                    break;
            }
            return new XViewHolder(view);
        }

        /**
         * Also resets the name to FOOTER_NONE, which stops the scroll-triggered load.
         */
        public void removeFooter() {
            if (items.contains(footerItem)) {
                items.remove(footerItem);
            }
            footerItem.name = FOOTER_NONE;
            notifyDataSetChanged();
        }

        /**
         * Drops the given items from pureItems and rebuilds the rows from the rest, which also
         * leaves any filter out of the shown rows.
         */
        public void removeAll(List<MediaItem> items) {
            boolean footerExists = isFooterExists();
            pureItems.removeAll(items);
            List<MediaItem> list = convertItem(pureItems);
            this.items.clear();
            this.items.addAll(list);
            // In paged mode the items also leave currentItems, so the next page's rebuild does not
            // show them again, and a footer that existed is put back with its name.
            if (enablePageNation) {
                currentItems.removeAll(items);
                if (footerExists) {
                    addFooter(null);
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Clears every non-header row, the footer included.
         */
        public void unCheckall() {
            for (MediaItem item : items) {
                if (!item.header) {
                    item.checked = false;
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * One holder type for all four row layouts. Views that a layout lacks come back null from
     * findViewById, which is why name, time and preview are checked before use.
     */
    public class XViewHolder extends RecyclerView.ViewHolder {
        private View lastPlayedMark;
        private TextView name;
        private TextView date;
        private TextView time;
        private AspectRatioImageView preview;
        private ImageView downloadedIcon;
        private ImageView downloadSuspend;
        private ImageView cameraIndicator;
        private ImageView lockedIcon;
        private TextView size;
        private CheckBox checkBox;
        private TextView duration;
        private View durationPanel;
        /**
         * 512 * 1024 = 524288. Remote photos smaller than this load the full file instead of the
         * thumbnail.
         */
        private static final int MAX_IMAGE_FILE_SIZE = 512 * 1024;
        /**
         * Background for the last played row in list mode; grid mode shows lastPlayedMark instead.
         */
        private int lastPlayedColorInList = Color.parseColor("#F7F7F7");
        private int normalColorInList = Color.WHITE;

        public XViewHolder(View view) {
            super(view);
            name = view.findViewById(IdRes.ITEM_NAME);
            date = view.findViewById(IdRes.ITEM_DATE);
            time = view.findViewById(IdRes.ITEM_TIME);
            preview = view
                    .findViewById(IdRes.ITEM_PREVIEW);
            cameraIndicator = view.findViewById(
                    IdRes.ITEM_CAMERA_INDICATOR);
            durationPanel = view.findViewById(IdRes.ITEM_DURATION_PANEL);
            duration = view.findViewById(IdRes.ITEM_DURATION);
            downloadedIcon = view
                    .findViewById(IdRes.ITEM_DOWNLOADED_ICON);
            downloadSuspend = view.findViewById(IdRes.ITEM_DOWNLOAD_SUSPEND);
            lockedIcon = view.findViewById(IdRes.ITEM_LOCKED_ICON);
            size = view.findViewById(IdRes.ITEM_SIZE);
            checkBox = view.findViewById(IdRes.ITEM_CHECKBOX);
            lastPlayedMark = view.findViewById(IdRes.ITEM_LAST_PLAYED_MARK);

            // Preview width-to-height ratio: 16/9, about 1.78, for videos and 1.3333333 for
            // photos.
            if (preview != null) {
                if (subTab.video) {
                    preview.setWidthHeightRatio((float) 16 / 9);
                } else {
                    preview.setWidthHeightRatio(1.3333333f);
                }
            }
        }

        /**
         * Picks the image source. A saved local copy comes first. For remote videos the thumbnail
         * URL is used, else the video URL. For remote photos the full image is used below
         * MAX_IMAGE_FILE_SIZE, else the thumbnail.
         */
        private void bindThumbnail(MediaItem item, int pos) {
            if (preview == null)
                return;
            boolean saved = MediaUtils.isItemSaved(item, basePath);
            if (subTab.video) {
                if (saved) {
                    String localFile = MediaUtils.getItemPath(basePath, item);
                    GlideHelper.addFlide(fragment, preview, localFile, handler);
                } else {
                    LogUtils.i("文件列表thumbnail:", item.thumbnail, item.url);
                /* 有缩略图取缩略图、 */
                    if (!TextUtils.isEmpty(item.thumbnail)) {
                        GlideHelper.addGlide(fragment, preview, item.thumbnail, item, handler);
                    } else if (!TextUtils.isEmpty(item.url)) {
                /* 没有缩略图，则取视频帧画面 */
                        GlideHelper.addFlide(fragment, preview, item.url, handler);
                    }
                }
            } else {
                if (saved) {
           /* 取本地文件 */
                    String localFile = MediaUtils.getItemPath(basePath, item);
                    Glide.with(fragment).load(localFile).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                            .placeholder(DrawableRes.PLACEHOLDER).error(DrawableRes.ERROR).dontAnimate()
                            .into(preview);

                } else {
                    // 小于上限的图片直接取原图
                    String picLink = item.thumbnail;
                    // Example: size 300000 loads url, and size 600000 loads the thumbnail.
                    if (item.size < MAX_IMAGE_FILE_SIZE) {
                        picLink = item.url;
                    }
                    GlideHelper.addGlide(fragment, preview, picLink, item, handler);
                }
            }
        }

        /**
         * Header rows show the date or the today text, and footer rows show their state text.
         * Content rows set their text, icons, checkbox and camera indicator.
         */
        public void bindHolder(MediaItem item, int position) {

            if (item.header) {
                // todayString uses formaterDate, the same formatter convertItem applies to the
                // date passed to each header.
                if (todayString.equals(item.showTime)) {
                    // 今天
                    date.setText(StringRes.TODAY);
                } else {
                    date.setText(item.showTime);
                }
            } else {
                if (item.footer) {
                    name.setText(item.name);
                } else {
                    if (name != null) {
                        name.setText(item.name);
                    }
                    if (time != null) {
                        time.setText(item.showTime);
                    }
                    size.setText(item.sizeStr);
                    duration.setText("");
                    if (isGrid) { //列表模式下，不显示duration，
                        if (subTab.video) {
                            size.setVisibility(View.VISIBLE);
                            durationPanel.setVisibility(View.VISIBLE);
                        } else {
                            size.setVisibility(View.GONE);
                            durationPanel.setVisibility(View.GONE);
                        }
                    }
                    // Grid rows mark the last played item with an overlay view and list rows with
                    // a background tint. Each bind sets both values, because holders are recycled.
                    if (isGrid) {
                        lastPlayedMark.setVisibility(item.isLastPlayed ? View.VISIBLE : View.GONE);
                    } else {
                        itemView.setBackgroundColor(item.isLastPlayed ? lastPlayedColorInList : normalColorInList);
                    }

                    if (isGrid && preview != null) {//list模式下，不需要reload图片
                        bindThumbnail(item, position);
                    }

                    boolean saved;
                    boolean hasTemp;
                    // Local tabs skip the saved and partial-download checks and hide both icons.
                    if (subTab.local) {
                        saved = false;
                        hasTemp = false;
                    } else {
                        saved = MediaUtils.isItemSaved(item, basePath);
                        hasTemp = MediaUtils.hasTempFile(item, basePath);
                    }
                    downloadedIcon.setVisibility(saved ? View.VISIBLE : View.GONE);
                    downloadSuspend.setVisibility(hasTemp ? View.VISIBLE : View.GONE);
                    lockedIcon.setVisibility(item.isEvent ? View.VISIBLE : View.GONE);

                    // INVISIBLE rather than GONE keeps the row's layout the same in and out of
                    // checking.
                    if (adapter.isChecking()) {
                        checkBox.setVisibility(View.VISIBLE);
                    } else {
                        checkBox.setVisibility(View.INVISIBLE);
                    }
                    checkBox.setChecked(item.checked);

                    // camIds 2, 4, 5, 6 and 8 each show their own indicator image. Any other value
                    // hides the indicator, clearing what a recycled holder showed before.
                    switch (item.camId) {
                        case 2:
                            cameraIndicator.setVisibility(View.VISIBLE);
                            cameraIndicator.setImageResource(DrawableRes.CAMERA_2);
                            break;
                        case 4:
                            cameraIndicator.setVisibility(View.VISIBLE);
                            cameraIndicator.setImageResource(DrawableRes.CAMERA_4);
                            break;
                        case 5:
                            cameraIndicator.setVisibility(View.VISIBLE);
                            cameraIndicator.setImageResource(DrawableRes.CAMERA_5);
                            break;
                        case 6:
                            cameraIndicator.setVisibility(View.VISIBLE);
                            cameraIndicator.setImageResource(DrawableRes.CAMERA_6);
                            break;
                        case 8:
                            cameraIndicator.setVisibility(View.VISIBLE);
                            cameraIndicator.setImageResource(DrawableRes.CAMERA_8);
                            break;
                        default:
                            cameraIndicator.setVisibility(View.GONE);
                            break;
                    }
                }
            }
        }

        /**
         * Hide helpers that tolerate null views and null lookups.
         */
        private void hideView(View view) {
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }

        private void hideView(View view, int id) {
            if (view != null) {
                View v = view.findViewById(id);
                if (v != null) {
                    v.setVisibility(View.GONE);
                }
            }
        }


    }

    /**
     * Looks up this tab's index in MediaUtils.cache; a missing entry counts as not visible.
     */
    public boolean isVisiable() {
        Boolean result = (Boolean) MediaUtils.cache.get(idx);
        if (result == null)
            return false;
        return result;
    }

    /**
     * NO_DATA_REMOTE and DATA_LOAD_FAILED read the same resource, so an empty device list and a
     * failed load show the same text.
     */
    private void loadStrings() {
        NO_DATA_LOCAL = getString(StringRes.NO_LOCAL_FILES);
        NO_DATA_REMOTE = getString(StringRes.UNABLE_LOAD_DEVICE);
        DATA_LOAD_FAILED = getString(StringRes.UNABLE_LOAD_DEVICE);
        DATA_LOADING = getString(StringRes.LOADING);
        FILTER_NO_RESULT = getString(StringRes.NO_FILES_IN_TIME_RANGE);
        FOOTER_LOADING = getString(StringRes.LOADINGING);
        FOOTER_MORE = getString(StringRes.LOAD_MORE);
        FOOTER_ERROR = getString(StringRes.UNABLE_LOAD_DETAILS);
    }

    /**
     * Does nothing when lastName is empty. Otherwise it marks the non-header rows named lastName,
     * clears the mark on the rest, redraws, and scrolls once to the position saved when the viewer
     * opened.
     */
    private void markLastPlayedItem() {
    /* 播放结束后，上一个播放条目标记为高亮 */
        if (!TextUtils.isEmpty(lastName)) {
            List<MediaItem> items = adapter.getItems();
            for (int i = 0; i < items.size(); i++) {
                MediaItem item = items.get(i);
                if (!item.header) {
                    if (item.name.equals(lastName)) {
                        item.isLastPlayed = true;
                    } else {
                        item.isLastPlayed = false;
                    }
                }
            }
            adapter.notifyDataSetChanged();
            if (scrollPos > 0) {
                layoutManager.scrollToPosition(scrollPos);
                scrollPos = 0;
            }
        }
    }

    public void setIdx(int idx) {
        this.idx = idx;
    }

    public void setSubIdx(int subIdx) {
        this.subIdx = subIdx;
    }

    public void showEmptyView(String msg) {
        emptyMessage.setText(msg);
        emptyView.setVisibility(View.VISIBLE);
    }

    /**
     * Used when the view is created and by doSwitchLayout, which also sets 1 directly for list
     * mode.
     */
    private int getSpanCount() {
        if (isGrid) {
            return subTab.video ? 2 : 3;
        } else {
            return 1;
        }

    }

    public void setPageID(String pageID) {
        this.pageID = pageID;
    }

    /**
     * Last state sent by sendCheckAllBroadcast; onExitChecking resets it to false.
     */
    private boolean lastAllFlag = false;

    /**
     * Sends only changes of the all-checked state. Example: checking the last unchecked row sends
     * ACTION_CHECKING_ALL_DONE once, and later taps that keep every row checked send nothing. An
     * empty list counts as not all checked, although isCheckAll alone returns true for it.
     */
    private void sendCheckAllBroadcast() {
        boolean all = true;
        if (adapter.getItemCount() == 0 || !adapter.isCheckAll()) {
            all = false;
        }
        if (lastAllFlag == all) {
            return;
        }
        lastAllFlag = all;
        if (all) {
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("MediaUtils.ACTION_CHECKING_ALL_DONE"));
        } else {
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("MediaUtils.ACTION_CHECKING_ALL_CANCEL"));
        }
    }


    /**
     * Inclusive bounds in epoch milliseconds, read by adapter.filter and by the label formatting
     * in enterFilter.
     */
    public class FilterTime {
        public FilterTime(long start, long end) {
            super();
            this.start = start;
            this.end = end;
        }

        public long start;
        public long end;
    }

}
