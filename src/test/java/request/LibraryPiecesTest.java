/*
 * Runs library-facing pieces under Robolectric against the real Glide and WorkManager types:
 * header parsers choosing an image type, a thumbnail coordinator driving two requests, an
 * int-keyed sparse array, and a constraints tracker sorting work ids into met and unmet. Each test
 * builds its own objects and shares no state with the others. The Req double answers its state
 * queries only from counts of begin and clear calls.
 */
package request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.BatteryManager;

import androidx.work.Constraints;
import androidx.work.impl.constraints.WorkConstraintsCallback;
import androidx.work.impl.model.WorkSpec;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import collections.sparse.IntObjectSparseArray;

import com.bumptech.glide.load.ImageHeaderParser;
import com.bumptech.glide.load.ImageHeaderParser.ImageType;
import com.bumptech.glide.load.ImageHeaderParserUtils;
import com.bumptech.glide.load.engine.bitmap_recycle.LruArrayPool;
import com.bumptech.glide.load.resource.bitmap.DefaultImageHeaderParser;
import com.bumptech.glide.load.resource.bitmap.ExifInterfaceImageHeaderParser;
import com.bumptech.glide.request.Request;

import java.io.ByteArrayInputStream;
import java.io.PushbackInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import work.constraints.ConstraintsTracker;

/** Job 21: the library pieces run against the real Glide and WorkManager types. */
@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest {

    /** Counts what the coordinator asks of it. */
    static class Req implements Request {
        /**
         * isRunning and isCleared turn true after the first begin or clear, while isComplete stays
         * false whatever happens.
         */
        int begun, cleared;
        public void begin() { begun++; }
        public void clear() { cleared++; }
        public void pause() {}
        public boolean isRunning() { return begun > 0; }
        public boolean isComplete() { return false; }
        public boolean isCleared() { return cleared > 0; }
        public boolean isAnyResourceSet() { return false; }
        public boolean isEquivalentTo(Request other) { return other == this; }
    }

    @Test
    public void imageTypeFromTheFirstParserThatKnowsAndStreamReset() throws Exception {
        // The Exif-based parser is asked first and in Glide reports UNKNOWN for type queries, so
        // the default parser supplies the answer.
        List<ImageHeaderParser> parsers = Arrays.asList(new ExifInterfaceImageHeaderParser(), new DefaultImageHeaderParser());
        // Zero padding to 26 bytes: the 8-byte signature, then IHDR length, type, width and height
        // at 4 bytes each and a 1-byte bit depth, puts the colour type at offset 25.
        byte[] png = Arrays.copyOf(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10}, 26);
        png[25] = 6; // colour type RGBA
        ByteArrayInputStream in = new ByteArrayInputStream(png);
        assertEquals(ImageType.PNG_A, ImageHeaderParserUtils.getType(parsers, in, new LruArrayPool()));
        // getType must rewind the stream after sniffing, so its first byte is still there to read.
        assertEquals(0x89, in.read());
        // PushbackInputStream lacks mark support, so this takes the path where getType has to
        // buffer the stream itself.
        PushbackInputStream jpeg = new PushbackInputStream(new ByteArrayInputStream(new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF}));
        assertEquals(ImageType.JPEG, ImageHeaderParserUtils.getType(parsers, jpeg, new LruArrayPool()));
    }

    @Test
    public void fullSuccessClearsAnUnfinishedThumbnailAndEndsItsImage() {
        ThumbnailRequestCoordinator c = new ThumbnailRequestCoordinator(new Object(), null);
        Req full = new Req(), thumb = new Req();
        c.setRequests(full, thumb);
        c.begin();
        assertTrue(full.begun == 1 && thumb.begun == 1 && c.isRunning());
        assertTrue(c.canSetImage(thumb));
        // Expected: the thumbnail, still running, is cleared once, and from then on only the full
        // request may set the image or report status.
        c.onRequestSuccess(full);
        assertEquals(1, thumb.cleared);
        assertTrue(c.isComplete() && c.canSetImage(full));
        assertFalse(c.canSetImage(thumb));
        assertFalse(c.canNotifyStatusChanged(thumb));
    }

    @Test
    public void sparseArrayKeepsKeysSortedAndReusesADeletedSlot() {
        IntObjectSparseArray a = new IntObjectSparseArray();
        a.append(5, "a");
        a.append(1, "b");
        a.append(3, "c");
        a.append(3, "d");
        assertEquals("{1=b, 3=d, 5=a}", a.toString());
        // Setting DELETED and garbage by hand imitates removing key 3, leaving slot 1 dead among
        // keys 1, 3 and 5.
        a.values[1] = IntObjectSparseArray.DELETED;
        a.garbage = true;
        assertNull(a.get(3));
        // Key 2 sorts between 1 and 5, so it lands in the dead slot 1.
        a.append(2, "x");
        assertEquals("{1=b, 2=x, 5=a}", a.toString());
    }

    @Test
    public void workIsReadyOnlyWhenNoControllerConstrainsIt() {
        final List<String> met = new ArrayList<>(), notMet = new ArrayList<>();
        // The discharging status makes the charging constraint unmet from the start.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        ConstraintsTracker tracker = new ConstraintsTracker(RuntimeEnvironment.getApplication(),
                new WorkManagerTaskExecutor(Runnable::run), new WorkConstraintsCallback() {
                    public void onAllConstraintsMet(List<String> ids) { met.addAll(ids); }
                    public void onAllConstraintsNotMet(List<String> ids) { notMet.addAll(ids); }
                });
        WorkSpec spec = new WorkSpec("w1", "Worker");
        spec.constraints = new Constraints.Builder().setRequiresCharging(true).build();
        tracker.replace(Collections.singletonList(spec));
        assertEquals(Collections.singletonList("w1"), notMet);
        // w1 still needs charging, so only w2, which no controller tracks, should be reported met.
        tracker.onConstraintMet(Arrays.asList("w1", "w2"));
        assertEquals(Collections.singletonList("w2"), met);
    }
}
