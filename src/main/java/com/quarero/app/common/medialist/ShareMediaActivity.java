/*
 * Previews the video file named by the TRIMMED_VIDEO_URL extra in a looping player, where each tap
 * toggles play and pause, and offers to share it or save a copy. onCreate configures the player
 * and fixes one timestamped save-as name that both the share and save actions use. Playback pauses
 * in onPause, resumes in onResume and stops in onDestroy.
 */
package com.quarero.app.common.medialist;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.FileProvider;

import com.blankj.utilcode.util.ToastUtils;
import com.quarero.app.Consts;
import com.quarero.app.common.helper.BaseActivity;
import com.quarero.lib.ijkplayer.IjkVideoView;

import res.IdRes;
import res.LayoutRes;
import res.StringRes;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import dialog.LoadingDialog;
import dialog.MessageDialog;

import org.apache.commons.io.FileUtils;

import tv.danmaku.ijk.media.player.IMediaPlayer;

import app.media.MediaUtils;
import app.media.PlayerConfigs;

import androidx.core.app.ShareCompat;

public class ShareMediaActivity extends BaseActivity {

    private static final String DATA_TRIMMED_VIDEO_URL = "TRIMMED_VIDEO_URL";

    /**
     * Cache subfolder for copies made for sharing; getUriForFile succeeds only if the provider's
     * paths cover it.
     */
    private static final String CACHE_SHARE = "share";

    private static final String TAG = "ShareMediaActivity";

    private Activity act;

    private String videoUrl;

    private IjkVideoView videoView;

    private MessageDialog msgDialog;

    private LoadingDialog loadingDialog;

    private String saveAsName;

    private void hideLoading() {
        if (isFinishing()) {
            return;
        }
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    private void hideMsg() {
        if (msgDialog != null && msgDialog.isShowing()) {
            msgDialog.dismiss();
            msgDialog = null;
        }
    }

    /**
     * Reuses the first dialog it creates, so a later call shows that dialog with its original
     * message and ignores msg.
     */
    private void showLoading(String msg) {
        if (isFinishing()) {
            return;
        }
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this, msg);
        }
        loadingDialog.show();
    }

    private void showMsg(String msg) {
        // Closes any open message first, so at most one message dialog is tracked at a time.
        hideMsg();
        msgDialog = new MessageDialog.MessageDialogBuilder(this).setMessage(msg)
                .setPositiveButton(StringRes.btn_confirm, null)
                .show();
    }

    private void startPlay() {
        if (videoView != null && !videoView.isPlaying()) {
            videoView.start();
        }
    }

    private void stopPlay() {
        if (videoView != null && videoView.isPlaying()) {
            videoView.pause();
        }
    }

    private void toast(String msg) {
        ToastUtils.showShort(msg);
    }

    public void clickBack(View v) {
        onBackPressed();
    }

    /**
     * Copies the video into cache/share under saveAsName, creating the folder if needed, and
     * shares the copy's content URI with read access. Repeat shares from the same screen overwrite
     * that one copy; any copy error ends in a toast.
     */
    public void clickShareMore(View v) {
        try {
            File dest = FileUtils.getFile(getCacheDir().getAbsolutePath() + File.separator + CACHE_SHARE + File.separator + saveAsName);
            FileUtils.copyFile(FileUtils.getFile(videoUrl), dest);
            Uri videoUri = FileProvider.getUriForFile(act, "com.quarero.dr.mstar.csj.en", dest);

            Intent intent = new ShareCompat.IntentBuilder(act)
                    .setType("video/*")
                    .setStream(videoUri)
                    .createChooserIntent();
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        } catch (IOException e) {
            e.printStackTrace();
            toast(getString(StringRes.copy_failed));
        }
    }

    public void clickShareSaveAs(View v) {
        if (MediaUtils.saveVideo(getApplication(), videoUrl, saveAsName)) {
            // The path in the success message joins DCIM, Consts.DR_FOLDER_NAME, "Videos" and the
            // save-as name.
            String tip = Environment.DIRECTORY_DCIM + Consts.DR_FOLDER_NAME + "Videos" + "/" + saveAsName;
            this.showMsg(getString(StringRes.alert_msg_save_video_succeed) + tip);
        } else {
            this.toast(getString(StringRes.msg_save_remuxed_video_failed));
        }
    }

    public void clickShareTima(View v) {}

    @Override
    public void onBackPressed() {
        this.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        act = this;
        videoUrl = this.getIntent().getStringExtra(DATA_TRIMMED_VIDEO_URL);
        Log.d(TAG, "video url:" + videoUrl);
        if (TextUtils.isEmpty(videoUrl)) {
            this.toast(this.getString(StringRes.msg_file_not_exist));
            this.finish();
            return;
        }
        this.setContentView(LayoutRes.playback_share);
        videoView = this.findViewById(IdRes.video_view);
        videoView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Consuming ACTION_DOWN is what makes the view receive the matching
                        // ACTION_UP, where the toggle happens.
                        return true;

                    case MotionEvent.ACTION_UP:
                        if (videoView.isPlaying()) {
                            videoView.pause();
                        } else {
                            videoView.start();
                        }
                        return true;
                    default:
                        break;
                }
                return false;
            }

        });

        videoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(IMediaPlayer mp) {
                // Loops the preview so it keeps playing until it is paused.
                mp.setLooping(true);
            }
        });
        videoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                ToastUtils.showShort("Video Preview error");
                return true;
            }
        });

        PlayerConfigs.configurePlayer(videoView, videoUrl);
        videoView.setVideoPath(videoUrl);

        // Fourteen digits from year down to second; Locale.ENGLISH keeps them ASCII digits
        // whatever the device locale.
        DateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
        saveAsName = Consts.DR_FILE_PRE + formatter.format(new Date(System.currentTimeMillis())) + ".mp4";
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closing the message dialog here keeps it from outliving its window.
        hideMsg();
        // Releases the preview's player, which would otherwise outlive the activity.
        if (videoView != null) {
            videoView.stopPlayback();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        stopPlay();
    }

    @Override
    public void onResume() {
        super.onResume();
        startPlay();
    }
}
