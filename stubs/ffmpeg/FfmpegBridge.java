// Stands in for the FFmpeg command bridge (its library holds only native code): runs Debian's ffmpeg
// with the given arguments and reports the return code on the main thread.
package ffmpeg;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class FfmpegBridge {
    private static final AtomicLong ids = new AtomicLong();

    public interface ExecuteCallback {
        void apply(long executionId, int returnCode);
    }

    /** Returns the execution id at once; the callback gets 0 on success, ffmpeg's code or -1 otherwise. */
    public static long executeAsync(String[] arguments, ExecuteCallback callback) {
        final long id = ids.incrementAndGet();
        final List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-nostdin"));
        command.addAll(Arrays.asList(arguments));
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            int rc;
            try {
                rc = new ProcessBuilder(command).redirectErrorStream(true)
                        .redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
            } catch (Exception e) {
                Log.e("FfmpegBridge", "ffmpeg failed: " + e);
                rc = -1;
            }
            final int returnCode = rc;
            main.post(() -> callback.apply(id, returnCode));
        }, "ffmpeg-" + id).start();
        return id;
    }
}
