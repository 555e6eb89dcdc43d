/*
 * Shows external storage totals, the space used by DR files and the current notification
 * threshold, plus the local DR path. onResume calls refresh, which reads the sizes on a worker
 * thread and posts the text to the UI through the Handler created in onCreate. clickConfig opens a
 * radio dialog of StorageUtil.sizeOptions, saves the chosen index and refreshes.
 */
package com.quarero.app.common.helper;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.blankj.utilcode.util.ToastUtils;
import com.quarero.app.common.medialist.config.MediaConfig;

import res.IdRes;
import res.LayoutRes;
import res.StringRes;

import app.media.StorageUtil;

import dialog.RadioGroupDialog;

import java.io.File;
import java.util.List;

public class StorageActivity extends BaseActivity {

    private Handler handler;
    private TextView totalSize, freeSize, drSize, notifySize;
    private TextView localPath;

    public void clickConfig(View view) {
        // The dialog opens with the stored notify index preselected.
        showRadioGroupDialog(getString(StringRes.storage_config_title), StorageUtil.sizeOptions, StorageUtil.getNotifyIndex(), new RadioGroupListener() {
            @Override
            public void onConfirm(DialogInterface dialog, int index) {
                dialog.dismiss();
                // RadioGroup reports -1 when the selection is cleared, so that value is rejected
                // instead of being saved.
                if (index == -1) {
                    ToastUtils.showShort("Invalid");
                } else {
                    StorageUtil.setNotifyIndex(index);
                    refresh();
                }
            }
        });
    }

    public void clickBack(View view) {
        onBackPressed();
    }

    /**
     * Storage queries run off the main thread, and views are touched only inside the posted
     * runnable.
     */
    private void refresh() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Each size falls back to "0KB" on its own, so a failing lookup does not blank the
                // other values; the notify label has no such guard.
                String totalStr = "0KB";
                String freeStr = "0KB";
                try {
                    File file = Environment.getExternalStorageDirectory();
                    totalStr = StorageUtil.formatBytes(file.getTotalSpace());
                    freeStr = StorageUtil.formatBytes(file.getFreeSpace());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String drStr = "0KB";
                try {
                    drStr = StorageUtil.getDrSizeText();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final String notifyStr = StorageUtil.getNotifyLabel();
                final String finalTotalStr = totalStr;
                final String finalFreeStr = freeStr;
                final String finalDrStr = drStr;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        totalSize.setText(finalTotalStr);
                        freeSize.setText(finalFreeStr);
                        drSize.setText(finalDrStr);
                        notifySize.setText(notifyStr);
                    }
                });
            }
        }).start();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activity_storage);

        // Created on the UI thread in onCreate, so runnables posted from refresh run there; it
        // must exist before onResume calls refresh.
        handler = new Handler();

        totalSize = findViewById(IdRes.total_size);
        freeSize = findViewById(IdRes.free_size);
        drSize = findViewById(IdRes.dr_size);
        notifySize = findViewById(IdRes.notify_size);

        localPath = findViewById(IdRes.local_path);
        localPath.setText(getString(StringRes.storage_local_path, MediaConfig.getDrPath()));
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    /**
     * A pick takes effect immediately on check change, with no separate confirm step; the checked
     * view id is passed straight through as the index.
     */
    public void showRadioGroupDialog(String title, List<String> options, int position, final RadioGroupListener listener) {
        final RadioGroupDialog dialog = new RadioGroupDialog(this, title, options, position);
        dialog.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                listener.onConfirm(dialog, checkedId);
            }
        });
        dialog.show();
    }

    /**
     * Inner (non-static) class, so each listener holds a reference to the activity.
     */
    abstract public class RadioGroupListener {

        public void onCancel(DialogInterface dialog) {
            dialog.dismiss();
        }

        public abstract void onConfirm(DialogInterface dialog, int index);
    }
}
