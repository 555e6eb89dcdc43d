/*
 * Shows the connection log and the result log that DrHelper keeps, each replaced by a placeholder
 * text when empty, and lets the user copy both to the clipboard in one tap.
 */
package com.quarero.app.common.connect;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.blankj.utilcode.util.ToastUtils;
import com.quarero.app.common.helper.BaseActivity;
import com.quarero.app.common.helper.DrHelper;

import res.IdRes;
import res.LayoutRes;
import res.StringRes;

public class ConnectionLogActivity extends BaseActivity {
    /**
     * Built in onCreate by joining the two shown texts with no separator, so clickCopy copies what
     * the screen shows, placeholders included.
     */
    private String log;

    private void copy(String value) {
        ClipboardManager manager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (manager != null) {
            // The copied text also serves as the clip's label.
            ClipData data = ClipData.newPlainText(value, value);
            manager.setPrimaryClip(data);
            ToastUtils.showShort(StringRes.copy_success);
        } else {
            // A null clipboard service leaves the clipboard unchanged and shows a failure toast.
            ToastUtils.showShort(StringRes.copy_failed);
        }
    }

    public void clickBack(View view) {
        finish();
    }

    public void clickCopy(View view) {
        copy(log);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activity_connection_log);

        TextView logInfoView = findViewById(IdRes.connect_log_text);
        TextView resultView = findViewById(IdRes.result_log_text);
        TextView copyView = findViewById(IdRes.log_label_text);

        String logInfo = DrHelper.getConnectLog();
        if (TextUtils.isEmpty(logInfo)) {
            logInfo = getString(StringRes.empty_connect_log);
        }

        logInfoView.setText(logInfo);

        String resultInfo = DrHelper.getResultLog();
        if (TextUtils.isEmpty(resultInfo)) {
            resultInfo = getString(StringRes.empty_result_log);
        }
        resultView.setText(resultInfo);

        log = logInfo + resultInfo;
        copyView.setText(StringRes.copy_log_label);
    }
}
