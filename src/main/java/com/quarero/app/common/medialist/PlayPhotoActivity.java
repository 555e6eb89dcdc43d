/*
 * Shows a swipeable, zoomable full-screen viewer over the media list that HotStatus hands over,
 * opening at the position it supplies, and reports back whether the list changed when the user
 * leaves. Swiping drives onPageSelected, which updates currentPos and currentItem and calls
 * updateUIStatus. That method refreshes the title and recomputes isLocalFile, which decides what
 * the overflow popup offers. Delete and download go through MediaDataAccess with a listener built
 * on the activity's handler; each shows a cancelable dialog and then updates the shared items
 * list, the pager adapter and needRefresh. Share and social share turn the current item into a
 * file path, taken straight from its url for local lists or built under basePath for remote ones.
 */
package com.quarero.app.common.medialist;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.ListPopupWindow;
import androidx.core.app.ShareCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.blankj.utilcode.util.ToastUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.github.chrisbanes.photoview.PhotoView;
import com.quarero.app.common.helper.BaseActivity;
import com.quarero.app.common.medialist.beans.MediaItem;
import com.quarero.app.common.medialist.config.HotStatus;
import com.quarero.app.common.medialist.config.MediaConfig;
import com.quarero.app.common.medialist.dao.Cancelable;
import com.quarero.app.common.medialist.dao.MediaDataAccess;
import com.quarero.app.common.medialist.module.ListPopupAdapter;
import com.quarero.app.common.medialist.module.ListPopupItem;
import com.quarero.lib.views.HViewPager;

import com.github.chrisbanes.photoview.OnPhotoTapListener;

import res.DrawableRes;
import res.IdRes;
import res.LayoutRes;
import res.StringRes;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import dialog.MessageDialog;
import dialog.ProgressDialog;

import events.AnalyticsEvent;

import analytics.Analytics;

import app.media.DateTimeUtils;
import app.media.HomePauseHelper;
import app.media.MediaUtils;

