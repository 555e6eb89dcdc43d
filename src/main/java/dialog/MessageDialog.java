/*
 * Builds a dialog from values gathered in MessageDialogBuilder. The builder's setters store texts
 * and listeners, and create() hands the builder to the constructor. The constructor reads each
 * field once, fills the layout and binds both buttons through bindButton. The title and message
 * views are hidden when their text is null or empty. A button appears only if its builder setter
 * was called, since that is the only place its text becomes non-null. Setters called after
 * create() affect only dialogs made later.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import res.IdRes;
import res.LayoutRes;

/**
 * A title, a message and up to two buttons. A button without a listener only closes the dialog;
 * a button with one leaves closing to the listener.
 */
public class MessageDialog extends Dialog {
    /**
     * Kept so getMessageView() can hand it out. Its visibility is fixed in the constructor, so
     * text added later to a dialog built without a message stays hidden until the caller makes the
     * view visible.
     */
    private final TextView messageView;

    MessageDialog(MessageDialogBuilder b) {
        super(b.context);
        // Must come before setContentView, because Android refuses window features once content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(LayoutRes.dialog_message);
        TextView titleView = findViewById(IdRes.dialog_title);
        titleView.setText(b.title);
        titleView.setVisibility(TextUtils.isEmpty(b.title) ? View.GONE : View.VISIBLE);
        messageView = findViewById(IdRes.dialog_message);
        messageView.setText(b.message);
        messageView.setVisibility(TextUtils.isEmpty(b.message) ? View.GONE : View.VISIBLE);
        bindButton(IdRes.dialog_positive, b.positiveText, b.positiveListener, BUTTON_POSITIVE);
        bindButton(IdRes.dialog_negative, b.negativeText, b.negativeListener, BUTTON_NEGATIVE);
    }

    /**
     * which is the DialogInterface button constant passed on to the listener, so one listener
     * shared by both buttons can tell positive from negative.
     */
    private void bindButton(int id, CharSequence text, final DialogInterface.OnClickListener listener, final int which) {
        Button button = findViewById(id);
        // A null text means the builder's setter for this button was never called.
        if (text == null) {
            button.setVisibility(View.GONE);
            return;
        }
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener == null) {
                    dismiss();
                } else {
                    listener.onClick(MessageDialog.this, which);
                }
            }
        });
    }

    public TextView getMessageView() {
        return messageView;
    }

    public static class MessageDialogBuilder {
        private final Context context;
        private CharSequence title;
        private CharSequence message;
        private CharSequence positiveText;
        private CharSequence negativeText;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;

        public MessageDialogBuilder(Context context) {
            this.context = context;
        }

        /**
         * The resource is resolved at once with the builder's context, so the text is fixed in
         * that context's language before create() runs.
         */
        public MessageDialogBuilder setTitle(int resId) {
            return setTitle(context.getString(resId));
        }

        public MessageDialogBuilder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public MessageDialogBuilder setMessage(int resId) {
            return setMessage(context.getString(resId));
        }

        public MessageDialogBuilder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public MessageDialogBuilder setPositiveButton(int resId, DialogInterface.OnClickListener listener) {
            positiveText = context.getString(resId);
            positiveListener = listener;
            return this;
        }

        public MessageDialogBuilder setNegativeButton(int resId, DialogInterface.OnClickListener listener) {
            negativeText = context.getString(resId);
            negativeListener = listener;
            return this;
        }

        public MessageDialog create() {
            return new MessageDialog(this);
        }

        public MessageDialog show() {
            MessageDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }
}
