/*
 * Runs an automatic event-video download as soon as it is constructed. A loading dialog is shown,
 * prepareAutoDownload is asked for readiness, then loadEventVideos fetches the list, and
 * downloadFiles copies the items while a progress dialog with a cancel button tracks them. The
 * failure, empty-list and success callbacks shown here call activity.doFinishUI after a toast.
 * Dialogs are changed on the UI thread through the activity and the Handler given to the
 * listeners.
 */
package com.quarero.app.common.connect;

import android.content.DialogInterface;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.blankj.utilcode.util.ToastUtils;
import com.quarero.app.common.helper.DrHelper;
import com.quarero.app.common.medialist.beans.MediaItem;
import com.quarero.app.common.medialist.dao.Cancelable;
import com.quarero.app.common.medialist.dao.LoadFilesActionListener;
import com.quarero.app.common.medialist.dao.MediaDataAccess;

import java.util.List;

import dialog.LoadingDialog;
import dialog.ProgressDialog;
import events.AnalyticsEvent;
import analytics.Analytics;

/**
 * 紧急视频下载类
 */
public class EventAutoDownloader {

    private static final String TAG = "EventAutoDownloader";
    /**
     * The activity that hosts the dialogs and receives doFinishUI when the flow ends.
     */
    private ConnectingActivity activity;
    /**
     * Made in the constructor, so it is tied to the constructing thread's Looper. It is passed to
     * every listener.
     */
    private Handler handler;
    private LoadingDialog mLoadingDialog;

    /**
     * Construction starts the whole download flow at once, so it should happen on a thread with a
     * Looper, as the Handler needs one.
     */
    public EventAutoDownloader(ConnectingActivity activity) {
        this.activity = activity;
        handler = new Handler();
        prepareEventAutoDownload();
    }

    /**
     * An empty or null list, or no MediaDataAccess instance, ends the flow at once: the loading
     * dialog is hidden and doFinishUI is called.
     */
    private void doDownloadFile(List<MediaItem> mediaItemList) {
        if (mediaItemList == null || mediaItemList.size() == 0) {
            toast("没有急视频");
            hideLoading();
            activity.doFinishUI();
            return;
        }

        final MediaDataAccess mediaDataAccess = MediaDataAccess.getInstance();
        if (mediaDataAccess == null) {
            Log.d(TAG, "MediaDataAccess is gone!");
            hideLoading();
            activity.doFinishUI();
            return;
        }
        // A one-element array lets the cancel click listener and the download listener share a
        // flag they can both change, since captured locals must stay effectively final.
        final boolean[] actionCanceled = new boolean[]{false};

        mediaDataAccess.downloadFiles(mediaItemList, true, new MediaDataAccess.FilesActionListener(handler) {
            // Created in onPreAction; onStep, onSubStep and onActionDone use it and so expect
            // onPreAction to run first.
            ProgressDialog dialog;

            @Override
            public void onActionDone() {
                hideLoading();
                try {
                    // Dismiss errors, including a dialog that was never created, are swallowed.
                    dialog.dismiss();
                } catch (Exception e) {
                }
            }

            @Override
            public void onActionFailed(List<MediaItem> list, List<MediaItem> downloadedFile, String msg) {
                {
                    // In both branches the toast says the download was canceled if the user
                    // pressed cancel, and otherwise shows msg.
                    if (downloadedFile.size() == 0) {
                        if (actionCanceled[0]) {
                            toast("Download canceled");
                        } else {
                            toast(msg);
                        }
                    } else {
                        if (actionCanceled[0]) {
                            toast("Download canceled");
                        } else {
                            toast(msg);
                        }
                    }
                }
                activity.doFinishUI();
            }

            @Override
            public void onActionSucceed(List<MediaItem> list) {
                toast("Event video download succeed");
                activity.doFinishUI();
            }

            @Override
            public void onPreAction(List<MediaItem> list, final Cancelable cancelable) {
                dialog = new ProgressDialog(activity, "Downloading...");
                dialog.setCancelable(false);
                dialog.setCancelButtonListener(new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // The flag is set before cancel is called, so the failure callback that
                        // follows reports a cancel instead of the error text.
                        actionCanceled[0] = true;
                        cancelable.cancel();
                        dialog.setMessage("Canceling...");
                        Analytics.track(AnalyticsEvent.T_E_WIFI_TACHOGRAPH_DOWNLOAD_CANCEL);
                    }

                });
                dialog.setProgress(0);
                dialog.show();
            }

            @Override
            public void onStep(MediaItem item, List<MediaItem> mediaItems) {
                // Shows a 1-based position, so item index 2 in a list of 5 shows
                // "Downloading:3/5", and the bar is reset for the new file.
                dialog.setMessage("Downloading:" + (mediaItems.indexOf(item) + 1)
                        + "/" + mediaItems.size());
                dialog.setProgress(0);
            }

            @Override
            public void onSubStep(long current, long total) {

                // Percent of the current file: 512 of 2048 bytes gives (512*100f)/2048 = 25.
                dialog.setProgress((int) ((current * 100f) / total));
            }
        });
    }

    private void hideLoading() {
        // Posted to the UI thread so it can be called from download or network callbacks; dismiss
        // errors are ignored.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                        mLoadingDialog.dismiss();
                    }
                } catch (Exception e) {

                }
            }
        });
    }

    private void loadRemote() {
        // A failure here shows a cannot-fetch toast and ends the flow; on success the returned
        // list goes straight to doDownloadFile.
        DrHelper.get().loadEventVideos(new LoadFilesActionListener(handler) {


            @Override
            public void onActionFailed(String msg) {
                toast("无法获取紧急视频");
                hideLoading();
                activity.doFinishUI();
            }

            @Override
            public void onActionSucceed(List<MediaItem> itemList) {
                Log.d(TAG, "loadRemote::onActionSucceed:" + itemList);
                doDownloadFile(itemList);
            }
        });
    }

    /**
     * Shows the loading dialog, then moves on to loadRemote only if prepareAutoDownload succeeds.
     * On failure it toasts the message, or a default text when the message is empty, then ends.
     */
    private void prepareEventAutoDownload() {
        showLoading();
        DrHelper.get().prepareAutoDownload(new DrHelper.CommandCallback() {
            @Override
            public void onFailure(String message) {
                com.blankj.utilcode.util.LogUtils.i("prepareAutoDownload onFailure:" + message);
                if (TextUtils.isEmpty(message)) {
                    toast("无法自动下载紧急视频");
                } else {
                    toast(message);
                }
                hideLoading();
                activity.doFinishUI();
            }

            @Override
            public void onSuccess() {
                com.blankj.utilcode.util.LogUtils.i("prepareAutoDownload onSuccess");
                loadRemote();
            }
        });
    }

    private void showLoading() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Does nothing once the activity is finishing, so no dialog is attached to a
                // window that is going away.
                if (activity.isFinishing()) {
                    return;
                }
                if (mLoadingDialog == null) {
                    mLoadingDialog = new LoadingDialog(activity);
                }
                // One dialog is reused and dismissed before showing, so repeated calls do not
                // stack dialogs.
                mLoadingDialog.dismiss();
                mLoadingDialog.show();
            }
        });
    }

    /**
     * Shows a short toast through ToastUtils.
     */
    public void toast(String m) {
        ToastUtils.showShort(m);
    }


}
