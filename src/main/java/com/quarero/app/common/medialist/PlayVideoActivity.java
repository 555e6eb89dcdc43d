/*
 * Plays one video at a time from a media list and position that HotStatus provides, and lets the
 * user step through the list with wraparound. A popup menu acts on the current item: edit, save
 * as, share, download or delete. onCreate resolves the item into url, isLocalFile and the derived
 * names, then createPlayer configures VideoPlayer2 and starts doPlay. Every later switch of item
 * goes through getCurrentMediaItem, which re-resolves url and names together. Save-as and share
 * first remux the video with ffmpeg into the "share" cache folder, which onCreate empties. On exit
 * the caller receives NEED_REFRESH and LAST_NAME.
 */
package com.quarero.app.common.medialist;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.blankj.utilcode.util.ToastUtils;
import com.quarero.app.Consts;
import com.quarero.app.common.helper.BaseActivity;
import com.quarero.app.common.helper.DrHelper;
import com.quarero.app.common.medialist.beans.MediaItem;
import com.quarero.app.common.medialist.config.HotStatus;
import com.quarero.app.common.medialist.config.MediaConfig;
import com.quarero.app.common.medialist.dao.Cancelable;
import com.quarero.app.common.medialist.dao.MediaDataAccess;
import com.quarero.app.common.medialist.module.ListPopupAdapter;
import com.quarero.app.common.medialist.module.ListPopupItem;

import analytics.Analytics;
import events.AnalyticsEvent;
import dialog.LoadingDialog;
import dialog.MessageDialog;
import dialog.ProgressDialog;
import app.media.HomePauseHelper;
import app.media.MediaUtils;
import app.media.OrientationHelper;
import res.DrawableRes;
import res.IdRes;
import res.LayoutRes;
import res.StringRes;
import player.PlaybackListener;
import player.VideoPlayer2;
import media.thumbnail.CommandCallback;
import media.thumbnail.FfmpegRunner;

import tv.danmaku.ijk.media.player.IMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

import androidx.core.app.ShareCompat;
import androidx.core.content.ContextCompat;

public class PlayVideoActivity extends BaseActivity {

	private static final String TAG = "PlayVideoActivity";

	/**
	 * Stays null until createPlayer runs, so most callbacks null-check it before use.
	 */
	private VideoPlayer2 mPlayer = null;

	private View topBar;
	private TextView tvTitle;

	/**
	 * The playback source, either a local file path or a remote URL; processExactlyUrl rewrites it
	 * whenever the current item changes.
	 */
	private String url;
	private MediaConfig config;
	private String basePath;
	private boolean local;
	/**
	 * Chooses the popup menu: true offers edit, save as and share, false offers download.
	 */
	private boolean isLocalFile;
	/**
	 * This and convertedName come from url in updateNames, so they must be recomputed after every
	 * change to url.
	 */
	private boolean isMP4Ext;
	/**
	 * Set once a download or delete succeeds, and returned to the caller as NEED_REFRESH.
	 */
	private boolean needRefresh;
	private boolean noDelete;
	private String convertedName;
	public HomePauseHelper pausedByHome;

	private static final int FFMPEG_IDLE = -1;
	private static final int FFMPEG_DISABLED = 0;
	private static final int FFMPEG_ENABLED = 1;

	// file operation list
	private List<MediaItem> items;
	private MediaItem currentItem;
	private int currentIdx;

	/**
	 * Row ids for the popup list; the click listener matches the clicked row id against these
	 * values.
	 */
	private static final int ID_EDIT = 0;
	private static final int ID_SAVE_AS = 1;
	private static final int ID_DOWNLOAD = 3;
	private static final int ID_DELETE = 4;
	private static final int ID_SHARE = 5;
	/**
	 * Subfolder of the app cache dir that holds temp_cache.mp4 and renamed copies made for
	 * sharing.
	 */
	private static final String CACHE_SHARE = "share";
	private MessageDialog msgDialog;
	private Handler handler;

	private OrientationHelper visibilityKit;

	private Dialog morePopup;

	private LoadingDialog loadingDialog;
	private Activity act;

	/**
	 * Milliseconds to wait before re-entering fullscreen when focus returns in landscape.
	 */
	private static final int UI_ANIMATION_DELAY = 300;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pausedByHome = HomePauseHelper.create(this);
		setContentView(LayoutRes.activity_play_video, Color.BLACK);

