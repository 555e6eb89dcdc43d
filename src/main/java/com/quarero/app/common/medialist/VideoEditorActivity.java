/*
 * Trims a video for sharing. onCreate takes the path from the DIRECT_SHARE_VIDEO extra, empties
 * the share folder in the cache directory and builds a VideoTrimmerView in the panel. Input
 * without an .mp4 extension is first remuxed by ffmpeg into temp_cache.mp4, and the trimmer then
 * plays that copy. When the user confirms a range, ffmpeg cuts it into sns_result.mp4 and
 * ShareMediaActivity opens with that path. Lifecycle callbacks pause, resume and destroy the
 * trimmer, and one loading dialog covers both ffmpeg runs.
 */
package com.quarero.app.common.medialist;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.blankj.utilcode.util.ToastUtils;
import com.quarero.app.common.helper.BaseActivity;

import res.IdRes;
import res.LayoutRes;
import res.StringRes;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

import dialog.LoadingDialog;

import media.thumbnail.CommandCallback;
import media.thumbnail.FfmpegRunner;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

import trimmer.OnTrimVideoListener;
import trimmer.TrimmerConfig;
import trimmer.VideoTrimmerView;

public class VideoEditorActivity extends BaseActivity {

    private static final String TAG = "VideoEditorActivity";

    private String inFile;
    private LinearLayout panel;
    private String outVideo;

    public static final String DATA_DIRECT_SHARE_VIDEO = "DIRECT_SHARE_VIDEO";
    public static final String DATA_DISPLAY_TO_SHARE = "DISPLAY_TO_SHARE";
    private static final String CACHE_SHARE = "share";
    private VideoTrimmerView trimmerView;
    private boolean needReload = false;

    private LoadingDialog loadingDialog;

    private Activity act;

    /**
     * Returns null when the extra is absent or names no existing file.
     */
    private String loadInFile() {
        String videoPath = getIntent().getStringExtra(DATA_DIRECT_SHARE_VIDEO);
        if (videoPath != null && new File(videoPath).exists()) {
            return videoPath;
        }
        return null;
    }

    private void toast(String msg) {
        ToastUtils.showShort(msg);
    }

