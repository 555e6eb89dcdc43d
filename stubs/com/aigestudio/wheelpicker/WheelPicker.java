// Stands in for AigeStudio's WheelPicker (not served on Maven Central): a vertical wheel of items
// (their toString), dragged to choose one; cyclic wheels wrap around.
package com.aigestudio.wheelpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class WheelPicker extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float itemHeight;
    private List data = new ArrayList();
    private int position;
    private boolean cyclic;
    private float downY;
    private OnItemSelectedListener listener;

    public interface OnItemSelectedListener {
        void onItemSelected(WheelPicker picker, Object data, int position);
    }

    public WheelPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        itemHeight = 40 * getResources().getDisplayMetrics().density;
        paint.setTextSize(itemHeight / 2);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public List getData() {
        return data;
    }

    public void setData(List data) {
        this.data = data;
        position = Math.max(0, Math.min(position, data.size() - 1));
        invalidate();
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
    }

    public int getCurrentItemPosition() {
        return position;
    }

    /** Selects without calling the listener; animated only changes how it would look. */
    public void setSelectedItemPosition(int position, boolean animated) {
        this.position = Math.max(0, Math.min(position, data.size() - 1));
        invalidate();
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    /** Moves the selection by steps, wrapping on cyclic wheels, and reports a change. */
    private void scrollBy(int steps) {
        int size = data.size();
        if (size == 0 || steps == 0) return;
        int next = cyclic ? ((position + steps) % size + size) % size : Math.max(0, Math.min(position + steps, size - 1));
        if (next == position) return;
        position = next;
        invalidate();
        if (listener != null) listener.onItemSelected(this, data.get(position), position);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_UP) {
            // Steps count the whole item heights dragged, and the listener fires on every step
            // while the finger moves; the library's wheel flings and snaps with a scroller and
            // reports a selection only once the scroll stops, neither of which this stub does.
            int steps = (int) ((downY - event.getY()) / itemHeight);
            if (steps != 0) {
                downY -= steps * itemHeight;
                scrollBy(steps);
            }
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize((int) (itemHeight * 5), heightMeasureSpec));
    }

    /** The selected item in the middle, its neighbours above and below in grey. */
    @Override
    protected void onDraw(Canvas canvas) {
        int size = data.size();
        float centerY = getHeight() / 2f;
        for (int offset = -2; offset <= 2; offset++) {
            int index = position + offset;
            if (cyclic && size > 0) index = (index % size + size) % size;
            if (index < 0 || index >= size) continue;
            paint.setColor(offset == 0 ? Color.BLACK : Color.GRAY);
            canvas.drawText(String.valueOf(data.get(index)), getWidth() / 2f, centerY + offset * itemHeight + itemHeight / 4, paint);
        }
    }
}
