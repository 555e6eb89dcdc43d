// Stands in for the video trimmer library's OnTrimVideoListener (not served).
package trimmer;

public interface OnTrimVideoListener {
    /** The chosen range, in milliseconds from the start of the video. */
    void onTrim(long startMs, long endMs);

    void onCancel();
}
