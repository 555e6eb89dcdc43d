/*
 * Shows the camera's settings and lets the user change them one at a time. onClick routes a row
 * tap to a handler, which opens a dialog from the base class and then sends the chosen value
 * through SettingProxy with a SettingsCallBack. Each request is opened with preCallAPI, and the
 * callback closes it with afterCallAPI on the UI thread. The callback then runs a per-call hook,
 * which for option settings writes the chosen id into the shared DeviceKit.settings.cameraMenu.
 * Finally onRefresh redraws every label from that shared state, so a successful change shows up at
 * once.
 */
package com.quarero.app.mstar.eyes.setting.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.quarero.app.common.devices.mstar.device.ApiCallback;
import com.quarero.app.common.devices.mstar.device.DeviceApi;
import com.quarero.app.common.devices.mstar.device.beans.AllSettingsResponse;
import com.quarero.app.common.devices.mstar.device.beans.DeviceResponse;
import com.quarero.app.common.helper.SettingsBaseActivity;
import com.quarero.app.mstar.device.DeviceKit;
import com.quarero.app.mstar.eyes.setting.proxy.SettingProxy;
import com.quarero.app.mstar.eyes.setting.proxy.SettingProxyListener;

import res.IdRes;
import res.LayoutRes;
import res.StringRes;

import dialog.MessageDialog;

import java.util.List;

import app.media.DateTimeUtils;

public class SettingsActivity extends SettingsBaseActivity implements View.OnClickListener, SettingProxyListener {

    private static final String TAG = "SettingsActivity.java";

    /**
     * Value labels, filled only by onRefresh; the option handlers also read their current text to
     * preselect the dialog entry.
     */
    private TextView tvWifiSSID;
    private TextView tvVideo;
    private TextView tvPhoto;
    private TextView tvRecordLoop;
    private TextView tvSoundIndicator;
    private TextView tvPowerSaving;
    private TextView tvWhiteBalance;
    private TextView tvFlicker;
    private TextView tvMotionDetect;
    private TextView tvTvMode;
    private TextView tvGsensor;
    private TextView tvVersion;

    /**
     * Created in onCreate; every handler sends its request through it except handleSyncTime, which
     * calls DeviceApi directly.
     */
    protected SettingProxy mSettingProxy;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout, the view references and the proxy are all set up before super.onCreate, so
        // they already exist while the base class's onCreate runs.
        setContentView(LayoutRes.activity_settings);
        initViews();
        mSettingProxy = new SettingProxy();

