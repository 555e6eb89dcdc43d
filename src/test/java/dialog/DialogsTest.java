package dialog;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.RadioGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    /** Settings handlers use the checked id as the index into their id list. */
    @Test
    public void radioGroupCheckedIdIsTheOptionIndex() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        RadioGroupDialog dialog = new RadioGroupDialog(activity, "Loop", Arrays.asList("1 min", "3 min", "5 min"), 1);
        final List<Integer> checked = new ArrayList<>();
        dialog.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                checked.add(checkedId);
            }
        });
        dialog.show();
        RadioGroup group = ShadowDialog.getLatestDialog().findViewById(res.IdRes.dialog_radio_group);
        assertEquals(1, group.getCheckedRadioButtonId());
        group.getChildAt(2).performClick();
        group.getChildAt(0).performClick();
        assertEquals(Arrays.asList(2, 0), checked);
    }
}