public class PlayPhotoActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

    private static final String TAG = "PLayPhotoActivity";

    /**
     * Popup action ids: createPopupItems tags each menu row with one, and clickMore switches on
     * the clicked row's id, cast to int, against these values.
     */
    private static final int ID_EDIT = 0;
    private static final int ID_DOWNLOAD = 1;
    private static final int ID_DELETE = 2;
    private static final int ID_SHARE = 3;

    private Activity act;
    private Handler handler;
    private LayoutInflater inflater;

    private View topBar;
    private HViewPager photoPager;
    private TextView title;

    private MediaConfig config;
    /**
     * True while the pager is at rest; onPageScrollStateChanged keeps it current.
     */
    private boolean idle = true;
    private int currentPos = 0;
    /**
     * Whether the whole list is on the device, read once from HotStatus in onCreate. It chooses
     * between an item's own url and a path under basePath everywhere a file is needed.
     */
    private boolean local;
    private String basePath;
    private List<MediaItem> items;
    private MediaItem currentItem;
    private PhotoAdapter adapter;
    /**
     * Reset at the start of each delete or download and set by that dialog's cancel button. When
     * nothing succeeded, it lets onActionFailed tell a user cancel apart from a real failure.
     */
    private boolean actionCanceled = false;

    /**
     * Per current item: always true for local lists; for remote lists, true only once MediaUtils
     * reports the item saved under basePath. updateUIStatus recomputes it.
     */
    private boolean isLocalFile;

    /**
     * Set after any delete or download that succeeds even partly, and returned to the caller as
     * the NEED_REFRESH extra.
     */
    private boolean needRefresh;

    /**
     * Created in onCreate, enabled in onResume, told about each pause in onPause, and disabled in
     * onBackPressed before the activity finishes.
     */
    public HomePauseHelper pausedByHome;

    /**
     * Builds the menu afresh for the current item. A file already on the device gets Delete (only
     * when HotStatus.hasDelete() allows it) and Share. A remote item not yet saved gets Download
     * and an unconditional Delete.
     */
    private List<ListPopupItem> createPopupItems() {
        List<ListPopupItem> popupItems = new ArrayList<ListPopupItem>();
        if (isLocalFile) {
            if (HotStatus.hasDelete()) {
                popupItems.add(new ListPopupItem(ID_DELETE, getString(StringRes.menu_delete)));
            }
            popupItems.add(new ListPopupItem(ID_SHARE, getString(StringRes.menu_share)));
        } else {
            popupItems.add(new ListPopupItem(ID_DOWNLOAD, getString(StringRes.menu_download)));
            popupItems.add(new ListPopupItem(ID_DELETE, getString(StringRes.menu_delete)));
        }
        return popupItems;
    }

    private void delete() {
        showDeleteDialog();
    }

    /**
     * Acts on the current item only. deleteItems is final so the callbacks can remove that same
     * item from the adapter and the list once the delete succeeds.
     */
    private void doDelete() {
        final List<MediaItem> deleteItems = new ArrayList<MediaItem>();
        deleteItems.add(this.currentItem);

        // Cleared first so a cancel left over from an earlier action cannot turn this action's
        // failure into a "canceled" toast.
        actionCanceled = false;

        MediaDataAccess.getInstance().deleteFiles(3, local, deleteItems,
                new MediaDataAccess.FilesActionListener(handler) {

                    private MessageDialog dialog;
                    private TextView msgView;

                    // The dialog's only button cancels the running delete. Its message view is
                    // stored so the cancel click and onStep can rewrite the text while the dialog
                    // stays open.
                    @Override
                    public void onPreAction(List<MediaItem> items, final Cancelable cancelable) {
                        dialog = new MessageDialog.MessageDialogBuilder(act).setMessage(StringRes.alert_msg_deleteing)
                                .setPositiveButton(StringRes.btn_cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        actionCanceled = true;
                                        cancelable.cancel();
                                        msgView.setText(StringRes.msg_canceling);
                                    }
                                }).create();
                        msgView = dialog.getMessageView();
                        dialog.show();
                    }

                    @Override
                    public void onStep(MediaItem item, List<MediaItem> all) {
                        msgView.setText(StringRes.alert_msg_deleteing);
                    }

                    // The adapter was built on this same list object, so after removeAll the pages
                    // and items agree. Because getItemPosition returns POSITION_NONE,
                    // notifyDataSetChanged rebuilds every page.
                    @Override
                    public void onActionSucceed(List<MediaItem> allSucceed) {
                        needRefresh = true;
                        toast(getString(StringRes.msg_delete_succeed));
                        adapter.removeAll(deleteItems);
                        items.removeAll(deleteItems);
                        // The pager has already moved to a valid page, so its current index is
                        // read back instead of reusing currentPos. Deleting index 0 of 3 stays at
                        // 0, which now shows the former second photo; deleting index 2 of 3 clamps
                        // to 1.
                        if (adapter.getCount() > 0) {
                            currentPos = photoPager.getCurrentItem();
                            currentItem = items.get(currentPos);
                            updateUIStatus();
                        } else {
                            // No photos remain, so the activity leaves through onBackPressed,
                            // which still returns NEED_REFRESH to the caller.
                            onBackPressed();
                        }
                    }

                    // Partial success is handled as success for the items that did go through. The
                    // cancel-or-failure toast appears only when none succeeded.
                    @Override
                    public void onActionFailed(List<MediaItem> failed, List<MediaItem> succeeded, String message) {
                        if (succeeded.size() == 0) {
                            if (actionCanceled) {
                                toast(getString(StringRes.msg_delete_canceled));

                            } else {
                                toast(getString(StringRes.msg_delete_failed));
                            }
                        } else {
                            onActionSucceed(succeeded);
                        }
                        updateUIStatus();
                    }

                    @Override
                    public void onActionDone() {
                        // Skips the dismiss once the activity is finishing, for example after the
                        // last photo was deleted and onBackPressed already ran.
                        if (isFinishing()) {
                            return;
                        }
                        dialog.dismiss();
                    }
                });
    }

    /**
     * Downloads the current remote item. On success the pages are rebuilt and updateUIStatus flips
     * isLocalFile, so the page loads from the saved file and the popup switches to Delete and
     * Share.
     */
    private void doDownload() {
        final List<MediaItem> downItems = new ArrayList<MediaItem>();
        downItems.add(currentItem);

        actionCanceled = false;

        MediaDataAccess.getInstance().downloadFiles(downItems, false, new MediaDataAccess.FilesActionListener(handler) {
            private ProgressDialog dialog;

            @Override
            public void onPreAction(List<MediaItem> downItems, final Cancelable cancelable) {
                dialog = new ProgressDialog(act, getString(StringRes.alert_msg_downloading));
                // Back and outside taps cannot close this dialog; only its cancel button can, and
                // that also cancels the transfer.
                dialog.setCancelable(false);
                dialog.setCancelButtonListener(new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        actionCanceled = true;
                        cancelable.cancel();
                        dialog.setMessage(StringRes.msg_canceling);
                        Analytics.track(AnalyticsEvent.T_E_WIFI_TACHOGRAPH_DOWNLOAD_CANCEL);
                    }
                });
                dialog.setProgress(0);
                dialog.show();
            }

            @Override
            public void onStep(MediaItem item, List<MediaItem> all) {
                // Shows a 1-based step count, for example "2 of 3" for the second of three files,
                // and resets the bar for each new file.
                dialog.setMessage(getString(StringRes.alert_msg_download_step, all.indexOf(item) + 1, all.size()));
                dialog.setProgress(0);
            }

            @Override
            public void onSubStep(long progress, long total) {
                // Float percent: 512 of 2048 bytes gives 25. A zero total gives a non-finite
                // float, which the int cast turns into 0 for 0/0 and Integer.MAX_VALUE otherwise.
                dialog.setProgress((int) (100.0f * progress / total));
            }

            @Override
            public void onActionSucceed(List<MediaItem> allSucceed) {
                needRefresh = true;
                toast(getString(StringRes.msg_download_succeed));
                adapter.notifyDataSetChanged();
                updateUIStatus();
            }

            @Override
            public void onActionFailed(List<MediaItem> failed, List<MediaItem> succeeded, String message) {
                if (succeeded.size() == 0) {
                    if (actionCanceled) {
                        toast(getString(StringRes.msg_download_canceled));
                    } else {
                        // With nothing saved and no cancel, the toast shows MediaDataAccess's own
                        // failure message as is.
                        toast(message);
                    }
                    updateUIStatus();
                } else {
                    onActionSucceed(succeeded);
                }
            }

            @Override
            public void onActionDone() {
                if (isFinishing()) {
                    return;
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * Shares the current photo's file through a chooser. FileProvider turns the path into a
     * content URI, and getUriForFile works only when the given authority matches a declared
     * provider whose paths cover the file.
     */
    private void doShare() {
        String path;
        if (local) {
            path = currentItem.url;
        } else {
            path = MediaUtils.getItemPath(basePath, currentItem);
        }
        if (new File(path).exists()) {
            Uri photoUri = FileProvider.getUriForFile(act, "com.quarero.dr.mstar.csj.en", new File(path));

            Intent intent = new ShareCompat.IntentBuilder(act).setType("image/*")
                    .setStream(photoUri)
                    .createChooserIntent();
            // Lets the chosen receiving app read the content URI it is handed.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        } else {
            toast(getString(StringRes.msg_file_not_exist));
        }
    }

    private void download() {
        doDownload();
    }

    private int dpToPx(int valueInDp) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Rounds to nearest: 146 dp at density 2.75 gives 401.5 + 0.5 = 402 px.
        return (int) (valueInDp * metrics.density + 0.5f);
    }

    private void edit() {
        // Records an analytics event and then passes the current file to doShareSNS.
        Analytics.track(AnalyticsEvent.WIFI_LOCAL_IMG_RELEASED);

        doShareSNS();
    }

    private void shareMore() {
        Analytics.track(AnalyticsEvent.WIFI_LOCAL_IMG_SHARE);
        doShare();
    }

    /**
     * Asks for confirmation first, with wording chosen by the local flag. Only the positive button
     * reaches doDelete, which runs before the dialog is dismissed.
     */
    private void showDeleteDialog() {
        if (currentItem == null) {
            return;
        }
        String msg = getString(local ? StringRes.alert_msg_delete_local : StringRes.alert_msg_delete_remote);
        new MessageDialog.MessageDialogBuilder(this).setMessage(msg)
                .setNegativeButton(StringRes.btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(StringRes.btn_ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        doDelete();
                        dialog.dismiss();
                    }
                }).create().show();
    }

    private void switchBarVisibility() {
        boolean isVisible = (topBar.getVisibility() == View.VISIBLE);
        // GONE rather than INVISIBLE, so the hidden bar also gives up its layout space.
        topBar.setVisibility(isVisible ? View.GONE : View.VISIBLE);
    }

    /**
     * Must run after every change to currentItem and after a download, because isLocalFile drives
     * the next popup's contents.
     */
    private void updateUIStatus() {
        if (currentItem == null) {
            return;
        }
        title.setText(currentItem.name);

        if (local) {
            isLocalFile = true;
        } else {
            isLocalFile = MediaUtils.isItemSaved(currentItem, basePath);
        }
    }

    public void clickBack(View v) {
        onBackPressed();
    }

    /**
     * Builds a new popup on each click so its items follow the current isLocalFile. It is anchored
     * to the tapped view, aligned to the end, modal and 146 dp wide; any exception while building
     * it is only logged.
     */
    public void clickMore(View v) {
        try {
            final ListPopupWindow popup = new ListPopupWindow(this);
            popup.setAnchorView(v);
            popup.setDropDownGravity(Gravity.END);
            popup.setWidth(dpToPx(146));
            popup.setModal(true);
            popup.setAdapter(new ListPopupAdapter(createPopupItems()));
            popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    int itemId = (int) id;
                    switch (itemId) {
                        case ID_EDIT:
                            edit();
                            popup.dismiss();
                            break;

                        case ID_DOWNLOAD:
                            download();
                            popup.dismiss();
                            break;

                        case ID_DELETE:
                            delete();
                            popup.dismiss();
                            break;

                        case ID_SHARE:
                            shareMore();
                            popup.dismiss();
                            break;
                        default:
                            break;
                    }
                }
            });
            popup.setBackgroundDrawable(ContextCompat.getDrawable(this, DrawableRes.popup_bg));
            popup.show();

            // ListPopupWindow creates its list view in show(), so the scrollbar can only be turned
            // off afterwards.
            popup.getListView().setVerticalScrollBarEnabled(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolves the path the same way as doShare and passes it to DateTimeUtils.shareToSns only
     * when the file exists; otherwise it shows the not-exist toast.
     */
    public void doShareSNS() {
        String path;
        if (local) {
            path = currentItem.url;
        } else {
            path = MediaUtils.getItemPath(basePath, currentItem);
        }
        if (new File(path).exists()) {
            DateTimeUtils.shareToSns(this, path, false);
        } else {
            toast(getString(StringRes.msg_file_not_exist));
        }
    }

    /**
     * Returns RESULT_OK with NEED_REFRESH and the current item's name as LAST_NAME. Clearing the
     * adapter makes the pager destroy its pages, and the home helper is disabled before finish.
     */
    @Override
    public void onBackPressed() {
        final Intent intent = new Intent();
        intent.putExtra("NEED_REFRESH", needRefresh);
        intent.putExtra("LAST_NAME", currentItem.name);
        setResult(Activity.RESULT_OK, intent);
        photoPager.setAdapter(null);
        if (pausedByHome != null) {
            pausedByHome.setEnabled(false);
        }
        finish();
    }

    /**
     * Finishes early when MediaConfig is missing, or with a toast when HotStatus holds no items.
     * The adapter is set before setCurrentItem so the jump to the start position takes effect. The
     * page listener is added afterwards, so the first item is set up directly rather than through
     * onPageSelected.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        act = this;
        inflater = LayoutInflater.from(this);
        handler = new Handler();
        config = MediaConfig.getInstance();
        if (config == null) {
            this.finish();
            return;
        }
        items = HotStatus.getItems();
        local = HotStatus.isLocal();
        basePath = config.getPhotoPath();
        int position = HotStatus.getPos();

        if (items == null || items.size() == 0) {
            this.finish();
            ToastUtils.showShort(StringRes.msg_no_media);
            return;
        }

        pausedByHome = HomePauseHelper.create(this);

        setContentView(LayoutRes.activity_play_photo, Color.BLACK);

        title = this.findViewById(IdRes.title);
        topBar = this.findViewById(IdRes.top_bar);
        photoPager = this.findViewById(IdRes.photo_pager);

        adapter = new PhotoAdapter(items);
        photoPager.setAdapter(adapter);
        currentItem = items.get(position);
        updateUIStatus();
        photoPager.setCurrentItem(position);
        photoPager.addOnPageChangeListener(this);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        idle = (state == ViewPager.SCROLL_STATE_IDLE);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    /**
     * Keeps currentPos and currentItem in step with the visible page, then refreshes the title and
     * isLocalFile.
     */
    @Override
    public void onPageSelected(int position) {
        currentPos = position;
        currentItem = items.get(currentPos);
        updateUIStatus();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (pausedByHome != null) {
            pausedByHome.onHome();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (pausedByHome != null) {
            pausedByHome.setEnabled(true);
        }
    }

    public void toast(String msg) {
        ToastUtils.showShort(msg);
    }

    /**
     * One inflated page per item, built on the list it is given. Each page is its own key object,
     * and destroyItem removes that view from the container.
     */
    public class PhotoAdapter extends PagerAdapter {
        private List<MediaItem> items;

        public PhotoAdapter(List<MediaItem> items) {
            super();
            this.items = items;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            MediaItem item = items.get(position);
            Log.d("PlayPhotoActivity.java", "instantiateItem:" + item);
            View v = inflater.inflate(LayoutRes.item_photo, container, false);

            PhotoView photoView = v.findViewById(IdRes.photo_view);
            final View loading = v.findViewById(IdRes.loading);

            photoView.setOnPhotoTapListener(new OnPhotoTapListener() {
                @Override
                public void onPhotoTap(ImageView view, float x, float y) {
                    switchBarVisibility();
                }
            });

            if (local) {
                Glide.with(act).load(item.url).dontAnimate().diskCacheStrategy(DiskCacheStrategy.ALL).into(photoView);
            } else {
                RequestBuilder<Drawable> thumbRequest = Glide.with(act).load(item.thumbnail).diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);
                if (MediaUtils.isItemSaved(item, basePath)) {
                    String imagePath = MediaUtils.getItemPath(basePath, item);
                    Glide.with(act).load(imagePath).thumbnail(thumbRequest).into(photoView);
                } else {
                    loading.setVisibility(View.VISIBLE);
                    // The spinner is tagged with the url so the listener hides it only when the
                    // finished request's model is this same url.
                    loading.setTag(item.url);
                    Glide.with(act).load(item.url).diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(DrawableRes.photo_placeholder).thumbnail(thumbRequest).listener(new RequestListener<Drawable>() {

                        @Override
                        public boolean onLoadFailed(GlideException error, Object tag, Target<Drawable> target, boolean isFirstResource) {
                            if (tag != null && tag.equals(loading.getTag())) {
                                loading.setVisibility(View.GONE);
                            }
                            // Returning false leaves Glide to handle the result as normal, setting
                            // the error or the image on the PhotoView.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object tag, Target<Drawable> target,
                                DataSource dataSource, boolean isFirstResource) {

                            if (tag != null && tag.equals(loading.getTag())) {
                                loading.setVisibility(View.GONE);
                            }
                            return false;
                        }
                    }).into(photoView);
                }
            }
            container.addView(v);
            // The inflated view is also the page's key, which isViewFromObject matches by
            // identity.
            return v;
        }

        // Always report the item as gone so pages are rebuilt after data changes
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Removes the matching items from the list the adapter shares with the activity, then
         * triggers a full page rebuild.
         */
        public void removeAll(List<MediaItem> items) {
            this.items.removeAll(items);
            this.notifyDataSetChanged();
        }
    }
}
