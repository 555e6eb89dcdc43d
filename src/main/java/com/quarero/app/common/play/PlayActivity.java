/*
 * Runs a live-preview and control screen for a device reached through DrHelper. The screen plays
 * the device's stream in a VideoPlayer2 and offers recording, event recording, photos, camera
 * switching, the device gallery, the local media list and settings. Most commands follow the same
 * pattern: preCallAPI shows a waiting dialog, a DrHelper call runs, and its CommandCallback
 * refreshes the UI and calls afterCallAPI, which hides the dialog 500 ms later. Preview state is
 * not held in a flag; it is read from the preLive placeholder's visibility. Each onResume enters
 * play mode, which tries auto preview and then asks the device to record, and each onPause stops
 * the stream and leaves play mode.
 */
package com.quarero.app.common.play;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.blankj.utilcode.util.ToastUtils;
import com.quarero.app.common.helper.BaseDRActivity;
import com.quarero.app.common.helper.DrHelper;
import com.quarero.lib.ijkplayer.IjkVideoView;
import com.quarero.lib.views.aspectration.AspectRatioLayout;

import analytics.Analytics;
import dialog.LoadingDialog;
import dialog.MessageDialog;
import events.AnalyticsEvent;
import player.VideoPlayer2;
import res.DrawableRes;
import res.IdRes;
import res.LayoutRes;
import res.SoundEffects;
import res.StringRes;
import app.media.DateTimeUtils;
import app.media.OrientationHelper;

/**
 * The lint suppression covers the setRequestedOrientation(PORTRAIT) call in onResume. Landscape
 * layouts are produced by onConfigurationChanged, which switches between the portrait and the land
 * sets of controls.
 */
@SuppressLint("SourceLockedOrientationActivity")
public class PlayActivity extends BaseDRActivity implements View.OnClickListener {

    private static final String TAG = "PlayActivity";
    /**
     * Its layout params are rewritten on each configuration change: it fills the height in
     * landscape and the width in portrait.
     */
    private AspectRatioLayout playerLayout;

    /**
     * Most controls come in pairs, a portrait view and a *Land twin. updateRecordUI and
     * updateControlUI show one of each pair according to orientation.
     */
    private Button recordTrigger = null;
    private ImageButton recordTriggerLand = null;
    private ImageButton backBtnLand = null;
    private ImageButton settingsBtnLand = null;
    private ImageButton drGalleryBtnLand = null;

    /**
     * Indicators for recording (blinking), audio on or off, and event recording.
     */
    private ImageView recordFlagIV = null;
    private ImageView recordAudioFlagIV = null;
    private ImageView recordEventFlagIV = null;

    private ImageView recordFlagIVLand = null;
    private ImageView recordAudioFlagIVLand = null;
    private ImageView recordEventFlagIVLand = null;
    private Button eventRecordButton = null;
    private ImageButton eventRecordButtonLand = null;

    /**
     * Holds at most one sound effect at a time. It is released before the next effect is created
     * and again in onDestroy.
     */
    private MediaPlayer musicPlayer = null;
    /**
     * Created in onCreate before any show or hide can run. showWaitingDialog and
     * doHideWaitingDialog dereference it without a null check.
     */
    private LoadingDialog waitingDialog;
    private IjkVideoView ijkVideoView;
    /**
     * Created and cleared together with livePlayer, so it is null exactly when livePlayer is null.
     */
    private LiveController liveController = null;
    private View title = null;
    private View controller = null;

    private View controllerLand = null;
    private View controllerButtonsLand = null;
    /**
     * Built by createPlayer and set to null only in destroyPlayer. When it is null, startPlayer
     * returns false and stopPlayer does nothing.
     */
    private VideoPlayer2 livePlayer = null;
    /**
     * Placeholder over the video. While it is VISIBLE the screen counts as not previewing (see
     * isPreviewing), and clicking it starts the preview.
     */
    private View preLive;
    /**
     * Built in onCreate; enters and exits fullscreen on rotation and reapplies the system UI when
     * the window regains focus.
     */
    private OrientationHelper visibilityKit;
    /**
     * Set true by every onResume and cleared just before opening the gallery, the settings or the
     * local media list. onPause therefore asks the device to resume recording only when the screen
     * is left for some other reason.
     */
    private boolean shouldStartRecording = false;
    private BroadcastReceiver socketListenerReceiver;
    private BroadcastReceiver pausedByHomeReceiver;
    /**
     * Text of the message dialog currently shown. It suppresses repeat dialogs for the same text
     * until the user confirms.
     */
    private String lastMsg;
    /**
     * Set by a long press on the video and cleared only by clicking preLive. While it is true,
     * autoPreview does nothing and onResume keeps the placeholder shown.
     */
    private boolean pausePreview = false;

    /**
     * Builds the follow-up run on the UI thread after any record command, whether it succeeded or
     * failed. The player is restarted only when the helper's reloadPlayerWhileSwitchRecord flag
     * made the caller stop it and the screen is still in preview state. Then the indicators are
     * refreshed and the waiting dialog is scheduled to close.
     */
    private Runnable afterSwitchRecordAsync() {
        return new Runnable() {
            @Override
            public void run() {
                if (DrHelper.get().reloadPlayerWhileSwitchRecord()) {
                    if (isPreviewing()) {
                        startPlayer();
                    }
                }
                updateRecordUI();
                afterCallAPI();
            }
        };
    }