		topBar = findViewById(IdRes.top_bar);
		tvTitle = findViewById(IdRes.tv_title);

		act = this;
		items = HotStatus.getItems();
		currentIdx = HotStatus.getPos();

		// Without a list or a valid position there is nothing to play, so the activity closes at
		// once.
		if (items == null || items.size() == 0 || currentIdx == -1) {
			ToastUtils.showShort(StringRes.no_media);
			finish();
			return;
		}

		// Emptying the share folder here removes converted copies left by earlier sessions.
		prepareCacheFolder();
		
		handler = new Handler();

		MediaConfig config = MediaConfig.getInstance();
		if (config == null) {
			finish();
			return;
		}

		this.config = config;
		local = HotStatus.isLocal();
		basePath = config.getVideoPath();

		currentItem = items.get(currentIdx);
		// For local lists the item url is used as it is, with no lookup of a downloaded copy.
		if (local) {
				url = currentItem.url;
				isLocalFile = true;
		} else {
			processExactlyUrl();
		}

		if (url.startsWith("http")) {
			url = url.replaceAll(" ", "%20");
		}
		// Must run after url is final, because both derived names are read from url.
		updateNames();
		visibilityKit = OrientationHelper.newInstance(this);

		// createPlayer reads url for its codec and seek settings, so it has to come after url is
		// resolved.
		createPlayer();
		tvTitle.setText(currentItem.name);

	}

	private void createPlayer() {
		mPlayer = new VideoPlayer2(this);
		// Hardware decoding settings are applied only when shouldUsingMediaCodec accepts the
		// current source.
		if (shouldUsingMediaCodec()) {
			mPlayer.setMediaCodecConfig(DrHelper.get().getMediaCodecConfig(url));
		}
		mPlayer.setSeekable(DrHelper.get().playerSeekable(url));
		mPlayer.setLoop(true);

		mPlayer.init();
		mPlayer.setSnapshotListener(snapshotListener);
		mPlayer.setPlaybackListener(actionListener);
		mPlayer.setChangeListener(new VideoPlayer2.ChangeListener() {
					@Override
					public void change(boolean visible) {
						updateTopBar(visible);
					}
				}).setCompletionListener(new Runnable() {
					@Override
					public void run() {
					}
				}).setOnInfoListener(new VideoPlayer2.OnInfoListener() {
					// Belongs to this one listener, so the buffering toast appears at most three
					// times per player, across all items played.
					int toastCount = 0;

					@Override
					public void onInfo(int what, int extra) {
						if (what == IMediaPlayer.MEDIA_INFO_BUFFERING_START) {
							String temp = url.toLowerCase();
							// The lowercase prefix must be exactly "http:" or "rtsp:"; an "https:"
							// source does not match "http:".
							if (temp.startsWith("http:") || temp.startsWith("rtsp:")) {
								// Remote video loading.
								if (this.toastCount < 3) {
									this.toastCount++;
									toast(PlayVideoActivity.this.getString(StringRes.video_buffering));
								}
							}
						}
					}
				}).setErrorListener(new VideoPlayer2.ErrorListener() {
					@Override
					public void onError(int what, int extra) {
					}
				});

		doPlay();
	}

	private void updateTopBar(boolean visible) {

		// runOnUiThread lets the player report visibility changes from any thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				topBar.setVisibility(visible ? View.VISIBLE : View.GONE);
			}
		});
	}

	public void clickBack(View view) {
		onBackPressed();
	}

	/**
	 * Wraps from the last index to 0, for example index 2 of 3 items becomes 0;
	 * getCurrentMediaItem then re-resolves url.
	 */
	private synchronized MediaItem next() {
		int size = items.size();
		if (currentIdx >= size - 1) {
			currentIdx = 0;
		} else {
			currentIdx++;
		}
		return getCurrentMediaItem();
	}

	/**
	 * Wraps from 0 to the last index, for example index 0 of 3 items becomes 2.
	 */
	private synchronized MediaItem previous() {
		int size = items.size();
		if (currentIdx <= 0) {
			currentIdx = size - 1;
		} else {
			currentIdx--;
		}
		return getCurrentMediaItem();
	}

	/**
	 * Clamps currentIdx into range and returns null only for an empty list. Otherwise it sets
	 * currentItem, url, isLocalFile and the names, for example index 2 in a list shrunk to 2 items
	 * becomes 1.
	 */
	public synchronized MediaItem getCurrentMediaItem() {
		int size = items.size();
		if (size == 0) {
			return null;
		}
		if (currentIdx < 0) {
			currentIdx = 0;
		} else if (currentIdx > size - 1) {
			currentIdx = size - 1;
		}
		currentItem = items.get(currentIdx);

		processExactlyUrl();
		updateNames();

		return currentItem;
	}
	
	/**
	 * 功能上处理不同列表，找到当前播放的视频对应的正确的文件路径。
	 * 
	 * 有两个Key变量发生变化：
	 * url (高清 或者 省流)
	 * isLocalFile (是否本地高清版本)
	 */
	private void processExactlyUrl() {
		try {
			// Cleared first, so a thrown exception leaves the item treated as not local.
			isLocalFile = false;

			String path = MediaUtils.getItemPath(basePath, currentItem);

			File file = new File(path);
			// A copy that already exists at the item's local path always wins over any remote
			// address.
			if (file.exists()) {
				url = path;
				isLocalFile = true;
			} else {
				// For remote playback the smaller stream is preferred whenever smallUrl is
				// non-empty.
				url = TextUtils.isEmpty(currentItem.smallUrl) ? currentItem.url : currentItem.smallUrl;
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure while building the local path falls back to the full-size url.
			url = currentItem.url;
		}

		tvTitle.setText(currentItem.name);
	}

	/**
	 * Recomputed for every item played, so save as and share use the current item's name.
	 */
	private void updateNames() {
		// The comparison ignores case, so "A.MP4" counts as mp4 and needs no conversion.
		isMP4Ext = FilenameUtils.getExtension(url).equalsIgnoreCase("mp4");
		// For example "clip.mov" gives "clip.mp4", the file name that save as and share use.
		convertedName = FilenameUtils.getBaseName(url) + ".mp4";
	}

	/**
	 * Keeps currentIdx as it is, so after a removal the item that moved into that slot plays, or
	 * the new last item when the index is now out of range; an empty list ends the activity.
	 */
	private void autoJumpNext() {
		MediaItem item = getCurrentMediaItem();
		if (item != null) {
			currentItem = item;
			doPlay();
		} else {
			onBackPressed();
		}
	}

	@Override
	public void onBackPressed() {
		// In portrait the player is asked first and may consume the back press; the activity
		// closes only when it declines.
		if (OrientationHelper.isPortrait()) {
			if (mPlayer != null) {
				boolean handled = mPlayer.handleBack();
				if (handled) {
					return;
				}
			}
		}

		if (pausedByHome != null) {
			pausedByHome.setEnabled(false);
		}

		// The caller learns whether to reload its list and which item was on screen last.
		Intent intent = new Intent();
		intent.putExtra("NEED_REFRESH", needRefresh);
		intent.putExtra("LAST_NAME", currentItem.name);
		setResult(RESULT_OK, intent);

		finish();
	}

	/**
	 * Any exception while building the popup is logged and swallowed, so the tap simply does
	 * nothing.
	 */
	public synchronized void clickMore(View view) {
		try {
			showMorePop(view);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private PlaybackListener actionListener = new PlaybackListener() {
		@Override
		public void onNextClicked() {
			// Order matters: stop the current stream, let next() update url, then play that new
			// url.
			if (mPlayer != null) {
				mPlayer.stop();
				next();
				doPlay();
			}
		}

		@Override
		public void onPreviousClicked() {
			if (mPlayer != null) {
				mPlayer.stop();
				previous();
				doPlay();
			}
		}
	};

	/**
	 * Without a player the activity reports the failure and closes instead of staying on a blank
	 * screen.
	 */
	private void doPlay() {
		if (mPlayer != null) {
			mPlayer.play(url);
		} else {
			ToastUtils.showShort(StringRes.play_failed);
			finish();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The orientation toggles fullscreen and the player's landscape mode; the popup is closed
		// because its position was worked out against the old layout.
		boolean portrait = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT;
		if (portrait) {
			if (visibilityKit != null) {
				visibilityKit.exitFullscreen();
			}
		} else {
			if (visibilityKit != null) {
				visibilityKit.enterFullscreen();
			}
		}
		if (mPlayer != null) {
			mPlayer.setLandscape(!portrait);
		}
		hideMorePop();
	}

	/**
	 * The player resumes first, then the helper is enabled again; onBackPressed disables it before
	 * finishing.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (mPlayer != null) {
			mPlayer.onHostResume();
		}

		if (pausedByHome != null) {
			pausedByHome.setEnabled(true);
		}
	}

	/**
	 * Pauses the player with the host, then lets the helper react to the activity leaving the
	 * screen.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (mPlayer != null) {
			mPlayer.onHostPause();
		}

		if (pausedByHome != null) {
			pausedByHome.onHome();
		}
	}

	/**
	 * Dismisses any open message dialog and frees the player's resources.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		hideMsg();
		if (mPlayer != null) {
			mPlayer.release();
		}
	}

	public void showMorePop(View view) {
		hideMorePop();

		// Create the popup view
		View contentView = LayoutInflater.from(this).inflate(LayoutRes.popup_list, null);
		ListView popList = contentView.findViewById(IdRes.popup_list_view);
		List<ListPopupItem> items = createPopupItems();
		popList.setAdapter(new ListPopupAdapter(items));
		popList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				hideMorePop();
				// The adapter's row id is cast to int and must equal the ListPopupItem id for the
				// switch to match.
				int tid = (int) id;
				switch (tid) {
				case ID_EDIT:
					edit();
					break;
				case ID_SAVE_AS:
					saveAs();
					break;
				case ID_SHARE:
					shareMore();
					break;
				case ID_DOWNLOAD:
					download();
					break;
				case ID_DELETE:
					delete();
					break;
				default:
					break;
				}
			}
		});

		morePopup = new Dialog(this);
		morePopup.setContentView(contentView);
		Window window = morePopup.getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();
		// Keeping the dialog unfocusable while it shows and copying the activity's system UI flags
		// keeps the fullscreen state; the flag is cleared after show so the list can take input.
		window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		window.getDecorView()
				.setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility());
		window.setBackgroundDrawable(ContextCompat.getDrawable(this, DrawableRes.popup_background));
		// Anchored to the top-right; at density 2.0 with a 48 px wide anchor, x is 24 + 20 = 44
		// px.
		wlp.gravity = Gravity.TOP | Gravity.RIGHT;
		wlp.x = view.getWidth() / 2 + dpToPx(10);
		wlp.y = view.getHeight() + dpToPx(10);

		wlp.width = dpToPx(146);
		morePopup.show();
		morePopup.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
	}

	private int dpToPx(int dp) {
		float density = getResources().getDisplayMetrics().density;
		// Rounds to the nearest pixel, for example 146 dp at density 2.75 gives 401.5 + 0.5 = 402
		// px.
		return (int) (dp * density + 0.5f);
	}

	/**
	 * A dialog that is not showing keeps its reference; only a showing one is dismissed and
	 * cleared.
	 */
	private synchronized void hideMorePop() {
		if (morePopup != null && morePopup.isShowing()) {
			morePopup.dismiss();
			morePopup = null;
		}
	}

	/**
	 * Delete is offered in both branches only when HotStatus.hasDelete() allows it.
	 */
	private List<ListPopupItem> createPopupItems() {
		List<ListPopupItem> list = new ArrayList<ListPopupItem>();
		if (isLocalFile) {
			list.add(new ListPopupItem(ID_EDIT, getString(StringRes.menu_edit)));
			list.add(new ListPopupItem(ID_SAVE_AS, getString(StringRes.menu_save_as)));
			if (HotStatus.hasDelete()) {
				list.add(new ListPopupItem(ID_DELETE, getString(StringRes.menu_delete)));
			}
			list.add(new ListPopupItem(ID_SHARE, getString(StringRes.menu_share)));
		} else {
			list.add(new ListPopupItem(ID_DOWNLOAD, getString(StringRes.menu_download)));
			if (HotStatus.hasDelete()) {
				list.add(new ListPopupItem(ID_DELETE, getString(StringRes.menu_delete)));
			}
		}
		return list;
	}

	private void edit() {
		openSNSVideo(url, true);
	}

	private void shareMore() {
		// Non-mp4 sources are remuxed first and copied to share/convertedName, so the shared file
		// carries the item's name; mp4 files are shared straight from url.
		if (!isMP4Ext) {
			convertToMP4(new ConvertListener() {

				@Override
				public void convertComplete(boolean success, String result_path) {
					if (success) {
						try {
							File tmpFile = FileUtils.getFile(getCacheDir().getAbsolutePath() + File.separator
									+ CACHE_SHARE + File.separator + convertedName);
							FileUtils.copyFile(FileUtils.getFile(result_path), tmpFile);

							doShareMore(tmpFile);
						} catch (IOException e) {
							e.printStackTrace();
						}
					} else {
						toast(getString(StringRes.save_failed));
					}
				}
			});
		} else {
			doShareMore(new File(url));
		}

	}

	private void doShareMore(File file) {
		// The file must be inside a folder exposed by the provider registered under this
		// authority, or getUriForFile throws.
		Uri uri = FileProvider.getUriForFile(act, "com.quarero.dr.mstar.csj.en", file);
		startActivity(ShareCompat.IntentBuilder.from(act).setType("video/*").setStream(uri).createChooserIntent()
				.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
	}

	private void download() {
		// A one-item list, because the download API works on lists; its callbacks arrive through
		// handler.
		List<MediaItem> items = new ArrayList<>();
		items.add(currentItem);

		// Reset before each action so an earlier cancel does not turn a later failure into a
		// "canceled" message.
		actionCanceled = false;
		MediaDataAccess.getInstance().downloadFiles(items, true, new MediaDataAccess.FilesActionListener(handler) {

			// Created in onPreAction; the other callbacks depend on it having run first.
			ProgressDialog dialog;
			int lastPos = 0;

			@Override
			public void onActionFailed(List<MediaItem> failed, List<MediaItem> succeeded, String message) {
				for (MediaItem it : succeeded) {
					it.checked = false;
				}

				if (succeeded.size() == 0) {
					if (actionCanceled) {
						toast(getString(StringRes.download_canceled));
					} else {
						toast(message);
					}
				} else {
					onActionSucceed(succeeded);
				}
			}

			@Override
			public void onActionDone() {
				// Once the activity is finishing, the dialog and player are left alone.
				if (isFinishing()) {
					return;
				}

				dialog.dismiss();
				// After a successful download the local copy exists, so url switches to it and
				// isLocalFile becomes true. Success sets lastPos to 0, so playback restarts from
				// the start; after a failure it resumes at the saved position.
				processExactlyUrl();

				mPlayer.setSeekable(DrHelper.get().playerSeekable(url));
				mPlayer.playFrom(url, lastPos);
			}

			@Override
			public void onStep(MediaItem item, List<MediaItem> items) {
				dialog.setMessage(getString(StringRes.download_progress, items.indexOf(item) + 1, items.size()));
				dialog.setProgress(0);
			}

			@Override
			public void onSubStep(long done, long total) {
				// Percentage of bytes done, for example 512 of 2048 gives 25.
				int progress = (int) ((done * 100f) / total);
				dialog.setProgress(progress);
			}

			@Override
			public void onActionSucceed(List<MediaItem> succeeded) {
				lastPos = 0;
				needRefresh = true;
				toast(getString(StringRes.download_succeeded));
			}

			@Override
			public void onPreAction(List<MediaItem> items, final Cancelable cancelable) {
				// The position is saved before pausing so onActionDone can resume from it.
				lastPos = mPlayer.getPosition();
				mPlayer.pause();
				
				dialog = new ProgressDialog(act, getString(StringRes.downloading));
				dialog.setCancelable(false);
				dialog.setCancelButtonListener(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						actionCanceled = true;
						cancelable.cancel();
						dialog.setMessage(StringRes.canceling);
						Analytics.track(AnalyticsEvent.T_E_WIFI_TACHOGRAPH_DOWNLOAD_CANCEL);
					}
				});
				dialog.setProgress(0);
				dialog.show();
				
			}
		});
	}

	/**
	 * Shared by download and delete: the cancel buttons set it, and onActionFailed reads it to
	 * choose between the canceled and failed messages.
	 */
	private boolean actionCanceled = false;

	private void delete() {
		if (currentItem == null) {
			return;
		}

		// The confirmation text depends on whether the list is local or remote.
		String msg = getString(local ? StringRes.delete_local_confirm : StringRes.delete_remote_confirm);
		MessageDialog dialog = new MessageDialog.MessageDialogBuilder(this).setMessage(msg)
				.setNegativeButton(StringRes.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).setPositiveButton(StringRes.confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						doDelete();
						dialog.dismiss();
					}
				}).create();
		dialog.show();
	}

	private void doDelete() {
		// Lets the player leave any state it handles on back, then pauses it before the file is
		// removed.
		if (mPlayer != null) {
			mPlayer.handleBack();
			mPlayer.pause();
		}

		final List<MediaItem> items = new ArrayList<MediaItem>();
		items.add(currentItem);

		actionCanceled = false;
		MediaDataAccess.getInstance().deleteFiles(0, local, items,
				new MediaDataAccess.FilesActionListener(handler) {
					MessageDialog dialog;
					TextView msgView;

					@Override
					public void onActionFailed(List<MediaItem> failed, List<MediaItem> succeeded, String message) {
						if (succeeded.size() == 0) {
							if (actionCanceled) {
								toast(getString(StringRes.delete_canceled));
							} else {
								toast(getString(StringRes.delete_failed));
							}
						} else {
							onActionSucceed(succeeded);
						}
					}

					@Override
					public void onActionDone() {
						if (isFinishing()) {
							return;
						}

						dialog.dismiss();
					}

					@Override
					public void onStep(MediaItem item, List<MediaItem> items) {
						msgView.setText(StringRes.deleting);
					}

					@Override
					public void onActionSucceed(List<MediaItem> succeeded) {
						toast(getString(StringRes.delete_succeeded));
						// The deleted item leaves the shared list, then autoJumpNext plays
						// whatever now sits at currentIdx.
						PlayVideoActivity.this.items.removeAll(items);
						needRefresh = true;

						PlayVideoActivity.this.items.remove(currentItem);
						autoJumpNext();
					}

					@Override
					public void onPreAction(List<MediaItem> items, final Cancelable cancelable) {
						dialog = new MessageDialog.MessageDialogBuilder(act).setTitle(StringRes.deleting).setPositiveButton(
								StringRes.cancel, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										actionCanceled = true;
										cancelable.cancel();
										msgView.setText(StringRes.canceling);
									}
								}).create();

						// Kept so onStep and the cancel button can change the dialog text later.
						msgView = dialog.getMessageView();
						dialog.show();
					}
				});
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Landscape re-enters fullscreen after UI_ANIMATION_DELAY; portrait leaves it at once.
		if (hasFocus) {
			if (visibilityKit.isLandscapeNow()) {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						visibilityKit.enterFullscreen();
					}
				}, UI_ANIMATION_DELAY);
			} else {
				visibilityKit.exitFullscreen();
			}
		}
	}

	/**
	 * Receives success with the converted file path, or failure with a null path.
	 */
	public interface ConvertListener {
		void convertComplete(boolean success, String result_path);
	}

	private void saveAs() {

		convertToMP4(new ConvertListener() {

			@Override
			public void convertComplete(boolean success, String result_path) {
				if (success) {
					// -- save
					if (MediaUtils.saveVideo(getApplication(), result_path, convertedName)) {
						// The path shown is composed for display from DCIM, the app folder
						// constant and "Videos/", plus convertedName.
						String path = Environment.DIRECTORY_DCIM + Consts.DR_FOLDER_NAME + "Videos/" + convertedName;
						showMsg(getString(StringRes.saved_to) + path);
					} else {
						toast(getString(StringRes.save_failed));
					}
				} else {
					toast(getString(StringRes.save_failed));
				}
			}

		});
	}

	private void convertToMP4(final ConvertListener listener) {
		// One fixed temp file, deleted first, so each conversion replaces the last one's output.
		final String temp_path = getCacheDir().getAbsolutePath() + File.separator + CACHE_SHARE
				+ "/temp_cache.mp4";
		FileUtils.deleteQuietly(FileUtils.getFile(temp_path));

		doConvertToMP4(url, temp_path, new CommandCallback() {

			@Override
			public void onStart() {
				Log.d(TAG, "onStart");
				showLoading();
			}

			public void onProgress(String message) {
				Log.d(TAG, "onProgress ffmpeg:" + message);
			}

			@Override
			public void onFinish() {
				Log.d(TAG, "onFinish");
				hideLoading();
			}

			@Override
			public void onFailure(String output) {
				Log.d(TAG, "SUCCESS with output : " + output);
				listener.convertComplete(false, null);
			}

			@Override
			public void onSuccess(String output) {
				Log.d(TAG, "SUCCESS with output : " + output);
				listener.convertComplete(true, temp_path);
			}

		});
	}

	private void doConvertToMP4(String srcPath, String dstPath, CommandCallback callback) {
		// The audio codec depends on the current url's extension: "a.MOV" has its audio re-encoded
		// to AAC, other formats copy it; the video stream is always copied.
		String audioCodec = FilenameUtils.getExtension(url).equalsIgnoreCase("mov") ? "aac" : "copy";

		// "-y" lets ffmpeg overwrite dstPath without prompting.
		String[] command = { "-i", srcPath, "-vcodec", "copy", "-acodec", audioCodec, dstPath, "-y", };
		FfmpegRunner.execute(command, callback);
	}

	/**
	 * Any message dialog still open is closed first, so at most one is on screen.
	 */
	private void showMsg(String text) {
		hideMsg();

		msgDialog = new MessageDialog.MessageDialogBuilder(this).setMessage(text)
				.setPositiveButton(StringRes.ok, null).show();
	}

	private void hideMsg() {
		if (msgDialog != null && msgDialog.isShowing()) {
			msgDialog.dismiss();
			msgDialog = null;
		}
	}

	/**
	 * The forced setting wins. Otherwise http sources and missing files decode in software, and
	 * existing files use MediaCodec only for .mp4 or .ts, in any letter case.
	 */
	private boolean shouldUsingMediaCodec() {
		if (DrHelper.get().forceMediaCodec()) {
			return true;
		}

		if (url.startsWith("http")) {
			return false;
		} else if (!new File(url).exists()) {
			return false;
		} else {
			// Files exist.
			String fileLow = url.toLowerCase();
			if (fileLow.endsWith(".mp4") || fileLow.endsWith(".ts")) {
				return true;
			} else {
				return false;
			}
		}

	}

	private void showLoading() {
		if (isFinishing()) {
			return;
		}

		// Created lazily on first use, then reused for later conversions.
		if (loadingDialog == null) {
			loadingDialog = new LoadingDialog(this,null);
		}
		loadingDialog.show();
	}

	private void hideLoading() {
		if (isFinishing()) {
			return;
		}

		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

	private void openSNSVideo(String path, boolean shareDirectly) {
		Intent intent = new Intent();
		// Hands the path to VideoEditorActivity in a new task; the shareDirectly argument is not
		// read here.
		intent.setComponent(new ComponentName(this, VideoEditorActivity.class));
		intent.putExtra("DIRECT_SHARE_VIDEO", path);
		intent.putExtra("DISPLAY_TO_SHARE", true);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	private VideoPlayer2.SnapshotListener snapshotListener = new VideoPlayer2.SnapshotListener() {
		@Override
		public void onSnapshot(final Bitmap bitmap) {
			Log.d(TAG, ("width:" + (bitmap != null ? bitmap.getWidth() : "null")));
			
			// Saving the bitmap runs on a background thread so the player's callback is not
			// blocked by disk I/O.
			new Thread() {
				@Override
				public void run() {
					boolean ok = MediaUtils.saveImage(getApplication(), bitmap);
					if (ok) {
						toast(getString(StringRes.snapshot_saved));
					} else {
						toast(getString(StringRes.snapshot_save_failed));
					}
				}
			}.start();
		}
	};
	
	private void toast(String message) {
		com.blankj.utilcode.util.ToastUtils.showShort(message);
	}
	
	/**
	 * Deletes and recreates the share folder; IO errors are only logged, leaving the folder as it
	 * was.
	 */
	private void prepareCacheFolder() {
		try {
			File cacheDir = FileUtils.getFile(getCacheDir().getAbsolutePath() + File.separator + CACHE_SHARE);
			FileUtils.deleteDirectory(cacheDir);
			FileUtils.forceMkdir(cacheDir);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
