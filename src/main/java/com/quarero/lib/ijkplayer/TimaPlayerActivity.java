/*
 * Video player screen that reads a PlayerConfig2 and a Playlist from its starting Intent, applies
 * the config to a MediaPlayerWrapper and plays the playlist's current item. Completion, next and
 * previous each stop the player and load a neighbouring item, the Playlist wrapping around at both
 * ends. Local broadcasts can swap the playlist or close the screen, lifecycle and back events go
 * to the wrapper, and landscape hides the system bars.
 */
package com.quarero.lib.ijkplayer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;

import com.blankj.utilcode.util.ToastUtils;

import res.LayoutRes;
import res.StringRes;

import java.util.List;

import player.MediaPlayerWrapper;
import player.PlaybackListener;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class TimaPlayerActivity extends Activity implements PlaybackListener {
    public PlayerConfig2 config;
    public Playlist playlist;
    public MediaPlayerWrapper mediaPlayer;
    public BroadcastReceiver receiver;

    /**
     * Shared by start-up, completion and next or previous; a null player or a null item, which
     * Playlist returns for an empty list, shows an error toast and closes the Activity instead of
     * playing.
     */
    public final void loadItem(MediaItem2 mediaItem) {
        if (mediaPlayer == null || mediaItem == null) {
            ToastUtils.showShort(StringRes.invalidPlayData);
            finish();
            return;
        }

        mediaPlayer.setTitle(mediaItem.title);
        mediaPlayer.play(mediaItem.url);
    }

    public final void enterFullscreen() {
        // Hides the status and navigation bars and lets content lay out beneath them; the sticky
        // immersive flag makes bars reappear only briefly after an edge swipe.
        int visibility = View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        getWindow().getDecorView().setSystemUiVisibility(visibility);
    }

    public final void exitFullscreen() {
        // SYSTEM_UI_FLAG_VISIBLE is 0, so this clears every flag set by enterFullscreen.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    @Override
    public void onBackPressed() {
        if (mediaPlayer != null) {
            // The wrapper gets the first chance at back presses; true means it consumed the event
            // and the Activity stays open.
            if (mediaPlayer.onBackPressed()) {
                return;
            }
        }

        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (mediaPlayer != null) {
            mediaPlayer.onConfigurationChanged(newConfig);
        }

        // Landscape enters immersive fullscreen; any other orientation, including undefined,
        // restores the bars.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            enterFullscreen();
        } else {
            exitFullscreen();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must run before setContentView, as the framework requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.playerActivity);

        Intent intent = getIntent();
        config = intent.getParcelableExtra("config");
        playlist = intent.getParcelableExtra("play_list");

        if (config == null || playlist == null) {
            ToastUtils.showShort(StringRes.invalidPlayData);
            finish();
            return;
        }

        // A wrapper that throws while being built ends the Activity with a toast and leaves
        // mediaPlayer null, which is why later callbacks check for null.
        try {
            mediaPlayer = new MediaPlayerWrapper(this);
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.showShort(StringRes.playerInitFailed);
            finish();
            return;
        }

        mediaPlayer.setPlaybackListener(this);
        mediaPlayer.setLooping(config.loop);
        mediaPlayer.setTimeout(config.timeoutMs);
        mediaPlayer.setSubtitlesEnabled(config.enableSubtitles);
        mediaPlayer.setLogEnabled(config.enableLog);
        mediaPlayer.setHardwareDecode(config.hardwareDecode);
        mediaPlayer.setShowControls(config.showControls);
        // A null or empty scale mode from the parcel falls back to "fitParent", the same value as
        // the field's default.
        mediaPlayer.setScaleType(TextUtils.isEmpty(config.scaleMode) ? "fitParent" : config.scaleMode);
        // On completion the next item is loaded; advance wraps to the first item after the last
        // one.
        mediaPlayer.setOnCompletion(new Runnable() {
            @Override
            public void run() {
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                    loadItem(playlist.advance());
                }
            }
        });

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the two actions in the filter below are delivered, each matched by its
                // exact string. A new playlist takes effect at the next navigation; the item now
                // playing is not reloaded.
                switch (intent.getAction()) {
                    case "om.tima.carnet.ijkplayer.TimaPlayerActivity.ACTION_UPDATE_PLAYLIST":
                        playlist = intent.getParcelableExtra("play_list");
                        break;

                    case "om.tima.carnet.ijkplayer.TimaPlayerActivity.ACTION_STOP_PLAYER":
                        finish();
                        break;
                }
            }
        };

        IntentFilter filter = new IntentFilter("om.tima.carnet.ijkplayer.TimaPlayerActivity.ACTION_STOP_PLAYER");
        filter.addAction("om.tima.carnet.ijkplayer.TimaPlayerActivity.ACTION_UPDATE_PLAYLIST");
        // LocalBroadcastManager delivers only broadcasts sent inside this app process; onDestroy
        // removes the registration.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        // Playback starts with the item at the playlist's stored index, clamped into range by
        // currentItem.
        loadItem(playlist.currentItem());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);

        if (mediaPlayer != null) {
            mediaPlayer.onDestroy();
        }
    }

    @Override
    public void onNextClicked() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            // The old stream is stopped before the next URL is played; loadItem closes the screen
            // if the list is empty.
            loadItem(playlist.advance());
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mediaPlayer != null) {
            mediaPlayer.onPause();
        }
    }

    @Override
    public void onPreviousClicked() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            // rewind wraps from the first item to the last.
            loadItem(playlist.rewind());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mediaPlayer != null) {
            mediaPlayer.onResume();
        }
    }

    /**
     * Launch settings. The Parcel constructor overwrites every field default, and it must read the
     * same fields in the same order and types that writeToParcel writes, since a Parcel carries no
     * field names.
     */
    public static class PlayerConfig2 implements Parcelable {
        public boolean mute = false;
        public boolean autoPlay = true;
        public boolean enableSubtitles = true;
        public boolean keepScreenOn = true;
        public boolean hardwareDecode = true;
        public boolean showControls = true;
        public boolean loop = true;
        public long timeoutMs = 5_000L;
        public String scaleMode = "fitParent";
        public boolean enableLog = false;

        public PlayerConfig2(Parcel in) {
            // Booleans travel as single bytes, 1 for true and 0 for false; any non-zero byte reads
            // as true.
            mute = in.readByte() != 0;
            autoPlay = in.readByte() != 0;
            enableSubtitles = in.readByte() != 0;
            keepScreenOn = in.readByte() != 0;
            hardwareDecode = in.readByte() != 0;
            showControls = in.readByte() != 0;
            loop = in.readByte() != 0;
            timeoutMs = in.readLong();
            scaleMode = in.readString();
            enableLog = in.readByte() != 0;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeByte((byte) (mute ? 1 : 0));
            dest.writeByte((byte) (autoPlay ? 1 : 0));
            dest.writeByte((byte) (enableSubtitles ? 1 : 0));
            dest.writeByte((byte) (keepScreenOn ? 1 : 0));
            dest.writeByte((byte) (hardwareDecode ? 1 : 0));
            dest.writeByte((byte) (showControls ? 1 : 0));
            dest.writeByte((byte) (loop ? 1 : 0));
            dest.writeLong(timeoutMs);
            dest.writeString(scaleMode);
            dest.writeByte((byte) (enableLog ? 1 : 0));
        }

        public static final Creator<PlayerConfig2> CREATOR =
                new Creator<PlayerConfig2>() {
                    @Override
                    public PlayerConfig2 createFromParcel(Parcel in) {
                        return new PlayerConfig2(in);
                    }

                    @Override
                    public PlayerConfig2[] newArray(int size) {
                        return new PlayerConfig2[size];
                    }
                };
    }

    /**
     * One playable entry: the url passed to the player and the title shown with it, written and
     * read in that order.
     */
    public static class MediaItem2 implements Parcelable {
        public String url;
        public String title;

        public MediaItem2(Parcel in) {
            url = in.readString();
            title = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(url);
            dest.writeString(title);
        }

        public static final Creator<MediaItem2> CREATOR =
                new Creator<MediaItem2>() {
                    @Override
                    public MediaItem2 createFromParcel(Parcel in) {
                        return new MediaItem2(in);
                    }

                    @Override
                    public MediaItem2[] newArray(int size) {
                        return new MediaItem2[size];
                    }
                };
    }

    public static class Playlist implements Parcelable {
        public int index;
        public List<MediaItem2> items;

        public Playlist(Parcel in) {
            // Items are read first and the index second, mirroring writeToParcel.
            items = in.createTypedArrayList(MediaItem2.CREATOR);
            index = in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeTypedList(items);
            dest.writeInt(index);
        }

        public static final Creator<Playlist> CREATOR =
                new Creator<Playlist>() {
                    @Override
                    public Playlist createFromParcel(Parcel in) {
                        return new Playlist(in);
                    }

                    @Override
                    public Playlist[] newArray(int size) {
                        return new Playlist[size];
                    }
                };

        /**
         * Returns null for an empty list, otherwise clamps the stored index into range and saves
         * it: with 3 items, 5 becomes 2 and -1 becomes 0. All three navigation methods lock the
         * Playlist instance, so index updates do not interleave.
         */
        public final synchronized MediaItem2 currentItem() {
            int count = items.size();

            if (count == 0) {
                return null;
            }

            if (index < 0) {
                index = 0;
            } else if (index > count - 1) {
                index = count - 1;
            }

            return items.get(index);
        }

        /**
         * Moves forward with wrap-around: with 3 items, index 2 becomes 0 and index 0 becomes 1.
         * On an empty list the index is set to 0 and currentItem returns null.
         */
        public final synchronized MediaItem2 advance() {
            int count = items.size();

            if (index >= (count - 1)) {
                index = 0;
            } else {
                ++index;
            }

            return currentItem();
        }

        /**
         * Moves back with wrap-around: with 3 items, index 0 becomes 2. On an empty list the index
         * becomes -1, and currentItem returns null without changing it.
         */
        public final synchronized MediaItem2 rewind() {
            int count = items.size();

            if (index <= 0) {
                index = count - 1;
            } else {
                --index;
            }

            return currentItem();
        }
    }
}
