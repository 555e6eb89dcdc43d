// Stands in for the video trimmer library's VideoTrimmerView (not served): a looping preview, two bars for
// the start and the end within the video's length, and cancel/confirm buttons.
package trimmer;

import android.content.Context;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quarero.lib.ijkplayer.IjkVideoView;

import java.util.Locale;

public class VideoTrimmerView extends LinearLayout {
    private final TrimmerConfig config;
    private final IjkVideoView preview;
    private final TextView rangeLabel;
    private final SeekBar startBar, endBar;
    private OnTrimVideoListener listener;
    private long duration, start, end;
    private boolean restoreState;

    public VideoTrimmerView(Context context, TrimmerConfig config) {
        super(context);
        this.config = config;
        setOrientation(VERTICAL);
        preview = new IjkVideoView(context);
        addView(preview, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        rangeLabel = new TextView(context);
        addView(rangeLabel);
        startBar = addBar(true);
        endBar = addBar(false);
        LinearLayout buttons = new LinearLayout(context);
        addButton(buttons, android.R.string.cancel).setOnClickListener(v -> {
            if (listener != null) listener.onCancel();
        });
        addButton(buttons, android.R.string.ok).setOnClickListener(v -> {
            if (listener != null && duration > 0) listener.onTrim(start, end);
        });
        addView(buttons);
        preview.setOnPreparedListener(mp -> {
            mp.setLooping(true);
            duration = mp.getDuration();
            startBar.setMax((int) duration);
            endBar.setMax((int) duration);
            setRange(0, Math.min(duration, config.maxDurationMs), false);
            if (config.autoPlay) preview.start();
        });
    }

    private SeekBar addBar(final boolean isStart) {
        SeekBar bar = new SeekBar(getContext());
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) setRange(isStart ? progress : start, isStart ? end : progress, isStart);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                preview.pause();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                preview.seekTo((int) start);
                preview.start();
            }
        });
        addView(bar);
        return bar;
    }

    private static Button addButton(LinearLayout row, int text) {
        Button button = new Button(row.getContext());
        button.setText(text);
        row.addView(button, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return button;
    }

    /** Keeps min <= end - start <= max inside the video; the bar not moved gives way. */
    private void setRange(long newStart, long newEnd, boolean startMoved) {
        long min = Math.min(config.minDurationMs, duration);
        if (startMoved) {
            start = Math.max(0, Math.min(newStart, duration - min));
            end = Math.min(duration, Math.max(start + min, Math.min(newEnd, start + config.maxDurationMs)));
        } else {
            end = Math.max(min, Math.min(newEnd, duration));
            start = Math.max(0, Math.min(end - min, Math.max(newStart, end - config.maxDurationMs)));
        }
        startBar.setProgress((int) start);
        endBar.setProgress((int) end);
        rangeLabel.setText(String.format(Locale.ENGLISH, "%.1f s - %.1f s", start / 1000f, end / 1000f));
    }

    public void setVideoURI(Uri uri) {
        preview.setVideoPath(uri.toString());
    }

    public void setOnTrimVideoListener(OnTrimVideoListener listener) {
        this.listener = listener;
    }

    public void setRestoreState(boolean restoreState) {
        this.restoreState = restoreState;
    }

    public void pause() {
        preview.pause();
    }

    /** Playback comes back only when the state was marked to be restored. */
    public void resume() {
        if (restoreState) preview.start();
        restoreState = false;
    }

    public void destroy() {
        preview.stopPlayback();
    }
}