    /*
     * 准备转化开始文件的缓存文件夹
     */
    private void prepareCacheFolder() {
        // Deleting and recreating the folder removes the outputs of an earlier run before new ones
        // are written.
        try {
            File share = FileUtils.getFile(getCacheDir().getAbsolutePath()
                + File.separator + CACHE_SHARE);
            FileUtils.deleteDirectory(share);
            FileUtils.forceMkdir(share);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void convertToMP4(String src, String dest, CommandCallback callback) {
        // The audio codec follows inFile's extension: "clip.MOV" matches case-insensitively and
        // gets "aac", while any other extension copies the audio stream. Video is always
        // stream-copied, and "-y" overwrites the destination.
        String type = FilenameUtils.getExtension(inFile);
        FfmpegRunner.execute(new String[]{"-i", src, "-vcodec", "copy", "-acodec",
            type.equalsIgnoreCase("mov") ? "aac" : "copy", dest, "-y"},
            callback);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        act = this;
        inFile = loadInFile();
        // Finishing before setContentView means none of the views below are looked up when there
        // is no input.
        if (inFile == null) {
            toast(getString(StringRes.err_no_data_trim));
            finish();
            return;
        }

        prepareCacheFolder();
        outVideo = getCacheDir().getAbsolutePath() + File.separator + CACHE_SHARE + "/sns_result.mp4";

        setContentView(LayoutRes.activity_video_editor);

        panel = findViewById(IdRes.playerPannel);

        reloadTrimmer();
    }

    private void prepareVideo() {
        // The check ignores case, so "a.MP4" counts as mp4 and is loaded directly.
        boolean needConvert = ! FilenameUtils.getExtension(inFile).equalsIgnoreCase("mp4");
        if (needConvert) {
            String tmpfile = getCacheDir().getAbsolutePath() + File.separator + CACHE_SHARE + "/temp_cache.mp4";
            convertToMP4(inFile, tmpfile, new CommandCallback() {
                @Override
                public void onFailure(String s) {
                    // On failure the output is only logged; the trimmer gets no video URI.
                    Log.d(TAG, "SUCCESS with output : " + s);
                }

                @Override
                public void onSuccess(String message) {
                    Log.d(TAG, "SUCCESS with output : " + message);
                    // Replacing inFile makes later trims read the converted copy, whose .mp4
                    // extension then makes trimVideo copy the audio.
                    inFile = tmpfile;
                    trimmerView.setVideoURI(Uri.parse(inFile));
                }

                @Override
                public void onStart() {
                    Log.d(TAG, "onStart");
                    // With a null message the dialog shows no text during conversion.
                    showLoading(null);
                }

                public void onProgress(String message) {
                    Log.d(TAG, "onProgress ffmpeg:" + message);
                }

                @Override
                public void onFinish() {
                    Log.d(TAG, "onFinish");
                    hideLoading();
                }
            });
        } else {
            trimmerView.setVideoURI(Uri.parse(inFile));
        }
    }

    private void reloadTrimmer() {
        // Releasing first keeps at most one trimmer in the panel.
        releaseTrimmer();
        TrimmerConfig config = new TrimmerConfig();
        config.setup(this, 15, 10, true);
        trimmerView = new VideoTrimmerView(this, config);
        panel.addView(trimmerView, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));

        trimmerView.setOnTrimVideoListener(new OnTrimVideoListener() {

            @Override
            public void onTrim(long start, long end) {
                // The trimmer reports start and end, but ffmpeg takes a duration, so end - start
                // is passed: 2500 and 12500 ms give 10000.
                trimVideo(inFile, start, end - start, outVideo);
            }

            @Override
            public void onCancel() {
                onBackPressed();
            }
        });
        prepareVideo();
    }


    @Override
    public void onPause() {
        super.onPause();
        // pauseTrimmer also calls setRestoreState(true) on the view before it is resumed.
        pauseTrimmer();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumeTrimmer();
        if (needReload) {
            reloadTrimmer();
            needReload = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseTrimmer();
    }

    private void releaseTrimmer() {
        if (trimmerView != null) {
            trimmerView.pause();
            trimmerView.destroy();
            panel.removeView(trimmerView);
            trimmerView = null;
        }
    }

    private void pauseTrimmer() {
        if (trimmerView != null) {
            trimmerView.pause();
            trimmerView.setRestoreState(true);
        }
    }

    private void resumeTrimmer() {
        if (trimmerView != null) {
            trimmerView.resume();
        }
    }

    private void showLoading(String msg) {
        // Created once and reused by every later show.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }
        loadingDialog.setMessage(msg);
        loadingDialog.show();
    }

    private void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    //裁剪开始
    private void trimVideo(String input, long start, long duration,
                           String output) {
        String type = FilenameUtils.getExtension(inFile);
        String acodec = type.equalsIgnoreCase("mov") ? "aac" : "copy";
        // Milliseconds become seconds, formatted with Locale.US so the decimal mark is always a
        // dot: 2500 becomes "2.500000". "-ss" and "-t" come before "-i", so ffmpeg applies them to
        // reading the input.
        String[] cmd = new String[]{"-ss", String.format(Locale.US, "%f",
            (start / 1000f)), "-t", String.format(Locale.US, "%f", (duration / 1000f)),
            "-i", input, "-vcodec", "copy", "-acodec",
            acodec, output, "-y"};
        Log.d(TAG, "CMD:" + Arrays.toString(cmd));

        FfmpegRunner.execute(cmd, new CommandCallback() {
            @Override
            public void onFailure(String s) {
                Log.d(TAG, "SUCCESS with output : " + s);
                toast(getString(StringRes.err_can_not_trim_source));
            }

            @Override
            public void onSuccess(String message) {
                Log.d(TAG, "SUCCESS with output : " + message);
                toast(getString(StringRes.info_video_trimmed));
                // goShare finishes this activity, so Back from the share screen does not return
                // here.
                goShare();
            }

            @Override
            public void onStart() {
                Log.d(TAG, "onStart");
                showLoading(getString(StringRes.msg_trimming_video));
            }

            public void onProgress(String message) {
                Log.d(TAG, "onProgress ffmpeg:" + message);
            }

            @Override
            public void onFinish() {
                Log.d(TAG, "onFinish");
                hideLoading();
            }
        });
    }

    private void goShare() {
        Intent intent = new Intent(act, ShareMediaActivity.class);
        intent.putExtra("TRIMMED_VIDEO_URL", outVideo);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // The trimmer's cancel callback also lands here, so cancelling and Back both end with
        // RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        finish();
    }
}
