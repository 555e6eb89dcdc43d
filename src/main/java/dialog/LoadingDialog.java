/*
 * A spinner dialog whose optional message can be changed while it shows. The views are built in
 * the constructor, so the dialog can be shown right away.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import res.IdRes;
import res.LayoutRes;

/**
 * A spinner with an optional message.
 */
public class LoadingDialog extends Dialog {
    private final TextView messageView;

    public LoadingDialog(Context context) {
        this(context, null);
    }

    public LoadingDialog(Context context, String message) {
        super(context);
        // Must come before setContentView; a window feature cannot be requested once content is
        // added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(LayoutRes.dialog_loading);
        messageView = findViewById(IdRes.dialog_loading_message);
        setMessage(message);
    }

    public void setMessage(String message) {
        messageView.setText(message);
        // A null or empty message hides the text, so the one-argument constructor shows only the
        // spinner.
        messageView.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
    }
}
