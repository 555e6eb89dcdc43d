/*
 * Wraps a layout with a message, a progress bar and a cancel button, keeping references to all
 * three so the setters can update them while the dialog is showing. Only setCancelButtonListener
 * makes the cancel button visible.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import res.IdRes;
import res.LayoutRes;

/**
 * A message over a 0..100 progress bar, with a cancel button once a listener is set.
 */
public class ProgressDialog extends Dialog {
    private final TextView messageView;
    private final ProgressBar progressBar;
    private final Button cancelButton;

    public ProgressDialog(Context context, String message) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(LayoutRes.dialog_progress);
        messageView = findViewById(IdRes.dialog_progress_message);
        progressBar = findViewById(IdRes.dialog_progress_bar);
        cancelButton = findViewById(IdRes.dialog_progress_cancel);
        messageView.setText(message);
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }

    public void setMessage(int resId) {
        messageView.setText(resId);
    }

    public void setProgress(int percent) {
        // ProgressBar clamps the value to its range, so with a maximum of 100, 150 shows as full
        // and -5 as empty.
        progressBar.setProgress(percent);
    }

    public void setCancelButtonListener(final DialogInterface.OnClickListener listener) {
        // The click does not dismiss the dialog. The listener, which must be non-null, receives
        // BUTTON_NEGATIVE and decides what happens.
        cancelButton.setVisibility(View.VISIBLE);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(ProgressDialog.this, BUTTON_NEGATIVE);
            }
        });
    }
}
