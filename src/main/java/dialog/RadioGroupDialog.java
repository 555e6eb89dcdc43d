package dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.List;

import res.IdRes;
import res.LayoutRes;

/**
 * One radio button per option; button i carries the id i, so the checked id handed to the
 * listener is the option's index. The option at position starts checked (none when -1).
 */
public class RadioGroupDialog extends Dialog {
    private final RadioGroup group;

    public RadioGroupDialog(Context context, String title, List<String> options, int position) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(LayoutRes.dialog_radio_group);
        ((TextView) findViewById(IdRes.dialog_title)).setText(title);
        group = findViewById(IdRes.dialog_radio_group);
        for (int i = 0; i < options.size(); i++) {
            RadioButton button = new RadioButton(context);
            button.setId(i);
            button.setText(options.get(i));
            group.addView(button);
        }
        if (position >= 0) {
            group.check(position);
        }
    }

    public void setOnCheckedChangeListener(RadioGroup.OnCheckedChangeListener listener) {
        group.setOnCheckedChangeListener(listener);
    }
}
