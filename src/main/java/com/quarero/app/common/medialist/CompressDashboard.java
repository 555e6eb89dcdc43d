/*
 * Custom dial view that sweeps toward an angle in small animated steps. Drawing stacks a
 * background, then inside an offscreen layer a line image with a rotated mask cut out of it, then
 * the compass letters. setAngle picks the target, and refresh moves currentAngle 5 degrees per 50
 * ms message until it meets the target, redrawing each step. onSizeChanged sets the drawing bounds
 * and resets the target to 0.
 */
package com.quarero.app.common.medialist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import res.DrawableRes;

public class CompressDashboard extends View {
    
    private static final int MAX_ANGLE = 360;
    public CompressDashboard(Context context) {
        super(context);
        
        init(null, 0);
    }

    public CompressDashboard(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public CompressDashboard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private Handler handler;
    private static final int WHAT_REFRESH = 1;

    private Bitmap bg, line, lineMask, eswn;
    private int w;
    /**
     * May leave the 0..359 range after the shorter-way adjustment in setAngle.
     */
    private int currentAngle;
    private int targetAngle;
    private Rect rect;
    private RectF rectF;
    private Paint paint;

    private PorterDuffXfermode maskDuffXfermode;

    private void init(AttributeSet attrs, int defStyle) {
        // Bound to the looper of the constructing thread, which receives the delayed refresh
        // messages.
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
        rectF = new RectF();
        bg = BitmapFactory.decodeResource(getResources(), DrawableRes.dashboard_bg);
        line = BitmapFactory.decodeResource(getResources(), DrawableRes.dashboard_line);
        lineMask = BitmapFactory.decodeResource(getResources(), DrawableRes.dashboard_line_mask);
        eswn = BitmapFactory.decodeResource(getResources(), DrawableRes.dashboard_eswn);
        maskDuffXfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);
        paint = new Paint();
        paint.setAntiAlias(true);
    }

    /**
     * Steps 5 degrees and clamps so the target is never overshot; from 0 toward 12 it goes 5, 10,
     * 12 and then stops scheduling.
     */
    private void refresh() {
        if (targetAngle > currentAngle) {
            currentAngle += 5;
            currentAngle = Math.min(currentAngle, targetAngle);
            handler.sendEmptyMessageDelayed(WHAT_REFRESH, 50);
        } else if (targetAngle < currentAngle) {
            currentAngle-= 5;
            currentAngle = Math.max(currentAngle, targetAngle);
            handler.sendEmptyMessageDelayed(WHAT_REFRESH, 50);
        }
        Log.d("Dashboard", "currentAngle:" + currentAngle + ", targetAngle:" + targetAngle);
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawBitmap(bg, null, rect, paint);

        // The offscreen layer confines the DST_OUT erase to the line image, leaving the background
        // already drawn intact.
        canvas.saveLayer(rectF, paint, Canvas.ALL_SAVE_FLAG);
        {
            canvas.drawBitmap(line, null, rect, paint);

            // src bitmap
            canvas.rotate(-currentAngle, rect.centerX(), rect.centerY());
            // DST_OUT erases the line wherever the rotated mask is opaque, so the visible arc
            // follows currentAngle.
            paint.setXfermode(maskDuffXfermode);
            canvas.drawBitmap(lineMask, null, rect, paint);
            // Cleared so the letters draw normally; the rotation stays in effect, so they are
            // drawn rotated until restore.
            paint.setXfermode(null);
            // src bitmap finished
            canvas.drawBitmap(eswn, null, rect, paint);
        }
        canvas.restore();
    }

    @Override
    public void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
        super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);
        rect.set(0, 0, newWidth, newHeight);
        rectF.set(0, 0, newWidth, newHeight);
        w = newWidth;

        // Each resize restarts the animation toward 0.
        setAngle(0);
    }

    /**
     * The fractional part is truncated and the value reduced mod 360, and negative results clamp
     * to 0, so -90 becomes 0 rather than 270.
     */
    public void setAngle(float inputAngle) {
        targetAngle = ((int)inputAngle) % MAX_ANGLE;
        if (targetAngle < 0) {
            targetAngle = 0;
        } else if (targetAngle > MAX_ANGLE) {
            targetAngle = MAX_ANGLE;
        }
        // take the shorter way round
        if (targetAngle - currentAngle > MAX_ANGLE / 2) {
            targetAngle = targetAngle - MAX_ANGLE;
        } else if (targetAngle - currentAngle < -MAX_ANGLE / 2) {
            // From 350, an input of 10 moves currentAngle to -10, so the dial climbs 20 degrees to
            // reach 10.
            currentAngle = currentAngle - MAX_ANGLE;
        }
        refresh();
    }

}
