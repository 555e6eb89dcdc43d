/*
 * Copies a stream while reporting progress. The output is wrapped in a CountingOutputStream whose
 * afterWrite hook passes the running byte total to the listener, then IOUtils.copy runs with a 64
 * KiB buffer. Neither stream is closed here.
 */
package app.media;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.CountingOutputStream;

public abstract class StreamUtils {
    /**
     * copy the stream, and invoke the listener
     */
    public static void copyWithProgress(InputStream input, OutputStream output,
                                        final ProgressListener listener) throws IOException {
        // A null listener is rejected before any bytes are read.
        if (listener == null) {
            throw new IllegalArgumentException("listener should not be null, if you don't want listener, use @copy(in,out) one");
        }
        CountingOutputStream countingOutput = new CountingOutputStream(output) {
            @Override
            public void afterWrite(int n) throws IOException {
                super.afterWrite(n);
                // The listener gets the cumulative count, not the size of this write, and is
                // called on the copying thread after every chunk.
                listener.onBytesCopied(getByteCount());
            }
        };
        // 65536 bytes is 64 KiB, the most that one read and write moves, so progress updates come
        // at least that often.
        int bufferSize = 65536;
        IOUtils.copy(input, countingOutput, bufferSize);
    }

    /**
     * Callback that receives the total number of bytes written so far.
     */
    public interface ProgressListener {
        void onBytesCopied(long bytes);
    }
}
