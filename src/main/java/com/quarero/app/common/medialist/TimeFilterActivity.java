/*
 * Lets the user pick a start and an end moment, each from a day wheel, an hour wheel and a minute
 * wheel, and returns them as epoch milliseconds. The day wheels list the days of the millisecond
 * strings in the "times" extra, and the optional "start" and "end" extras preselect the wheels.
 * Each wheel change rebuilds startTime or endTime as text in a pattern taken from resources.
 * clickFilter parses those strings back and, when start does not exceed end, finishes with
 * RESULT_OK and both values.
 */
package com.quarero.app.common.medialist;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.aigestudio.wheelpicker.WheelPicker;
import com.blankj.utilcode.util.ToastUtils;
import com.quarero.app.common.helper.BaseActivity;

import res.DrawableRes;
import res.IdRes;
import res.LayoutRes;
import res.StringRes;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class TimeFilterActivity extends BaseActivity {

    private static final String TAG = "TimeFilterActivity";
    /**
     * A single Date reused by every DayObj constructor to format its label; nothing is kept in it
     * between calls.
     */
    private Date date = new Date();
    List<String> times = null;

    /**
     * One entry of the day wheels: the label shown and the timestamp that the day is later taken
     * from.
     */
    public class DayObj {
        String label;
        long time;

        public DayObj(long time) {
            this.time = time;
            date.setTime(time);
            label = "  " + itemDayFormat.format(date) + "  ";
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) return false;
            if (obj instanceof DayObj) {
                DayObj another = (DayObj) obj;
                return label.equals(another.label);
            }
            return false;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    private SimpleDateFormat itemDayFormat;
    private SimpleDateFormat startTimeFormat;
    private SimpleDateFormat endTimeFormat;

    private String startTime;
    private String endTime;

    private WheelPicker dayStart;
    private WheelPicker hourStart;
    private WheelPicker minStart;
    private WheelPicker dayEnd;
    private WheelPicker hourEnd;
    private WheelPicker minEnd;

    private View endPanel;
    private View startPanel;

    private TextView startLabel;
    private TextView endLabel;

    private void init(long start, long end) {

        // -1 is the getLongExtra default used in initData, so when both extras are missing the
        // wheels fall back to reset.
        if (start == -1 && end == -1) {
            reset();
            return;
        }

        Calendar cal = Calendar.getInstance();

        cal.setTimeInMillis(start);
        DayObj dayObj = new DayObj(start);
        // Several times on the same day give several equal entries; indexOf returns the first of
        // them.
        int dayIndex = dayStart.getData().indexOf(dayObj);
        // The hour and minute wheels hold 0..23 and 0..59 in order, so each value is also its item
        // position; 14:05 selects positions 14 and 5.
        int hourIndex = cal.get(Calendar.HOUR_OF_DAY);
        int minIndex = cal.get(Calendar.MINUTE);

        dayStart.setSelectedItemPosition(dayIndex, false);

        hourStart.setSelectedItemPosition(hourIndex, false);

        minStart.setSelectedItemPosition(minIndex, false);


        cal.setTimeInMillis(end);
        dayObj = new DayObj(end);
        dayIndex = dayEnd.getData().indexOf(dayObj);
        hourIndex = cal.get(Calendar.HOUR_OF_DAY);
        minIndex = cal.get(Calendar.MINUTE);

        dayEnd.setSelectedItemPosition(dayIndex, false);

        hourEnd.setSelectedItemPosition(hourIndex, false);

        minEnd.setSelectedItemPosition(minIndex, false);


        // Labels and time strings are set here directly; onCreate attaches the selection listeners
        // only after initData returns.
        updateStartLabel();
        updateEndLabel();
    }

    private void initData(Intent intent) {

        if (intent == null) return;

        times = intent.getStringArrayListExtra("times");
        if (times == null) {
            Log.d(TAG, "times is null");
            return;
        }

        List<DayObj> days = new ArrayList<>();

        if (times.size() > 0) {
            // The strings are sorted before parsing; for millisecond values with the same digit
            // count this order is chronological, so the last day entry is the latest.
            Collections.sort(times);

            for (String ts : times) {
                days.add(new DayObj(Long.parseLong(ts)));
            }
        } else {
            // With an empty list the day wheels offer only today.
            days.add(new DayObj(System.currentTimeMillis()));
        }
        dayStart.setData(days);
        dayEnd.setData(days);

        List<String> hours = new ArrayList<>();
        for (int i = 0; i <= 23; i++) {
            // The padding is only for display; the selected hour is read back as the wheel
            // position, not parsed from this text.
            hours.add(String.format("  %02d  ", i));
        }

        List<String> mins = new ArrayList<>();
        for (int i = 0; i <= 59; i++) {
            mins.add(String.format("  %02d  ", i));
        }

        hourStart.setData(hours);
        hourEnd.setData(hours);

        minStart.setData(mins);
        minEnd.setData(mins);

        init(intent.getLongExtra("start", -1),
            intent.getLongExtra("end", -1));
    }

    /**
     * Selects the widest range on the last, latest-sorted day: start 00:00, end 23:59.
     */
    private void reset() {
        hourStart.setSelectedItemPosition(0, false);
        minStart.setSelectedItemPosition(0, false);

        hourEnd.setSelectedItemPosition(23, false);
        minEnd.setSelectedItemPosition(59, false);

        List<Object> dayList = dayStart.getData();
        if (dayList.size() > 0) {
            dayStart.setSelectedItemPosition(dayList.size() - 1, false);
        }

        dayList = dayEnd.getData();
        if (dayList.size() > 0) {
            dayEnd.setSelectedItemPosition(dayList.size() - 1, false);
        }

        updateStartLabel();
        updateEndLabel();
    }

    private void updateEndLabel() {
        DayObj day = (DayObj) dayEnd.getData().get(dayEnd.getCurrentItemPosition());
        int hour = hourEnd.getCurrentItemPosition();
        int min = minEnd.getCurrentItemPosition();

        Calendar cal = Calendar.getInstance();
        // Seconds and milliseconds come from the day's own timestamp and are not cleared; how much
        // of them reaches clickFilter depends on endTimeFormat, because the result is parsed back
        // from the formatted text.
        cal.setTimeInMillis(day.time);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, min);

        endTime = endTimeFormat.format(cal.getTime());
        String text = getString(StringRes.str_ending_time) + "  " + endTime;
        endLabel.setText(text);
    }

    private void updateStartLabel() {
        DayObj day = (DayObj) dayStart.getData().get(dayStart.getCurrentItemPosition());
        int hour = hourStart.getCurrentItemPosition();
        int min = minStart.getCurrentItemPosition();

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(day.time);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, min);

        // clickFilter parses this text with the same startTimeFormat, so the format both writes
        // and reads the value.
        startTime = startTimeFormat.format(cal.getTime());

        String text = getString(StringRes.str_starting_time) + "  " + startTime;
        startLabel.setText(text);
    }

    public void clickBack(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }

    public void clickEnd(View view) {
        // Toggles the end panel and swaps the label's right-hand drawable to match the new state.
        if (endPanel.getVisibility() == View.VISIBLE) {
            endPanel.setVisibility(View.GONE);
            endLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, DrawableRes.ic_panel_collapsed, 0);
        } else {
            endPanel.setVisibility(View.VISIBLE);
            endLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, DrawableRes.ic_panel_expanded, 0);
        }
    }

    public void clickFilter(View view) {
        try {

            // A parse failure falls to the catch, which only prints the stack trace and leaves the
            // activity open with no result set.
            long start = startTimeFormat.parse(startTime).getTime();
            long end = endTimeFormat.parse(endTime).getTime();

            // Equal start and end pass; only a start after the end is refused with a toast, and
            // the screen stays open.
            if (start > end) {
                ToastUtils.showShort(StringRes.str_start_time_great_than_end_time);
                return;
            }

            Intent r = new Intent();
            r.putExtra("start", start)
                .putExtra("end", end);
            setResult(RESULT_OK, r);
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void clickReset(View view) {
        reset();
    }

    public void clickStart(View view) {
        if (startPanel.getVisibility() == View.VISIBLE) {
            startPanel.setVisibility(View.GONE);
            startLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, DrawableRes.ic_panel_collapsed, 0);
        } else {
            startPanel.setVisibility(View.VISIBLE);
            startLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, DrawableRes.ic_panel_expanded, 0);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activity_time_filter);

        // The formats are built before initData because the DayObj labels and the time strings
        // need them.
        itemDayFormat = new SimpleDateFormat(getString(StringRes.filter_day_str));
        startTimeFormat = new SimpleDateFormat(getString(StringRes.filter_start_time_str));
        endTimeFormat = new SimpleDateFormat(getString(StringRes.filter_end_time_str));

        startPanel = findViewById(IdRes.range_time_select);
        endPanel = findViewById(IdRes.endPanel);
        startLabel = findViewById(IdRes.startingTimeLabel);
        endLabel = findViewById(IdRes.endingTimeLabel);

        dayStart = findViewById(IdRes.dayStart);
        hourStart = findViewById(IdRes.hourStart);
        minStart = findViewById(IdRes.minStart);
        // The hour and minute wheels wrap around; the day wheels do not.
        hourStart.setCyclic(true);
        minStart.setCyclic(true);

        dayEnd = findViewById(IdRes.dayEnd);
        hourEnd = findViewById(IdRes.hourEnd);
        minEnd = findViewById(IdRes.minEnd);
        hourEnd.setCyclic(true);
        minEnd.setCyclic(true);

        initData(getIntent());

        WheelPicker.OnItemSelectedListener startListener = new WheelPicker.OnItemSelectedListener() {
            @Override
            public void onItemSelected(WheelPicker picker, Object data, int position) {
                updateStartLabel();
            }
        };

        WheelPicker.OnItemSelectedListener endListener = new WheelPicker.OnItemSelectedListener() {
            @Override
            public void onItemSelected(WheelPicker picker, Object data, int position) {
                updateEndLabel();
            }
        };

        dayStart.setOnItemSelectedListener(startListener);
        hourStart.setOnItemSelectedListener(startListener);
        minStart.setOnItemSelectedListener(startListener);

        dayEnd.setOnItemSelectedListener(endListener);
        hourEnd.setOnItemSelectedListener(endListener);
        minEnd.setOnItemSelectedListener(endListener);


    }
}
