/*
 * Starts an ffmpeg command through FfmpegBridge and turns its numeric return code into
 * CommandCallback calls. onStart fires before launch. The bridge's execution id is returned, or -1
 * if launching threw.
 */
package media.thumbnail;

import ffmpeg.FfmpegBridge;

import android.util.Log;

public abstract class FfmpegRunner {
    public static long execute(String[] command, CommandCallback callback) {
        callback.onStart();
        try {
            return FfmpegBridge.executeAsync(command, (executionId, returnCode) -> {
                handleResult(callback, executionId, returnCode);
            });
        } catch (Exception e) {
            Log.d("FFMpegKit", "Error exec ffmpg:" + e.getMessage());
            // A launch exception reports failure without ever calling onFinish.
            callback.onFailure("Failed:" + e.getMessage());
            return -1;
        }
    }

    public static void handleResult(CommandCallback callback,long executionId, int returnCode) {
        // Only code 0 counts as success, and onFinish follows either outcome.
        if (returnCode == 0)
            callback.onSuccess("OK");
        else
            callback.onFailure("Failed:" + returnCode);
        callback.onFinish();
    }

}
