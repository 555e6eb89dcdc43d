/*
 * Base for settings screens. onCreate loads a DefaultConfig and then calls the subclass's
 * onRefresh; the helpers convert setting ids to display texts and back through that config, and
 * LabelMapper localizes texts for display. Network calls are bracketed by preCallAPI, which shows
 * a shared loading dialog, and afterCallAPI, which hides it half a second later. Dialog helpers
 * collect a Wi-Fi name or password, pick one option from a list, or confirm a device switch, which
 * broadcasts DrHelper.ACTION_SWITCH_DEVICE and closes the screen. A disconnect also closes the
 * screen.
 */
package com.quarero.app.common.helper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.RadioGroup;

import com.blankj.utilcode.util.ToastUtils;
import com.quarero.app.common.setting.config.DefaultConfig;

import res.StringRes;

import java.util.List;

import dialog.InputDialog;
import dialog.LoadingDialog;
import dialog.MessageDialog;
import dialog.RadioGroupDialog;

import app.media.LabelMapper;

/**
 * 设置页基类，设置项的 id 与文本通过 {@link DefaultConfig} 互相转换
 */
public abstract class SettingsBaseActivity extends BaseDRActivity implements
        View.OnClickListener {

    private static final String TAG = "SettingsBaseActivity";


    /**
     * Created in onCreate on the UI thread and used only for the delayed dialog hide.
     */
    private Handler mHandler;
    private LoadingDialog loadingDialog;
    protected Activity act;
    /**
     * Loaded once in onCreate; every id and text helper reads it, so they work only after
     * onCreate.
     */
    protected DefaultConfig defaultConfig;

    public abstract void onRefresh();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        act = this;
        mHandler = new Handler();
        loadingDialog = new LoadingDialog(this);
        defaultConfig = DefaultConfig.load(this);
        // Runs last, so subclass refresh code can already use defaultConfig, the handler and the
        // loading dialog.
        onRefresh();
    }

    @Override
    public void onDisconnected() {
        // Any disconnect ends the settings screen.
        finish();
    }

    public interface WifiInputListener {
        void onConfirm(DialogInterface dialog, String text);

        void onCancel(DialogInterface dialog);
    }


    public void preCallAPI() {
        showWaitingDialog();
    }

    private void showWaitingDialog() {
        // Skipped while finishing or already showing, so repeated preCallAPI calls keep one
        // dialog.
        if (!isFinishing() && !loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    public void afterCallAPI() {
        // 延迟关闭加载框
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideWaitingDialog();
            }
        }, 500);
    }

    public void hideWaitingDialog() {
        // Once the activity is finishing, the dialog is not dismissed here.
        if (!isFinishing()) {
            loadingDialog.dismiss();
        }
    }



    public List<String> getIds(String key) {
        return defaultConfig.getIds(key);
    }

    public List<String> getTexts(String key) {
        // Texts are localized through LabelMapper, while getIds returns raw ids.
        return LabelMapper.translateLabels(defaultConfig.getTexts(key));
    }

    public boolean hasItem(String key) {
        return defaultConfig.hasItem(key);
    }

    public int indexId(String key, String value) {
        return defaultConfig.indexId(key, value);
    }

    public int indexText(String key, String value) {
        return defaultConfig.indexText(key, value);
    }

    public String idToText(String key, String value) {
        // This String overload translates the label, and the int overload returns the raw config
        // text. String.valueOf returns a String argument unchanged and gives "null" for null.
        return LabelMapper.translateLabel(defaultConfig.idToText(key, String.valueOf(value)));
    }

    public String idToText(String key, int value) {
        return defaultConfig.idToText(key, String.valueOf(value));
    }

    public String textToId(String key, String value) {
        return defaultConfig.textToId(key, value);
    }

    /**
     * Inner class tied to this activity; onCancel dismisses the dialog unless overridden.
     */
    public abstract class RadioGroupListener {
        public abstract void onConfirm(DialogInterface dialog, int position);

        public void onCancel(DialogInterface dialog) {
            dialog.dismiss();
        }
    }

    public void showWifiInputDialog(String title, String content, String wifiName, final WifiInputListener listener) {
        // Confirm rejects empty text with a toast and skips the listener; neither button dismisses
        // the dialog here, so the listener must do it.
        InputDialog dialog = new InputDialog(this, title, content, null, wifiName,
                getString(StringRes.CANCEL),
                new InputDialog.OnInputClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, String text) {
                        if (listener != null) {
                            listener.onCancel(dialog);
                        }
                    }
                },
                getString(StringRes.CONFIRM),
                new InputDialog.OnInputClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, String text) {
                        if (TextUtils.isEmpty(text)) {
                            toast(getString(StringRes.EMPTY_NETWORK_NAME_TIP));
                        } else if (listener != null) {
                            listener.onConfirm(dialog, text);
                        }
                    }
                });
        // init() is called before show(), as in showPwdInputDialog.
        dialog.init();
        dialog.show();
    }

    public void showPwdInputDialog(String title, String content, final WifiInputListener listener) {
        InputDialog dialog = new InputDialog(this, title,

                null, content, null,
                getString(StringRes.CANCEL),
                new InputDialog.OnInputClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, String text) {
                        if (listener != null) {
                            listener.onCancel(dialog);
                        }
                    }
                },
                getString(StringRes.CONFIRM),
                new InputDialog.OnInputClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, String text) {
                        // Checks run in order: empty, then fewer than 8 characters. E.g. "1234567"
                        // gets the invalid-password toast, while "12345678" reaches onConfirm.
                        if (TextUtils.isEmpty(text)) {
                            toast(getString(StringRes.EMPTY_NETWORK_PASSWORD_TIP));
                        } else if (text.length() < 8) {
                            toast(getString(StringRes.ERROR_PWD_INVALID));
                        } else if (listener != null) {
                            listener.onConfirm(dialog, text);
                        }
                    }
                });
        dialog.init();
        dialog.show();
    }

    public void showSwitchDeviceDialog() {
        new MessageDialog.MessageDialogBuilder(this).setMessage("切换设备将断开当前设备连接")
                .setNegativeButton(StringRes.CANCEL, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(StringRes.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // Broadcast first, then finish, so receivers handle the switch while this
                        // screen closes.
                        LocalBroadcastManager.getInstance(SettingsBaseActivity.this).sendBroadcast(new Intent(DrHelper.ACTION_SWITCH_DEVICE));

                        SettingsBaseActivity.this.finish();
                    }
                })
                .create()
                .show();
    }

    public void showRadioGroupDialog(final String title, final List<String> list, final int position,
                                     final RadioGroupListener listener) {
        // A change of the checked item confirms at once with the dialog and the checked value;
        // listener is not null-checked, so it must be supplied.
        RadioGroupDialog radioGroupDialog = new RadioGroupDialog(this, title, list, position);
        radioGroupDialog
                .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checked) {
                        listener.onConfirm(radioGroupDialog, checked);
                    }
                });
        radioGroupDialog.show();
    }

    public void toast(String info) {
        // Shows a short toast.
        ToastUtils.showShort(info);
    }

}
