package com.quarero.app.common.medialist;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Dashboards (job 17): the gauges animate to the value and draw it. */
@RunWith(RobolectricTestRunner.class)
public class DashboardsTest {
    /** Keeps the lit arc's sweep and the last rotation a dashboard draws. */
    static class Recorder extends Canvas {
        float sweep;
        float rotation;

        @Override public void drawArc(RectF oval, float start, float sweep, boolean center, Paint paint) {
            this.sweep = sweep;
        }

        @Override public void rotate(float degrees) {
            rotation = degrees;
        }
    }

    private static Recorder drawAfter(View view, Runnable set) {
        view.layout(0, 0, 200, 200);
        set.run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Recorder canvas = new Recorder();
        view.draw(canvas);
        return canvas;
    }

    @Test
    public void speedGaugeSweepsToTheSpeed() {
        SpeedDashboard gauge = new SpeedDashboard(RuntimeEnvironment.getApplication());
        // 40 km/h steps up one unit each 50 ms: pointer and lit arc end at 40 * 1.125 degrees
        Recorder canvas = drawAfter(gauge, () -> gauge.setSpeed(40.7f));
        assertEquals(45f, canvas.sweep, 0f);
        assertEquals(45f, canvas.rotation, 0f);
    }

    @Test
    public void compassTurnsTheShortWay() {
        CompressDashboard compass = new CompressDashboard(RuntimeEnvironment.getApplication());
        assertEquals(-90f, drawAfter(compass, () -> compass.setAngle(90)).rotation, 0f);
        // from 90 to 350 is shorter back through 0: the ring ends at -10, drawn as a +10 turn
        assertEquals(10f, drawAfter(compass, () -> compass.setAngle(350)).rotation, 0f);
    }
}
