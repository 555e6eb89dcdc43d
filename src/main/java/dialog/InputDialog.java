/*
 * A dialog with a title, an optional message, a text field and two buttons, each of which passes
 * the dialog and the field's current text to its own listener. The constructor only stores the
 * values; init builds the views and must run before the dialog is shown. The dialog never
 * dismisses itself, so the listeners decide whether to close it.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import res.IdRes;
import res.LayoutRes;

/**
 * A text field with a title, an optional tip, a pre-filled text or a hint, and two buttons that
 * hand the typed text to their listeners; closing is left to the listeners.
 */
public class InputDialog extends Dialog {
    /**
     * Receives the dialog, so a listener can dismiss it, and the text as it stands at the moment
     * of the click.
     */
    public interface OnInputClickListener {
        void onClick(DialogInterface dialog, String text);
    }

    private final String title;
    private final String text;
    private final String hint;
    private final String message;
    private final String negativeText;
    private final OnInputClickListener negativeListener;
    private final String positiveText;
    private final OnInputClickListener positiveListener;
    private EditText edit;

    public InputDialog(Context context, String title, String text, String hint, String message,
                       String negativeText, OnInputClickListener negativeListener,
                       String positiveText, OnInputClickListener positiveListener) {
        super(context);
        this.title = title;
        this.text = text;
        this.hint = hint;
        this.message = message;
        this.negativeText = negativeText;
        this.negativeListener = negativeListener;
        this.positiveText = positiveText;
        this.positiveListener = positiveListener;
    }

    /**
     * requestWindowFeature must come before setContentView, since a window feature cannot be
     * requested once content is added.
     */
    public void init() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(LayoutRes.dialog_input);
        ((TextView) findViewById(IdRes.dialog_title)).setText(title);
        TextView messageView = findViewById(IdRes.dialog_message);
        messageView.setText(message);
        // An empty or null message hides the line instead of leaving a blank gap.
        messageView.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
        edit = findViewById(IdRes.dialog_input_edit);
        edit.setText(text);
        // The hint shows only while the field is empty, for example when text is null or empty.
        edit.setHint(hint);
        bindButton(IdRes.dialog_negative, negativeText, negativeListener);
        bindButton(IdRes.dialog_positive, positiveText, positiveListener);
    }

    /**
     * listener must not be null, because the click calls it without a check.
     */
    private void bindButton(int id, String label, final OnInputClickListener listener) {
        Button button = findViewById(id);
        button.setText(label);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is read at click time, so it includes any edits made after init.
                listener.onClick(InputDialog.this, edit.getText().toString());
            }
        });
    }
}