        super.onCreate(savedInstanceState);

    }

    /**
     * Returns true only for non-empty text made solely of ASCII letters, digits and underscores.
     * For example, "Cam_01" passes, while "Cam-01", an empty string and null return false, since
     * TextUtils.isEmpty also covers null.
     */
    private boolean checkInfoText(String text){
        if(!TextUtils.isEmpty(text)){
            return text.matches("[a-zA-Z0-9_]*");
        }
        return false;
    }

    /**
     * Opens an input dialog prefilled with the SSID currently shown. On confirm the new name is
     * sent, and only a successful change leads to the reconnect prompt. A failure goes through the
     * normal SettingsCallBack path, so it ends the request, refreshes and shows the failure toast.
     */
    private void handleWifiSSID() {
        showWifiInputDialog(getString(StringRes.string_wifiname), tvWifiSSID.getText().toString(), getString(StringRes.string_wifi_ssid_length), new WifiInputListener() {
            @Override
            public void onConfirm(DialogInterface dialog, String text) {
                dialog.dismiss();
                preCallAPI();
                mSettingProxy.setWifiSSID(text, new SettingsCallBack() {
                    @Override
                    public void onSuccess() {
                        showReconnectWifi();
                    }
                });
            }

            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Single-button prompt shown after the Wi-Fi name or password changes. Confirming sends a
     * reconnect request with a bare ApiCallback instead of a SettingsCallBack, so there is no
     * toast and no refresh. On either outcome the kit disconnects and the request begun by
     * preCallAPI is closed with afterCallAPI, called directly from the callback rather than posted
     * to the UI thread.
     */
    private void showReconnectWifi() {
        MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(SettingsActivity.this);
        builder.setTitle(StringRes.string_reconnect).setPositiveButton(StringRes.string_confirm, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                preCallAPI();
                mSettingProxy.reconnectWifi(new ApiCallback<DeviceResponse>() {
                    @Override
                    public void onFailure(int errorCode, String msg) {
                        DeviceKit.disConnect();
                        SettingsActivity.this.afterCallAPI();
                    }

                    @Override
                    public void onSuccess(DeviceResponse data) {
                        DeviceKit.disConnect();
                        SettingsActivity.this.afterCallAPI();
                    }
                });

            }
        }).show();
    }

    /**
     * Same flow as handleWifiSSID, but the dialog starts empty instead of showing the current
     * value.
     */
    private void handleWifiPassword() {
        showPwdInputDialog(getString(StringRes.string_wifi_password), getString(StringRes.string_password_range), new WifiInputListener() {
            @Override
            public void onConfirm(DialogInterface dialog, String text) {
                dialog.dismiss();
                preCallAPI();
                mSettingProxy.setWifiPwd(text, new SettingsCallBack() {
                    @Override
                    public void onSuccess() {
                        showReconnectWifi();
                    }
                });
            }

            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Template for all option settings. The labels for the key come from getTexts, and an empty
     * list means no dialog opens. The current label's index preselects the dialog, and indexOf
     * yields -1 when that label is not in the list.
     */
    private void handleVideoResolution() {
        List<String> texts = getTexts("video_resolution");
        if (texts.size() == 0) {
            return;
        }
        int position = texts.indexOf(tvVideo.getText().toString());
        showRadioGroupDialog(getString(StringRes.string_video_resolution), texts, position, new RadioGroupListener() {
            @Override
            public void onConfirm(DialogInterface dialog, int which) {
                // Ids are looked up when the user confirms, and which indexes them directly. So
                // the ids list and the labels shown must line up position by position: the label
                // at index 2 sends the id at index 2. A null list skips the request and only
                // closes the dialog.
                final List<String> ids = getIds("video_resolution");
                if (ids != null) {
                    preCallAPI();
                    mSettingProxy.setVideoRes(ids.get(which), new SettingsCallBack() {
                        @Override
                        public void onSuccess() {
                            // This hook runs inside successRunnable before onRefresh, so the
                            // cached value is already updated when the label is redrawn. On
                            // failure the cache is left unchanged, and the refresh shows the old
                            // value again.
                            DeviceKit.settings.cameraMenu.videoRes = ids.get(which);
                        }
                    });
                }

                dialog.dismiss();
            }
        });
    }

    /**
     * Same flow as handleVideoResolution for the key "photo_resolution"; success stores the id in
     * cameraMenu.imageRes, the field onRefresh shows in tvPhoto.
     */
    private void handlePhotoResolution() {
        List<String> texts = getTexts("photo_resolution");
        if (texts.size() == 0) {
            return;
        }

        int position = texts.indexOf(tvPhoto.getText().toString());

        showRadioGroupDialog(getString(StringRes.string_picture_resolution), texts, position, new RadioGroupListener() {
            @Override
            public void onConfirm(DialogInterface dialog, int which) {
                final List<String> ids = getIds("photo_resolution");
                if (ids != null) {
                    preCallAPI();
                    mSettingProxy.setPhotoRes(ids.get(which), new SettingsCallBack() {
                        @Override
                        public void onSuccess() {
                            DeviceKit.settings.cameraMenu.imageRes = ids.get(which);
                        }
                    });
                }

                dialog.dismiss();
            }
        });
    }

    /**
     * Same flow for the key "looping_video"; success stores the id in cameraMenu.loopingVideo,
     * which backs tvRecordLoop.
     */
    private void handleRecordLoop() {
        final List<String> texts = getTexts("looping_video");
        if (texts.size() == 0) {
            return;
        }
        int position = texts.indexOf(tvRecordLoop.getText().toString());
        showRadioGroupDialog(getString(StringRes.string_loop_video), texts, position, new RadioGroupListener() {
            @Override
            public void onConfirm(DialogInterface dialog, int which) {
                final List<String> ids = getIds("looping_video");
                if (ids != null) {
                    preCallAPI();
                    mSettingProxy.setLoopingVideo(ids.get(which), new SettingsCallBack() {
                        @Override
                        public void onSuccess() {
                            DeviceKit.settings.cameraMenu.loopingVideo = ids.get(which);
                        }
                    });
                }

                dialog.dismiss();
            }
        });
    }

    /**
     * Same flow for the key "sound_indicator", cached in cameraMenu.soundIndicator.
     */
    private void handleSoundIndicator() {
        final List<String> texts = getTexts("sound_indicator");
        if (texts.size() == 0) {
            return;
        }
        int position = texts.indexOf(tvSoundIndicator.getText().toString());
        showRadioGroupDialog(getString(StringRes.string_sound_led), texts, position, new RadioGroupListener() {
            @Override
            public void onConfirm(DialogInterface dialog, int which) {
                final List<String> ids = getIds("sound_indicator");
                if (ids != null) {
                    preCallAPI();
                    mSettingProxy.setSoundIndicator(ids.get(which), new SettingsCallBack() {
                        @Override
                        public void onSuccess() {
                            DeviceKit.settings.cameraMenu.soundIndicator = ids.get(which);
                        }
                    });
                }

                dialog.dismiss();
            }
        });
    }

    /**
     * Same flow for the key "power_saving", cached in cameraMenu.powerSaving.
     */
    private void handlePowerSaving() {
        final List<String> texts = getTexts("power_saving");
        if (texts.size() == 0) {
            return;
        }
        int position = texts.indexOf(tvPowerSaving.getText().toString());
        showRadioGroupDialog(getString(StringRes.string_standby_power), texts, position, new RadioGroupListener() {
            @Override
            public void onConfirm(DialogInterface dialog, int which) {
                final List<String> ids = getIds("power_saving");
                if (ids != null) {
                    preCallAPI();
                    mSettingProxy.setPowerSaving(ids.get(which), new SettingsCallBack() {
                        @Override
                        public void onSuccess() {
                            DeviceKit.settings.cameraMenu.powerSaving = ids.get(which);
                        }
                    });
                }

                dialog.dismiss();
            }
        });
    }


    /**
     * Same flow for the key "white_balance"; the cache field it writes is named awb, and onRefresh
     * reads that same field for tvWhiteBalance.
     */
    private void handleWhiteBalance() {
        final List<String> texts = getTexts("white_balance");
        if (texts.size() == 0) {
            return;
        }
        int position = texts.indexOf(tvWhiteBalance.getText().toString());
        showRadioGroupDialog(getString(StringRes.string_white_balance), texts, position, new RadioGroupListener() {
            @Override
            public void onConfirm(DialogInterface dialog, int which) {
                final List<String> ids = getIds("white_balance");
                if (ids != null) {
                    preCallAPI();
                    mSettingProxy.setWhiteBalance(ids.get(which), new SettingsCallBack() {
                        @Override
                        public void onSuccess() {
                            DeviceKit.settings.cameraMenu.awb = ids.get(which);
                        }
                    });
                }

                dialog.dismiss();
            }
        });
    }

    /**
     * Same flow for the key "flicker_frequency", cached in cameraMenu.flicker.
     */
    private void handleFlicker() {
        final List<String> texts = getTexts("flicker_frequency");
        if (texts.size() == 0) {
            return;
        }
        int position = texts.indexOf(tvFlicker.getText().toString());
        showRadioGroupDialog(getString(StringRes.string_flicker), texts, position, new RadioGroupListener() {
            @Override
            public void onConfirm(DialogInterface dialog, int which) {
                final List<String> ids = getIds("flicker_frequency");
                if (ids != null) {
                    preCallAPI();
                    mSettingProxy.setFlickerFrequency(ids.get(which), new SettingsCallBack() {
                        @Override
                        public void onSuccess() {
                            DeviceKit.settings.cameraMenu.flicker = ids.get(which);
                        }
                    });
                }

                dialog.dismiss();
            }
        });
    }

    /**
     * Same flow for the key "motion_detect"; the cache field is mtd, read back by onRefresh for
     * tvMotionDetect.
     */
    private void handleMotionDetect() {
        final List<String> texts = getTexts("motion_detect");
        if (texts.size() == 0) {
            return;
        }
        int position = texts.indexOf(tvMotionDetect.getText().toString());
        showRadioGroupDialog(getString(StringRes.string_move_detect), texts, position, new RadioGroupListener() {
            @Override
            public void onConfirm(DialogInterface dialog, int which) {
                final List<String> ids = getIds("motion_detect");
                if (ids != null) {
                    preCallAPI();
                    mSettingProxy.setMotionDetect(ids.get(which), new SettingsCallBack() {
                        @Override
                        public void onSuccess() {
                            DeviceKit.settings.cameraMenu.mtd = ids.get(which);
                        }
                    });
                }

                dialog.dismiss();
            }
        });
    }

    /**
     * Same flow for the key "tv", cached in cameraMenu.tvMode.
     */
    private void handleTvMode() {
        final List<String> texts = getTexts("tv");
        if (texts.size() == 0) {
            return;
        }
        int position = texts.indexOf(tvTvMode.getText().toString());
        showRadioGroupDialog(getString(StringRes.string_tv_mode), texts, position, new RadioGroupListener() {
            @Override
            public void onConfirm(DialogInterface dialog, int which) {
                final List<String> ids = getIds("tv");
                if (ids != null) {
                    preCallAPI();
                    mSettingProxy.setTVSystem(ids.get(which), new SettingsCallBack() {
                        @Override
                        public void onSuccess() {
                            DeviceKit.settings.cameraMenu.tvMode = ids.get(which);
                        }
                    });
                }

                dialog.dismiss();
            }
        });
    }

    /**
     * Same flow for the key "gsensor", cached in cameraMenu.gsensor.
     */
    private void handleGsensor() {
        final List<String> texts = getTexts("gsensor");
        if (texts.size() == 0) {
            return;
        }

        int position = texts.indexOf(tvGsensor.getText().toString());
        showRadioGroupDialog(getString(StringRes.string_gsensor), texts, position, new RadioGroupListener() {
            @Override
            public void onConfirm(DialogInterface dialog, int which) {
                final List<String> ids = getIds("gsensor");
                if (ids != null) {
                    preCallAPI();
                    mSettingProxy.setGSensor(ids.get(which), new SettingsCallBack() {
                        @Override
                        public void onSuccess() {
                            DeviceKit.settings.cameraMenu.gsensor = ids.get(which);
                        }
                    });
                }

                dialog.dismiss();
            }
        });
    }

    /**
     * Asks for confirmation first; the cancel button has no listener. OK sends the format request
     * with a null value and a plain SettingsCallBack, which toasts and refreshes but changes no
     * cached field.
     */
    private void handleFormat() {
        MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(SettingsActivity.this);
        builder.setTitle(StringRes.string_format).setMessage(StringRes.string_format_tip).setNegativeButton(StringRes.string_cancel, null).setPositiveButton(StringRes.string_ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                preCallAPI();
                mSettingProxy.setFormat(null, new SettingsCallBack());
            }
        }).show();
    }

    /**
     * Unlike the other dialogs, the click does not dismiss the dialog. It stays open while the
     * reset runs, and toasts are turned off with SettingsCallBack(false).
     */
    private void handleFactoryReset() {
        MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(SettingsActivity.this);
        builder.setTitle(StringRes.string_reset).setNegativeButton(StringRes.string_cancel, null).setPositiveButton(StringRes.string_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                preCallAPI();
                mSettingProxy.setFactoryReset(null, new SettingsCallBack(false) {
                    @Override
                    public void onSuccess() {
                        // On both success and failure the dialog closes here, on the UI thread,
                        // and the kit disconnects.
                        dialog.dismiss();
                        DeviceKit.disConnect();
                    }

                    @Override
                    public void onFailure() {
                        dialog.dismiss();
                        DeviceKit.disConnect();
                    }
                });
            }
        }).show();
    }

    /**
     * Starts the request at once, with no dialog; the result gets the usual toast and refresh.
     */
    private void handleSyncTime() {
        preCallAPI();
        DeviceApi.setDeviceTime(new SettingsCallBack());
    }

    // Handles the result on the UI thread, refreshes the views and optionally shows a toast
    public class SettingsCallBack extends ApiCallback<DeviceResponse> {
        /**
         * Read when a runnable runs, not when the callback is built, so the value passed to the
         * constructor applies. When false, both the success and the failure toast are skipped.
         */
        boolean toast = true;

        public SettingsCallBack() {

        }

        public SettingsCallBack(boolean toast) {
            this.toast = toast;
        }

        /**
         * Both outcomes are posted through runOnUiThread, so the hooks, onRefresh and the toasts
         * all run on the UI thread.
         */
        @Override
        public void onSuccess(DeviceResponse data) {
            runOnUiThread(successRunnable);
        }

        @Override
        public void onFailure(int errorCode, String msg) {
            runOnUiThread(failureRunnable);
        }

        /**
         * No-argument hooks that the handlers override. They run after afterCallAPI and before
         * onRefresh. Because they are overloads, not overrides of the ApiCallback methods, they
         * never see the response or the error code.
         */
        public void onFailure() {
        }

        public void onSuccess() {

        }

        /**
         * Created per callback instance. The order matters: afterCallAPI ends the request first,
         * then the hook can update the cache, then onRefresh draws the updated cache, and the
         * toast comes last.
         */
        Runnable successRunnable = new Runnable() {
            @Override
            public void run() {
                afterCallAPI();
                SettingsCallBack.this.onSuccess();
                onRefresh();
                if (toast) {
                    getActivity().toast(getString(StringRes.string_settings_success));
                }
            }
        };

        Runnable failureRunnable = new Runnable() {
            @Override
            public void run() {
                afterCallAPI();
                SettingsCallBack.this.onFailure();
                onRefresh();
                if (toast) {
                    getActivity().toast(getString(StringRes.string_settings_fail));
                }
            }
        };

        /**
         * Gives the anonymous runnables a direct path to the enclosing activity and its toast
         * method.
         */
        final SettingsActivity getActivity() {
            return SettingsActivity.this;
        }
    }

    /**
     * Binds the value labels and registers the tappable rows. Every id passed to setClickListener
     * has a matching branch in onClick, so a new row needs both a registration here and a branch
     * there.
     */
    private void initViews() {
        tvWifiSSID = findViewById(IdRes.tvWifiSSID);
        tvVideo = findViewById(IdRes.tvVideo);
        tvPhoto = findViewById(IdRes.tvPhoto);
        tvRecordLoop = findViewById(IdRes.tvRecordLoop);
        tvSoundIndicator = findViewById(IdRes.tvSoundIndicator);
        tvPowerSaving = findViewById(IdRes.tvPowerSaving);
        tvWhiteBalance = findViewById(IdRes.tvWhiteBalance);
        tvFlicker = findViewById(IdRes.tvFlicker);
        tvMotionDetect = findViewById(IdRes.tvMotionDetect);
        tvTvMode = findViewById(IdRes.tvTvMode);
        tvGsensor = findViewById(IdRes.tvGsensor);
        tvVersion = findViewById(IdRes.tvVersion);

        setClickListener(findViewById(IdRes.itemSyncTime),
                findViewById(IdRes.itemWifiSSID),
                findViewById(IdRes.itemWifipwd),
                findViewById(IdRes.itemVideoResolution),

                findViewById(IdRes.itemPhotoResolution),
                findViewById(IdRes.itemLoopingVideo),
                findViewById(IdRes.itemPower),
                findViewById(IdRes.itemWhiteBalance),

                findViewById(IdRes.itemFlicker),
                findViewById(IdRes.itemMotionDetectio),
                findViewById(IdRes.itemSound),
                findViewById(IdRes.itemTvMode),

                findViewById(IdRes.itemGsensor),
                findViewById(IdRes.itemFormat));
    }

    /**
     * Closes the screen.
     */
    public void clickBack(View view) {
        finish();
    }

    @Override
    public void onClick(View v) {
        // When isDoubleClick reports true, the tap is dropped, so a quick second tap does not open
        // a second dialog or start a second request.
        if (DateTimeUtils.isDoubleClick()) {
            return;
        }
        int id = v.getId();
        if (id == IdRes.itemSyncTime) {
            handleSyncTime();
        } else if (id == IdRes.itemWifiSSID) {
            handleWifiSSID();
        } else if (id == IdRes.itemWifipwd) {
            handleWifiPassword();
        } else if (id == IdRes.itemVideoResolution) {
            handleVideoResolution();
        } else if (id == IdRes.itemPhotoResolution) {
            handlePhotoResolution();
        } else if (id == IdRes.itemLoopingVideo) {
            handleRecordLoop();
        } else if (id == IdRes.itemPower) {
            handlePowerSaving();
        } else if (id == IdRes.itemWhiteBalance) {
            handleWhiteBalance();
        } else if (id == IdRes.itemFlicker) {
            handleFlicker();
        } else if (id == IdRes.itemMotionDetectio) {
            handleMotionDetect();
        } else if (id == IdRes.itemTvMode) {
            handleTvMode();
        } else if (id == IdRes.itemSound) {
            handleSoundIndicator();
        } else if (id == IdRes.itemGsensor) {
            handleGsensor();
        } else if (id == IdRes.itemFormat) {
            handleFormat();
        }
    }

    /**
     * Returns early once the activity is finishing, so a result that arrives after finish() does
     * not touch the views.
     */
    @Override
    public void onRefresh() {
        if (isFinishing()) {
            return;
        }
        AllSettingsResponse value = DeviceKit.settings;
        // The device-supplied dynamicConfig is merged into defaultConfig before any label is
        // looked up, so the idToText calls below use that merged configuration.
        defaultConfig.mix(value.dynamicConfig);
        tvWifiSSID.setText(DeviceKit.settings.ssid);
        // idToText turns each cached id back into the display label for its key, the reverse of
        // the index lookup used when a value is sent.
        tvVideo.setText(idToText("video_resolution", value.cameraMenu.videoRes));
        tvPhoto.setText(idToText("photo_resolution", value.cameraMenu.imageRes));
        tvRecordLoop.setText(idToText("looping_video", value.cameraMenu.loopingVideo));
        tvSoundIndicator.setText(idToText("sound_indicator", value.cameraMenu.soundIndicator));
        tvPowerSaving.setText(idToText("power_saving", value.cameraMenu.powerSaving));
        tvWhiteBalance.setText(idToText("white_balance", value.cameraMenu.awb));
        tvFlicker.setText(idToText("flicker_frequency", value.cameraMenu.flicker));
        tvMotionDetect.setText(idToText("motion_detect", value.cameraMenu.mtd));
        tvTvMode.setText(idToText("tv", value.cameraMenu.tvMode));
        tvGsensor.setText(idToText("gsensor", value.cameraMenu.gsensor));
        // The firmware version is shown as stored, with no id-to-label mapping.
        tvVersion.setText(value.cameraMenu.fwVersion);
    }

}