    /**
     * Starts the preview after an 800 ms delay, but only when the helper enables auto preview and
     * the user has not paused it with a long press.
     */
    private void autoPreview() {
        if (!DrHelper.get().autoPreview()) {
            return;
        }
        if (pausePreview) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startPlayerWithDelay(true);
            }
        });
    }

    /**
     * Creates the player lazily. Later calls keep the existing instance, so the landscape argument
     * takes effect only on the first call; updatePlayerUI sets orientation again explicitly
     * afterwards. The anonymous controller ties its own show and hide to the land control panel.
     */
    private synchronized void createPlayer(boolean landscape) {
        if (null == livePlayer) {
            liveController = new LiveController() {
                @Override
                public void hide() {
                    super.hide();
                    // isShowing is checked after the super call, so the land panel follows the
                    // controller's real state rather than the request.
                    if (!isShowing()) {
                        hideLandPanel();
                    }
                    updateLandExtButtons();
                }

                @Override
                public void show() {
                    super.show();
                    if (isShowing()) {
                        showLandPanel();
                    }
                    updateLandExtButtons();
                }
            };
            VideoPlayer2 player = new VideoPlayer2(this);
            player.setLiveController(liveController);
            player.setMediaCodecEnabled(false);
            player.setLiveMode(true);
            player.setLiveConfig(DrHelper.get().getLiveConfig());
            player.setLandscape(landscape);
            player.setRetryCount(5);
            // When retries fail, the error listener shows a toast and resetPlayer returns the
            // screen to the placeholder state.
            player
                    .setOnInfoListener(new VideoPlayer2.OnInfoListener() {
                        @Override
                        public void onInfo(int what, int extra) {
                        }
                    })
                    .setOnRetryErrorListener(new VideoPlayer2.OnRetryErrorListener() {
                        @Override
                        public void onRetryError() {
                            showToast(StringRes.live_retry_error);
                            resetPlayer();
                        }
                    });
            livePlayer = player;
        }
    }

    /**
     * Releases the player and clears both references so that a later createPlayer would build a
     * new pair. It is called only from onDestroy.
     */
    private synchronized void destroyPlayer() {
        if (null != livePlayer) {
            livePlayer.release();
            livePlayer = null;
            liveController = null;
        }
    }

    /**
     * Disconnects when a connection exists or is still being set up, then closes the screen.
     */
    private void doExit() {
        if (DrHelper.get().isConnected() || DrHelper.get().isConnecting()) {
            DrHelper.get().disConnect();
        }
        finish();
    }

    /**
     * Touches the dialog directly, so it must run on the UI thread; other threads go through
     * hideWaitingDialog. Any exception from dismissing is printed and swallowed.
     */
    private void doHideWaitingDialog() {
        try {
            if (!this.isFinishing() && this.waitingDialog.isShowing()) {
                this.waitingDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the stream before the device is switched into its media-list mode. On success the
     * media list screen is started; a failure is only logged. The dialog is hidden in both cases.
     */
    private void doOpenDrMediaList() {
        stopPlayer();
        preCallAPI();
        DrHelper.get().doOpenDrMediaList(new DrHelper.CommandCallback() {
            @Override
            public void onFailure(String msg) {
                afterCallAPI();
                Log.d(TAG, "openDrMediaList::onFailure>msg:" + msg);
            }

            @Override
            public void onSuccess() {
                DrHelper.get().startMediaListVideo(PlayActivity.this);
                afterCallAPI();
            }
        });
    }

    /**
     * Both outcomes do the same thing: try auto preview, then ask the device to record. The dialog
     * shown here is closed by forcedToRecording's callbacks.
     */
    private void enterPlay() {
        preCallAPI();
        DrHelper.get().doEnterPlay(new DrHelper.CommandCallback() {
            @Override
            public void onFailure(String msg) {
                autoPreview();
                forcedToRecording();
            }

            @Override
            public void onSuccess() {
                autoPreview();
                forcedToRecording();
            }
        });
    }

    /**
     * Counterpart of enterPlay, called from onPause.
     */
    private void exitPlay() {
        DrHelper.get().doExitPlay();
    }

    /**
     * Requests recording regardless of the current state. Either result refreshes the indicators
     * on the main thread and closes the dialog opened by enterPlay.
     */
    private void forcedToRecording() {
        DrHelper.get().startRecord(new DrHelper.CommandCallback() {
            @Override
            public void onFailure(String msg) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateRecordUI();
                        afterCallAPI();
                    }
                });
            }

            @Override
            public void onSuccess() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateRecordUI();
                        afterCallAPI();
                    }
                });
            }
        });
    }

    /**
     * The buttons become INVISIBLE, keeping their layout space, while the back button becomes
     * GONE.
     */
    private void hideLandPanel() {
        backBtnLand.setVisibility(View.GONE);
        controllerButtonsLand.setVisibility(View.INVISIBLE);
        controllerLand.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Binds every view used later. All the clickable views listed below lead to onClick, which
     * dispatches on their ids.
     */
    private void initView() {
        playerLayout = findViewById(IdRes.player_layout);
        ijkVideoView = findViewById(IdRes.ijk_video_view);
        // A long press pauses the preview until preLive is clicked. Returning false reports the
        // event as not consumed.
        ijkVideoView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                pausePreview = true;
                resetPlayer();
                showToast(StringRes.preview_paused);
                return false;
            }
        });
        preLive = findViewById(IdRes.pre_live);
        backBtnLand = findViewById(IdRes.back_btn_land);
        settingsBtnLand = findViewById(IdRes.settings_btn_land);
        drGalleryBtnLand = findViewById(IdRes.dr_gallery_btn_land);
        recordTrigger = findViewById(IdRes.record_trigger);
        recordTriggerLand = findViewById(IdRes.record_trigger_land);
        eventRecordButton = findViewById(IdRes.event_record_button);
        eventRecordButtonLand = findViewById(IdRes.event_record_button_land);

        recordFlagIV = findViewById(IdRes.record_flag);
        recordAudioFlagIV = findViewById(IdRes.record_audio_flag);
        recordEventFlagIV = findViewById(IdRes.record_event_flag);
        recordFlagIVLand = findViewById(IdRes.record_flag_land);
        recordAudioFlagIVLand = findViewById(IdRes.record_audio_flag_land);
        recordEventFlagIVLand = findViewById(IdRes.record_event_flag_land);

        title = findViewById(IdRes.title);
        controller = findViewById(IdRes.controller);
        controllerLand = findViewById(IdRes.controller_land);
        controllerButtonsLand = findViewById(IdRes.controller_buttons_land);

        // Registered through the base class's setClickListener. onClick handles each of these ids.
        setClickListener(new View[]{
                findViewById(IdRes.record_trigger),
                findViewById(IdRes.record_trigger_land),
                findViewById(IdRes.event_record_button),
                findViewById(IdRes.event_record_button_land),
                findViewById(IdRes.back_btn_land),
                findViewById(IdRes.take_photo),
                findViewById(IdRes.take_photo_land),
                findViewById(IdRes.switch_camera),
                findViewById(IdRes.switch_camera_land),
                findViewById(IdRes.fullscreen),
                findViewById(IdRes.local_media_list),
                findViewById(IdRes.dr_gallery),
                findViewById(IdRes.dr_gallery_btn_land),
                findViewById(IdRes.pre_live)
        });
        // On single-camera devices the switch buttons are made INVISIBLE rather than GONE, so the
        // neighbouring controls keep their positions.
        boolean multiCam = DrHelper.get().isMultiCam();
        findViewById(IdRes.switch_camera).setVisibility(multiCam ? View.VISIBLE : View.INVISIBLE);
        findViewById(IdRes.switch_camera_land).setVisibility(multiCam ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * These return Boolean wrappers that may be null. updateRecordUI hides the audio indicator on
     * null and treats a null event state as false.
     */
    private Boolean isAudio() {
        return DrHelper.get().isAudioOn();
    }

    private Boolean isEventRecording() {
        return DrHelper.get().isEvent();
    }

    /**
     * Preview state is derived from the placeholder: GONE or INVISIBLE both count as previewing.
     */
    private boolean isPreviewing() {
        return !(preLive.getVisibility() == View.VISIBLE);
    }

    private boolean isRecording() {
        return DrHelper.get().isRecording();
    }

    /**
     * Clearing shouldStartRecording stops onPause from requesting recording while the gallery is
     * open. When the helper supports storage switching, the user first picks one of two options.
     * That index (0 or 1) goes to switchStorage, and only its success opens the list. Cancelling
     * the picker does nothing.
     */
    private void openDrMediaList() {
        Analytics.track(AnalyticsEvent.WIFI_TACHOGRAPH_VIDEO_LIST);
        if (!DrHelper.get().enterMediaListCheck()) {
            showToast(StringRes.cannot_enter_now);
            return;
        }
        shouldStartRecording = false;

        if (DrHelper.get().switchStorage()) {
            String[] ss = new String[]{
                    getString(StringRes.storage_option_first),
                    getString(StringRes.storage_option_second),
            };
            new AlertDialog.Builder(this)
                    .setTitle(StringRes.select_storage)
                    .setItems(ss, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface di, int which) {
                            di.dismiss();
                            preCallAPI();
                            DrHelper.get().switchStorage(which, new DrHelper.CommandCallback() {
                                @Override
                                public void onFailure(String msg) {
                                    // The helper's failure text is formatted into the localized
                                    // message.
                                    showToast(getString(StringRes.switch_storage_failed, msg));
                                    afterCallAPI();
                                }

                                @Override
                                public void onSuccess() {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            doOpenDrMediaList();
                                        }
                                    });
                                }
                            });
                        }
                    })
                    .setCancelable(true)
                    .show();
        } else {
            doOpenDrMediaList();
        }
    }

    /**
     * When live view requires recording, the call is blocked only if the placeholder is showing
     * and the device is not recording. If the placeholder is showing, it is hidden and the stream
     * started before fullscreen; livePlayer exists from onCreate onward.
     */
    private void openFullscreen() {
        if (DrHelper.get().liveViewNeedRecording()) {
            // 录像前实时视频不可见
            if (!isPreviewing() && !DrHelper.get().isRecording()) {
                showToast(StringRes.live_view_need_recording);
                return;
            }
        }

        if (!isPreviewing()) {
            preLive.setVisibility(View.GONE);
            startPlayer();
        }
        livePlayer.startFullscreen();
    }

    /**
     * Clears shouldStartRecording for the same reason as openDrMediaList.
     */
    private void openLocalMediaList() {
        shouldStartRecording = false;
        DrHelper.get().startLocalMediaList(this);
    }

    /**
     * Branches on the device's settings-fetch status. While it is ING, a polling thread waits and
     * then calls openSettings again on that thread, which then takes the DONE or ERROR branch. For
     * example, if status is ING at the click and DONE at the first 500 ms poll, the dialog is
     * hidden and openSettings reruns into DONE.
     */
    private void openSettings() {
        switch (DrHelper.get().fetchAllSettingStatus()) {
            case SETTINGS_STATUS_ING:
                startCheckingSettingsStatus(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing()) {
                            openSettings();
                        }
                    }
                });
                break;
            case SETTINGS_STATUS_DONE:
                if (!DrHelper.get().enterSettingsCheck()) {
                    showToast(StringRes.cannot_enter_now);
                    return;
                }
                shouldStartRecording = false;
                preCallAPI();
                DrHelper.get().doOpenDrSettings(new DrHelper.CommandCallback() {
                    @Override
                    public void onFailure(String msg) {
                        showToast(StringRes.open_settings_failed);
                        afterCallAPI();
                    }

                    @Override
                    public void onSuccess() {
                        DrHelper.get().startSetting(PlayActivity.this);
                        afterCallAPI();
                    }
                });
                break;
            case SETTINGS_STATUS_ERROR:
                showToast(StringRes.settings_status_error);
                break;
        }
    }

    /**
     * Safe to call repeatedly, because the null check makes the second call a no-op.
     */
    private void pausedByHomeOff() {
        if (null != pausedByHomeReceiver) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(pausedByHomeReceiver);
            pausedByHomeReceiver = null;
        }
    }

    /**
     * Registers a single local receiver for the pause-by-home action. When the helper's
     * pauseToPlayActivity flag is set, it requests recording and refreshes the indicators. No
     * waiting dialog is involved here.
     */
    private void pausedByHomeOn() {
        if (null == pausedByHomeReceiver) {
            pausedByHomeReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (DrHelper.get().pauseToPlayActivity()) {
                        DrHelper.get().startRecord(new DrHelper.CommandCallback() {
                            @Override
                            public void onFailure(String msg) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateRecordUI();
                                    }
                                });
                            }

                            @Override
                            public void onSuccess() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateRecordUI();
                                    }
                                });
                            }
                        });
                    }
                }
            };
            LocalBroadcastManager.getInstance(this).registerReceiver(
                    pausedByHomeReceiver,
                    new IntentFilter("com.quarero.lib.dr.res.utils.ACTION_PAUSE_BY_HOME")
            );
        }
    }

    /**
     * Stops and releases any previous effect so that sounds never overlap. If MediaPlayer.create
     * returns null, nothing plays and the field stays null.
     */
    private void playMusic(int resId) {
        if (musicPlayer != null) {
            musicPlayer.stop();
            musicPlayer.release();
            musicPlayer = null;
        }
        musicPlayer = MediaPlayer.create(this, resId);
        if (musicPlayer != null) {
            musicPlayer.start();
        }
    }

    /**
     * Makes sure the device is recording before disconnecting. The screen exits whether or not
     * startRecord succeeds; if the device is already recording, it exits at once.
     */
    private void prePareExit() {
        if (!DrHelper.get().isRecording()) {
            showWaitingDialog();
            DrHelper.get().startRecord(new DrHelper.CommandCallback() {
                @Override
                public void onFailure(String msg) {
                    hideWaitingDialog();
                    doExit();
                }

                @Override
                public void onSuccess() {
                    hideWaitingDialog();
                    doExit();
                }
            });
        } else {
            doExit();
        }
    }

    /**
     * Does nothing while the placeholder is shown. Otherwise it restarts the stream; startPlayer
     * already shows the placeholder on failure, and the extra stop clears the playing flag.
     */
    private void reloadPlayer() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isPreviewing()) {
                    return;
                }
                stopPlayer();
                if (startPlayer()) {
                    preLive.setVisibility(View.GONE);
                } else {
                    stopPlayer();
                }
            }
        });
    }

    /**
     * After this, isPreviewing returns false until something hides preLive again.
     */
    private void resetPlayer() {
        stopPlayer();
        if (null != livePlayer) {
            livePlayer.reset();
        }
        preLive.setVisibility(View.VISIBLE);
    }

    /**
     * The background is ARGB black with alpha 0x8d (141 of 255, about 55 %) behind the land
     * buttons.
     */
    private void showLandPanel() {
        backBtnLand.setVisibility(View.VISIBLE);
        controllerButtonsLand.setVisibility(View.VISIBLE);
        controllerLand.setBackgroundColor(0x8d000000);
    }

    /**
     * Null messages are ignored. Text equal to the dialog already shown is also ignored until the
     * user confirms, which clears lastMsg. For example, two broadcasts of "X" give one dialog, and
     * "X" after confirmation shows again.
     */
    private void showMsgDialog(String msg) {
        if (null == msg) {
            return;
        }
        if (msg.equals(this.lastMsg)) {
            return;
        }
        this.lastMsg = msg;

        new MessageDialog.MessageDialogBuilder(this)
                .setTitle(StringRes.message_dialog_title)
                .setMessage(msg)
                .setPositiveButton(StringRes.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        lastMsg = null;
                    }
                })
                .show();
    }

    /**
     * Must run on the UI thread. The dialog is shown while not focusable, and with the activity's
     * system UI visibility copied onto it, so that it does not disturb the immersive state.
     * Focusability is restored after show. Exceptions are printed and swallowed.
     */
    private void showWaitingDialog() {
        if (!this.isFinishing()) {
            if (!this.waitingDialog.isShowing()) {
                try {
                    waitingDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    waitingDialog.getWindow().getDecorView()
                            .setSystemUiVisibility(
                                    this.getWindow().getDecorView().getSystemUiVisibility()
                            );
                    waitingDialog.show();
                    waitingDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Unregisters and clears the receiver; a repeat call does nothing.
     */
    private void socketStatusOff() {
        if (null != socketListenerReceiver) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(socketListenerReceiver);
            socketListenerReceiver = null;
        }
    }

    /**
     * Messages posted by the helper arrive here on the main thread through LocalBroadcastManager.
     * A notify_msg opens a dialog (null is ignored by showMsgDialog), and notify_refresh redraws
     * the recording indicators.
     */
    private void socketStatusOn() {
        if (null != socketListenerReceiver) {
            return;
        }
        socketListenerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean refresh = intent.getBooleanExtra("notify_refresh", false);
                String msg = intent.getStringExtra("notify_msg");
                showMsgDialog(msg);
                if (refresh) {
                    updateRecordUI();
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(
                socketListenerReceiver,
                new IntentFilter("DrHelper.ACTION_DR_NOTIFY")
        );
    }

    /**
     * Polls every 500 ms on a new thread until the status leaves ING. If the activity starts
     * finishing first, the loop ends without hiding the dialog or running finish. An interrupt is
     * printed and polling continues.
     */
    private void startCheckingSettingsStatus(final Runnable finish) {
        showWaitingDialog();
        new Thread() {
            @Override
            public void run() {
                while (!isFinishing()) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    switch (DrHelper.get().fetchAllSettingStatus()) {
                        case SETTINGS_STATUS_ING:
                            break;
                        case SETTINGS_STATUS_ERROR:
                        case SETTINGS_STATUS_DONE:
                            hideWaitingDialog();
                            finish.run();
                            return;
                    }
                }
            }
        }.start();
    }

    /**
     * Mirrors switchRecord for an event recording. The start sound plays before the command, and
     * both outcomes run afterSwitchRecordAsync; failure also shows a toast.
     */
    private void startEventRecord() {
        if (DrHelper.get().reloadPlayerWhileSwitchRecord()) {
            stopPlayer();
        }
        preCallAPI();
        playMusic(SoundEffects.record_start);
        DrHelper.get().startEventRecord(new DrHelper.CommandCallback() {
            @Override
            public void onFailure(String msg) {
                runOnUiThread(afterSwitchRecordAsync());
                showToast(StringRes.event_record_failed);
            }

            @Override
            public void onSuccess() {
                runOnUiThread(afterSwitchRecordAsync());
            }
        });
    }

    /**
     * Returns true only when the URL is non-empty, the player exists and checkAvailable passes;
     * the helper is then marked as playing. Every false path shows the placeholder, so
     * isPreviewing turns false. Each attempt is tracked in analytics.
     */
    private synchronized boolean startPlayer() {
        Analytics.track(AnalyticsEvent.WIFI_TACHOGRAPH_PREVIEW);
        String liveUrl = DrHelper.get().getLiveStreamURL();
        if (TextUtils.isEmpty(liveUrl)) {
            ToastUtils.showShort(StringRes.live_url_empty);
            preLive.setVisibility(View.VISIBLE);
            return false;
        }
        if (livePlayer != null) {
            if (!livePlayer.checkAvailable()) {
                showToast(StringRes.player_not_ready);
                preLive.setVisibility(View.VISIBLE);
                return false;
            }
            livePlayer.play(liveUrl);
            DrHelper.get().setPlaying(true);
            return true;
        }
        preLive.setVisibility(View.VISIBLE);
        return false;
    }

    private synchronized void startPlayerWithDelay(final boolean delay) {
        // When live view requires recording and the device is not recording, the method returns
        // with the placeholder left unchanged.
        if (DrHelper.get().liveViewNeedRecording()) {
            // 录像前实时视频不可见
            if (!DrHelper.get().isRecording()) {
                showToast(StringRes.live_view_need_recording);
                return;
            }
        }
        // The placeholder is hidden at once, so isPreviewing is already true while the start is
        // pending.
        preLive.setVisibility(View.GONE);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The Handler is created inside the UI-thread runnable, so it binds to the main
                // looper. startPlayer runs 800 ms later, or on the next loop pass when delay is
                // false.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startPlayer();
                    }
                }, delay ? 800 : 0);
            }
        });
    }

    /**
     * Also clears the helper's playing flag that startPlayer set.
     */
    private synchronized void stopPlayer() {
        if (livePlayer == null) {
            return;
        }
        livePlayer.stop();
        DrHelper.get().setPlaying(false);
    }

    /**
     * Needs an active preview. After either outcome the stream is reloaded if the helper's
     * reloadPlayerAfterSwitchCamera flag is set, since the stream may now come from the other
     * camera.
     */
    private void switchCamera() {
        if (DrHelper.get().liveViewNeedRecording()) {
            // 录像前实时视频不可见
            if (!DrHelper.get().isRecording()) {
                showToast(StringRes.live_view_need_recording);
                return;
            }
        }
        if (!isPreviewing()) {
            showToast(StringRes.switch_camera_need_preview);
            return;
        }
        preCallAPI();
        DrHelper.get().switchCamera(new DrHelper.CommandCallback() {
            @Override
            public void onFailure(String msg) {
                showToast(StringRes.switch_camera_failed);
                afterCallAPI();

                if (DrHelper.get().reloadPlayerAfterSwitchCamera()) {
                    reloadPlayer();
                }
            }

            @Override
            public void onSuccess() {
                showToast(StringRes.switch_camera_success);
                afterCallAPI();

                if (DrHelper.get().reloadPlayerAfterSwitchCamera()) {
                    reloadPlayer();
                }
            }
        });
    }

    /**
     * The state is read before the command to pick the analytics event, the sound and the command.
     * For example, while recording it tracks STOP, plays record_stop and calls stopRecord. The
     * callback is built first so that both branches share it.
     */
    private void switchRecord() {
        Analytics.track(isRecording() ?
                AnalyticsEvent.T_E_WIFI_TACHOGRAPH_STOP_RECORDING :
                AnalyticsEvent.T_E_WIFI_TACHOGRAPH_START_RECORDING
        );
        DrHelper.CommandCallback callback = new DrHelper.CommandCallback() {
            @Override
            public void onFailure(String msg) {
                runOnUiThread(afterSwitchRecordAsync());
                Log.d(TAG, "switchRecord::onFailure" + msg);
                ToastUtils.showShort(StringRes.switch_record_failed);
            }

            @Override
            public void onSuccess() {
                runOnUiThread(afterSwitchRecordAsync());
            }
        };
        if (DrHelper.get().reloadPlayerWhileSwitchRecord()) {
            stopPlayer();
        }
        preCallAPI();
        playMusic(isRecording() ? SoundEffects.record_stop : SoundEffects.record_start);

        if (isRecording()) {
            DrHelper.get().stopRecord(callback);
        } else {
            DrHelper.get().startRecord(callback);
        }
    }

    /**
     * The before and after callbacks bracket the capture: the stream is stopped first and
     * restarted afterwards only if the screen is still in preview state. A non-empty failure text
     * from the helper is shown instead of the default message.
     */
    private void takePhoto() {
        preCallAPI();
        playMusic(SoundEffects.take_photo);
        DrHelper.get().takePhoto(new DrHelper.CommandCallback() {
            @Override
            public void after() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isPreviewing()) {
                            startPlayer();
                        }
                    }
                });
            }

            @Override
            public void before() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stopPlayer();
                    }
                });
            }

            @Override
            public void onFailure(String msg) {
                Log.d(TAG, "takePhoto::onFailure>msg:" + msg);
                afterCallAPI();
                showToast(TextUtils.isEmpty(msg) ? getString(StringRes.take_photo_failed) : msg);
            }

            @Override
            public void onSuccess() {
                showToast(StringRes.take_photo_success);
                afterCallAPI();
            }
        });
    }

    /**
     * Asks for confirmation only when connected. Otherwise the screen finishes directly, with no
     * disconnect or recording request.
     */
    private void tryExit() {
        if (DrHelper.get().isConnected()) {
            new MessageDialog.MessageDialogBuilder(this)
                    .setTitle(StringRes.exit_confirm)
                    .setNegativeButton(StringRes.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface di, int i) {
                            di.dismiss();
                        }
                    })
                    .setPositiveButton(StringRes.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface di, int i) {
                            di.dismiss();
                            prePareExit();
                        }
                    })
                    .create()
                    .show();
        } else {
            finish();
        }
    }

    /**
     * In landscape the portrait title and controller are hidden and the land panel is shown. The
     * land settings and gallery buttons also need OrientationHelper to report landscape.
     * Long-press pausing is allowed only in portrait.
     */
    private void updateControlUI(boolean landscape) {
        title.setVisibility(landscape ? View.GONE : View.VISIBLE);
        backBtnLand.setVisibility(landscape ? View.VISIBLE : View.GONE);
        controller.setVisibility(landscape ? View.GONE : View.VISIBLE);
        if (landscape) {
            showLandPanel();
        } else {
            hideLandPanel();
        }

        if (landscape && OrientationHelper.isLandscape()) {
            settingsBtnLand.setVisibility(View.VISIBLE);
            drGalleryBtnLand.setVisibility(View.VISIBLE);
        } else {
            settingsBtnLand.setVisibility(View.GONE);
            drGalleryBtnLand.setVisibility(View.GONE);
        }
        if (landscape) {
            ijkVideoView.setLongClickable(false);
        } else {
            ijkVideoView.setLongClickable(true);
        }
    }

    /**
     * Makes the land settings and gallery buttons follow the visibility of the land panel; outside
     * landscape they are always hidden.
     */
    private void updateLandExtButtons() {
        boolean landscape = OrientationHelper.isLandscape();
        if (landscape) {
            boolean visible = controllerButtonsLand.getVisibility() == View.VISIBLE;
            settingsBtnLand.setVisibility(visible ? View.VISIBLE : View.GONE);
            drGalleryBtnLand.setVisibility(visible ? View.VISIBLE : View.GONE);
        } else {
            settingsBtnLand.setVisibility(View.GONE);
            drGalleryBtnLand.setVisibility(View.GONE);
        }
    }

    /**
     * createPlayer runs first so that livePlayer and liveController exist before they are
     * configured. Portrait uses inline mode.
     */
    private void updatePlayerUI(boolean landscape) {
        createPlayer(landscape);
        livePlayer.setInlineMode(!landscape);
        livePlayer.setLandscape(landscape);
        liveController.setLandOrientation(landscape);
        updateControlUI(landscape);
    }

    /**
     * Orientation comes from the current resources configuration, not OrientationHelper. Each
     * indicator appears only on the view for that orientation. The hidden portrait views use GONE
     * while the hidden land views use INVISIBLE.
     */
    private synchronized void updateRecordUI() {
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (isRecording()) {
            // The alpha runs from 0.1 to 1.0 over 1000 ms and reverses forever, so each
            // dim-bright-dim blink takes 2 s.
            AlphaAnimation ra = new AlphaAnimation(0.1f, 1.0f);
            ra.setDuration(1000);
            ra.setRepeatCount(Animation.INFINITE);
            ra.setRepeatMode(Animation.REVERSE);
            if (landscape) {
                recordFlagIV.clearAnimation();
                recordFlagIV.setVisibility(View.INVISIBLE);
                recordFlagIVLand.setVisibility(View.VISIBLE);
                recordFlagIVLand.setAnimation(ra);
            } else {
                recordFlagIVLand.clearAnimation();
                recordFlagIVLand.setVisibility(View.INVISIBLE);
                recordFlagIV.setVisibility(View.VISIBLE);
                recordFlagIV.setAnimation(ra);
            }
            ra.start();
        } else {
            recordFlagIV.clearAnimation();
            recordFlagIVLand.clearAnimation();
            recordFlagIV.setVisibility(View.INVISIBLE);
            recordFlagIVLand.setVisibility(View.INVISIBLE);
        }

        Boolean audio = isAudio();
        if (audio == null) {
            recordAudioFlagIV.setVisibility(View.GONE);
            recordAudioFlagIVLand.setVisibility(View.INVISIBLE);
        } else if (landscape) {
            recordAudioFlagIV.setVisibility(View.GONE);
            recordAudioFlagIVLand.setVisibility(View.VISIBLE);
            recordAudioFlagIVLand.setImageResource(audio ?
                    DrawableRes.record_audio_on :
                    DrawableRes.record_audio_off
            );
        } else {
            recordAudioFlagIVLand.setVisibility(View.INVISIBLE);
            recordAudioFlagIV.setVisibility(View.VISIBLE);
            recordAudioFlagIV.setImageResource(audio ?
                    DrawableRes.record_audio_on :
                    DrawableRes.record_audio_off
            );
        }

        Boolean isEvent = isEventRecording();
        if (isEvent != null && isEvent) {
            if (landscape) {
                recordEventFlagIV.setVisibility(View.GONE);
                recordEventFlagIVLand.setVisibility(View.VISIBLE);
            } else {
                recordEventFlagIVLand.setVisibility(View.INVISIBLE);
                recordEventFlagIV.setVisibility(View.VISIBLE);
            }
        } else {
            recordEventFlagIV.setVisibility(View.GONE);
            recordEventFlagIVLand.setVisibility(View.INVISIBLE);
        }
        if (DrHelper.get().showEventRecordButton()) {
            eventRecordButton.setVisibility(View.VISIBLE);
            eventRecordButtonLand.setVisibility(View.VISIBLE);
        } else {
            eventRecordButton.setVisibility(View.GONE);
            eventRecordButtonLand.setVisibility(View.GONE);
        }
        // The recording state is read again here, so the button shows the state after the command
        // that triggered this refresh.
        int recordDeawableRes = isRecording() ? DrawableRes.record_stop : DrawableRes.record_start;
        recordTrigger.setCompoundDrawablesWithIntrinsicBounds(0, recordDeawableRes, 0, 0);
        recordTrigger.setText(getString(isRecording() ? StringRes.stop_recording : StringRes.start_recording));

        int landDrawRes = isRecording() ? DrawableRes.record_stop_land : DrawableRes.record_start_land;
        recordTriggerLand.setImageResource(landDrawRes);
    }

    /**
     * Hides the dialog 500 ms after the command completes, so even a fast command keeps it visible
     * briefly. The Handler is built on the main thread inside runOnUiThread.
     */
    public void afterCallAPI() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hideWaitingDialog();
                    }
                }, 500);
            }
        });
    }

    /**
     * Delegates to onBackPressed so that it follows the same player-back and exit-confirmation
     * path.
     */
    public void clickBack(View view) {
        onBackPressed();
    }

    /**
     * Analytics are tracked only after the entry check passes. openSettings repeats the check once
     * the settings status is DONE.
     */
    public void clickSettings(View view) {
        if (!DrHelper.get().enterSettingsCheck()) {
            showToast(StringRes.cannot_enter_now);
            return;
        }
        Analytics.track(AnalyticsEvent.WIFI_TACHOGRAPH_SET);
        openSettings();
    }

    /**
     * May be called from any thread; the dismissal is posted to the UI thread.
     */
    public void hideWaitingDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                doHideWaitingDialog();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // In portrait the player gets the first chance to consume back; only if it declines does
        // the exit flow start.
        if (OrientationHelper.isPortrait() && livePlayer != null && livePlayer.handleBack()) {
            return;
        }
        tryExit();
    }

    @Override
    public void onClick(View v) {
        // Rapid repeat taps are dropped before any dispatch.
        if (DateTimeUtils.isDoubleClick()) {
            return;
        }
        int id = v.getId();
        if (id == IdRes.back_btn_land) {
            onBackPressed();
        } else if (id == IdRes.take_photo ||
                id == IdRes.take_photo_land
        ) {
            takePhoto();
        } else if (id == IdRes.record_trigger ||
                id == IdRes.record_trigger_land) {
            switchRecord();
        } else if (id == IdRes.event_record_button ||
                id == IdRes.event_record_button_land
        ) {
            startEventRecord();
        } else if (id == IdRes.switch_camera ||
                id == IdRes.switch_camera_land
        ) {
            switchCamera();
        } else if (id == IdRes.fullscreen) {
            openFullscreen();
        } else if (id == IdRes.dr_gallery ||
                id == IdRes.dr_gallery_btn_land
        ) {
            openDrMediaList();
        } else if (id == IdRes.local_media_list) {
            openLocalMediaList();
        } else if (id == IdRes.pre_live) {
            // Starts at once, with no delay, and clears the long-press pause so that autoPreview
            // works again.
            startPlayerWithDelay(false);
            pausePreview = false;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Fullscreen follows orientation. In landscape the player layout fills the height and
        // wraps its width; in portrait it fills the width. The control and indicator sets are then
        // redrawn for the new orientation.
        boolean landscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (landscape) {
            visibilityKit.enterFullscreen();
        } else {
            visibilityKit.exitFullscreen();
        }

        if (playerLayout != null) {
            ViewGroup.LayoutParams params = playerLayout.getLayoutParams();
            if (landscape) {
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            } else {
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            playerLayout.setLayoutParams(params);
        }

        updatePlayerUI(landscape);
        updateRecordUI();
    }

    /**
     * Order matters here: the dialog exists before any command can show it, and initView binds the
     * views that updatePlayerUI and updateControlUI use. The broadcast receivers are registered
     * last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activity_play);
        this.waitingDialog = new LoadingDialog(this, this.getString(StringRes.waiting));
        initView();
        // immersive system UI flags and light status bar flag
        this.visibilityKit = OrientationHelper.newInstance(
                this,
                4871,
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        );
        updatePlayerUI(OrientationHelper.isLandscape());
        socketStatusOn();
        pausedByHomeOn();
    }

    /**
     * Unregisters both receivers and releases the player and any sound effect.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        pausedByHomeOff();
        socketStatusOff();
        destroyPlayer();
        if (musicPlayer != null) {
            musicPlayer.release();
            musicPlayer = null;
        }
    }

    /**
     * The stream is stopped first. Recording is requested asynchronously only if the screen is not
     * being left for the gallery, settings or local list, and then play mode is exited.
     */
    @Override
    public void onPause() {
        super.onPause();
        stopPlayer();
        if (shouldStartRecording) {
            DrHelper.get().startRecordAsync();
        }
        exitPlay();
    }

    /**
     * shouldStartRecording is reset on every return. The placeholder is set before enterPlay so
     * that auto preview and isPreviewing see the right state, and the screen is forced to
     * portrait.
     */
    @Override
    public void onResume() {
        super.onResume();
        this.shouldStartRecording = true;
        if (DrHelper.get().autoPreview() && !pausePreview) {
            preLive.setVisibility(View.GONE);
        } else {
            preLive.setVisibility(View.VISIBLE);
        }
        enterPlay();
        updateRecordUI();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Reapplies the orientation-specific system UI whenever the window regains focus.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            visibilityKit.applyOrientationUi();
        }
    }

    /**
     * May be called from any thread; it posts the dialog show to the UI thread and is paired with
     * afterCallAPI.
     */
    public void preCallAPI() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showWaitingDialog();
            }
        });
    }

    /**
     * Thin wrappers over ToastUtils for resource ids and literal text.
     */
    public void showToast(int resId) {
        ToastUtils.showShort(resId);
    }

    public void showToast(String text) {
        ToastUtils.showShort(text);
    }
}
