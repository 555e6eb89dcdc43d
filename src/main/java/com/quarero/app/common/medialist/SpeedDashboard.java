/*
 * Draws a speedometer from a background bitmap, a 270-degree arc track with a highlighted part,
 * and a pointer bitmap turned about the view centre. setSpeed clamps the request to 0..240 and
 * stores it as targetSpeed. refresh then moves currentSpeed one unit toward it every 50 ms through
 * a Handler message until the two match, recomputing the angles at each step. onSizeChanged fits
 * the rectangles and stroke widths to the view and resets the target to 0.
 */
package com.quarero.app.common.medialist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import res.DrawableRes;

public class SpeedDashboard extends View {
    private RectF lineRect;
    private Paint lineLightPaint;
    private Paint linePaint;
    private float lineDegree;

    private TextPaint mTextPaint;
    private float mTextWidth;
    private float mTextY;

    private Bitmap bg;
    private Bitmap pointer;
    private Paint paint;
    private Rect rect;

    private String speedStr = "0";
    private float pointerDegree;
    private int w;
    /**
     * Degrees per speed unit: 240 * 1.125 = 270, so full speed sweeps the whole arc drawn in
     * onDraw.
     */
    private static final float speedStep = 1.125f;


    private Handler handler;
    private static final int WHAT_REFRESH = 1;
    private static final int MAX_SPEED = 240;
    private int targetSpeed;
    /**
     * Starting at -1, below any clamped target, means the first setSpeed(0) still steps the value
     * once, to 0.
     */
    private int currentSpeed = -1;
    private int currentLineSpeed = -1;

    public SpeedDashboard(Context context) {
        super(context);
        init(null, 0);
    }

    public SpeedDashboard(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public SpeedDashboard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        // The callback runs on the Looper of the thread that builds the view, so refresh and
        // onDraw run on the same thread.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == WHAT_REFRESH) {
                    refresh();
                }
                return true;
            }
        });

        rect = new Rect();

        lineRect = new RectF();

        bg = BitmapFactory.decodeResource(getResources(), DrawableRes.dashboard_bg);
        pointer = BitmapFactory.decodeResource(getResources(), DrawableRes.dashboard_pointer);

        paint = new Paint();
        paint.setAntiAlias(true);

        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(Color.parseColor("#545450"));
        linePaint.setStrokeWidth(9);

        lineLightPaint = new Paint();
        lineLightPaint.setAntiAlias(true);
        lineLightPaint.setStyle(Paint.Style.STROKE);
        lineLightPaint.setColor(Color.parseColor("#76D3FD"));
        lineLightPaint.setStrokeWidth(8);


        mTextPaint = new TextPaint();
        mTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setTextAlign(Paint.Align.LEFT);
        mTextPaint.setTextSize(30);
        mTextPaint.setColor(Color.WHITE);
    }

    private String lastStr = null;

    /**
     * Each call makes one step and posts the next while target and current differ; once they are
     * equal nothing is posted and the loop stops. Example: target 100 from 40 gives currentSpeed
     * 41 and pointerDegree 46.125, with the next call 50 ms later.
     */
    private void refresh() {
        if (targetSpeed > currentSpeed) {
            currentSpeed += 1;
            currentSpeed = Math.min(currentSpeed, targetSpeed);
            // This counter moves two units per step but is clamped to the target as well, so it
            // never overshoots.
            currentLineSpeed += 2;
            currentLineSpeed = Math.min(currentLineSpeed, targetSpeed);
            handler.sendEmptyMessageDelayed(WHAT_REFRESH, 50);
        } else if (targetSpeed < currentSpeed) {
            currentSpeed -= 1;
            currentSpeed = Math.max(currentSpeed, targetSpeed);
            currentLineSpeed -= 2;
            currentLineSpeed = Math.max(currentLineSpeed, targetSpeed);
            handler.sendEmptyMessageDelayed(WHAT_REFRESH, 50);
        }

        this.speedStr = String.valueOf(currentSpeed);
        this.mTextWidth = mTextPaint.measureText(speedStr);

        pointerDegree = currentSpeed * speedStep;
        lineDegree = currentLineSpeed * speedStep;

        Log.d("Vkrun", "pointerDegree:" + pointerDegree + "currentSpeed:" + currentSpeed + ", targetSpeed:" + targetSpeed);
        // A redraw is requested only when the shown number changed, so a call that leaves
        // currentSpeed as it was costs no frame.
        if (speedStr.equals(lastStr)) {
            return;
        }
        lastStr = speedStr;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawBitmap(bg, null, rect, paint);
        // Android measures angles clockwise from three o'clock, so a track starting at 135 degrees
        // runs from lower left, over the top, to lower right.
        canvas.drawArc(lineRect, 135, 270, false, linePaint);
        canvas.drawArc(lineRect, 135, pointerDegree, false, lineLightPaint);
        // Save and restore confine the rotation to the pointer bitmap.
        canvas.save();
        canvas.rotate(pointerDegree, rect.centerX(), rect.centerY());
        canvas.drawBitmap(pointer, null, rect, paint);
        canvas.restore();
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        rect.set(0, 0, w, h);
        this.w = w;
        mTextPaint.setTextSize(h / 5f);
        linePaint.setStrokeWidth(h / 50f);
        lineLightPaint.setStrokeWidth(h / 50f);
        mTextY = h * 0.6127f;
        lineRect.set(w * 0.20318f, h * 0.20318f, w - w * 0.20318f, h - h * 0.20318f);

        // Every resize sets the target back to 0 and restarts stepping from the value being shown.
        setSpeed(0);
    }

    public void setSpeed(float speed) {
        if (speed < 0) {
            speed = 0;
        } else if (speed > MAX_SPEED) {
            speed = MAX_SPEED;
        }
        // Fractional speeds are truncated, e.g. 59.9 becomes 59.
        targetSpeed = (int)speed;

        // Only a rise of more than 50 units jumps straight to the target; smaller rises and every
        // fall are animated. From 0 to 120 jumps, while from 120 to 0 steps down over 120 calls,
        // about six seconds.
        if (targetSpeed - currentSpeed > 50) {
            currentSpeed = targetSpeed;
            currentLineSpeed = targetSpeed;
        }
        // A step still queued for the earlier target is dropped, so one loop runs at a time.
        handler.removeMessages(WHAT_REFRESH);
        refresh();
    }
}
