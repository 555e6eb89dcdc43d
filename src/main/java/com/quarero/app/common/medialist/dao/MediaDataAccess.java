/*
 * Provides a process-wide media store with three jobs: listing local media files, batch operations
 * on lists of media items, and a JSON cache of item lists kept in a private SharedPreferences
 * file. Each batch method (delete, download, lock, unlock) follows the same pattern. It announces
 * the batch through a FilesActionListener, returns a Cancelable at once, and then walks the items
 * on a new thread. Along the way it reports each step, then either success or failure, and always
 * finishes with done. Remote listing and deleting go through DrHelper. The paired remote listing
 * loads index 0 first and then index 1, and merges both into one result. The instance must be
 * created with init before getInstance returns anything but null.
 */
package com.quarero.app.common.medialist.dao;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.quarero.app.common.helper.DrHelper;
import com.quarero.app.common.medialist.beans.MediaItem;
import com.quarero.app.common.medialist.config.MediaConfig;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import app.media.DateTimeUtils;
import app.media.MediaUtils;

public class MediaDataAccess {
	/**
	 * Batch callback base class whose public hooks do nothing by default, so callers override only
	 * the ones they need. The private underscore methods are what this class's batch code calls.
	 * When uiHandler is set they post the hook to it, and since a Handler runs posts in order,
	 * pre-action, steps, result and done arrive in the order they were sent. With no handler the
	 * hook runs straight away on the calling thread, which is the worker thread for every call but
	 * the pre-action call.
	 */
	public static class FilesActionListener {
		public Handler uiHandler;

		public FilesActionListener(Handler uiHandler) {
			this.uiHandler = uiHandler;
		}

		public void onActionDone() {
		}

		public void onActionFailed(List<MediaItem> failedItems, List<MediaItem> succeedItems, String message) {
		}

		public void onActionSucceed(List<MediaItem> items) {
		}

		/**
		 * Called before the worker thread starts, so the receiver can keep the Cancelable and set
		 * its canceled flag; the loop checks that flag once per item.
		 */
		public void onPreAction(List<MediaItem> items, Cancelable cancelable) {

		}

		public void onStep(MediaItem mediaItem, List<MediaItem> items) {
		}

		/**
		 * Byte progress within the current item, fed from download progress; total is whatever the
		 * downloader reports.
		 */
		public void onSubStep(long finished, long total) {
		}

		private void _onActionDone() {
			if (uiHandler != null) {
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						onActionDone();
					}
				});
			} else {
				onActionDone();
			}
		}

		private void _onActionFailed(final List<MediaItem> failedItems, final List<MediaItem> succeedItems, final String message) {
			if (uiHandler != null) {
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						onActionFailed(failedItems, succeedItems, message);
					}
				});
			} else {
				onActionFailed(failedItems, succeedItems, message);
			}
		}

		private void _onActionSucceed(final List<MediaItem> items) {
			if (uiHandler != null) {
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						onActionSucceed(items);
					}
				});
			} else {
				onActionSucceed(items);
			}
		}

		private void _onPreAction(final List<MediaItem> items, final Cancelable cancelable) {
			if (uiHandler != null) {
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						onPreAction(items, cancelable);
					}
				});
			} else {
				onPreAction(items, cancelable);
			}

		}

		private void _onStep(final MediaItem mediaItem, final List<MediaItem> items) {
			if (uiHandler != null) {
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						onStep(mediaItem, items);
					}
				});
			} else {
				onStep(mediaItem, items);
			}
		}

		private void _onSubStep(final long finished, final long total) {
			if (uiHandler != null) {
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						onSubStep(finished, total);
					}
				});
			} else {
				onSubStep(finished, total);
			}
		}

	}

	private static final String TAG = "MediaDataAccess";

	private static final long TIMA_API_TIME_OUT = 15 * 1000;

	/**
	 * Holds null until init runs and again after release, so callers of getInstance must handle
	 * null.
	 */
	private static MediaDataAccess instance;

	public static MediaDataAccess getInstance() {
		return instance;
	}

    private static final String SP_MEDIA_CACHE = "media_data_cache";

	/**
	 * Maps a chip model code to its vendor name.
	 */
	private static String icChipToVender(String icChip) {
		// The explicit null check is needed because a switch on a null String throws
		// NullPointerException.
		if (icChip == null)
			return "UNKNOWN";
		switch (icChip) {
			case "HI3X":
				return "HISI";
			case "AI8X":
				return "MSTAR";
			case "ABAX":
			case "AIFF":
			case "ABFF":
				return "AMBA";
			case "GM8X":
				return "GRAIN";
			case "NT9X":
			case "NTFF":
				return "NOVA";
			case "OTUS":
				return "OTUS";
			case "QZV6":
				return "XiaoJing";
			case "AC5X":
				return "AC5X";
			default:
				return "UNKNOWN";

		}
	}

	private void loadBackCamera(final List<MediaItem> rsItems,
                                final boolean frontError, int type, int start, int count,
                                final LoadFilesActionListener listener) {
		// The second argument 1 selects the back load. Its pre-action hook is left empty so the
		// caller sees only the front load's pre-action.
		DrHelper.get().loadRemoteFiles(type, 1, start, count, new LoadFilesActionListener(listener.getUiHandler()) {

			@Override
			public void onPreAction() {
			}

			@Override
			public void onActionFailed(String message) {
				// A back-camera failure is passed on only when the front load also failed. If the
				// front load succeeded, the caller gets the front items as the result.
				if (frontError) {
					listener.onActionFailed(message);
				} else {
					listener.onActionSucceed(rsItems);
				}
			}

			@Override
			public void onActionDone() {
				listener.onActionDone();
			}

			@Override
			public void onActionSucceed(List<MediaItem> items) {
				// rsItems already holds the front items, so with 3 front items and 2 back items
				// the caller receives one list of 5 in that order.
				if (items.size() > 0) {
					rsItems.addAll(items);
				}
				listener.onActionSucceed(rsItems);
			}
		});
	}

	private Context app;

	private Gson gson;

	private MediaDataAccess(Context app) {
		super();
		this.app = app;
		this.gson = new GsonBuilder().create();
	}

	public static MediaDataAccess init(Context app) {
		// Each init replaces any earlier instance, so a reference fetched before this call keeps
		// the old Context.
		instance = null;
		return instance = new MediaDataAccess(app);
	}

	/**
	 * Compares canonical paths, which resolves ".." and symlinks. A separator is appended to the
	 * root so that "/data/media2/x" is not counted as inside "/data/media". The root itself also
	 * yields false, because its path lacks the trailing separator. Any IOException counts as
	 * outside.
	 */
	private static boolean isWithin(String rootPath, File file) {
		try {
			String base = new File(rootPath).getCanonicalPath();
			String path = file.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return path.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	private void loadMedia(List<MediaItem> items, String... paths) {
		for (String dirPath : paths) {
			File dir = new File(dirPath);
			// Skips ".tmp" names, which downloadFile uses for partial downloads. listFiles returns
			// null for a missing path or a non-directory, which is why the null check follows.
			File[] files = dir.listFiles(new FilenameFilter() {

				@Override
				public boolean accept(File dir, String filename) {
					return !filename.endsWith(".tmp");
				}
			});
			if (files != null) {
				for (File file : files) {
					// fromLocal may return null for a file it cannot turn into an item; such files
					// are left out.
					MediaItem m = MediaItem.fromLocal(file);
					if (m != null) {
						items.add(m);
					}
				}
			}
		}
	}

	public static void release() {
		instance = null;
	}

    @SuppressLint("CommitPrefEdits")
    public void cleanCache(String key) {
        // commit writes synchronously and its boolean result is ignored.
        app.getSharedPreferences(SP_MEDIA_CACHE, Context.MODE_PRIVATE).edit().remove(key).commit();
    }


	public void cleanItemsCache(String key) {
        cleanCache(key);
	}

	public int deleteFile(String remotePath, int type) {
		return DrHelper.get().deleteFile(remotePath, type);
	}

	/**
	 * The callback order is pre-action on the caller's thread, then on the worker one step per
	 * item before that item is handled, then either failed or succeeded, then done.
	 */
	public Cancelable deleteFiles(int type, final boolean localDelete, final List<MediaItem> items, final FilesActionListener listener) {
		final Cancelable cancelable = new Cancelable();
		listener._onPreAction(items, cancelable);
		new Thread() {
			public void run() {
				int total = items.size();
				List<MediaItem> failedItems = new ArrayList<MediaItem>();
				List<MediaItem> succeedItems = new ArrayList<MediaItem>();
				boolean stopped = false;
				for (int i = 0; i < total; i++) {
					MediaItem item = items.get(i);
					if (cancelable.canceled) {
						stopped = true;
						break;
					}
					listener._onStep(item, items);
					int rsCode;
					if (localDelete) {
						rsCode = deleteLocalFile(item.url);
					} else {
                        String remotePath = item.remotePath;
                        // For this device family a remote path that contains a space is replaced
                        // by the item's url with its spaces encoded, plus a "?del=1" suffix.
                        if (DrHelper.get().isNovatek()) {
                            if (item.remotePath.contains(" ")) {
                                remotePath = DateTimeUtils.encodeSpaces(item.url) + "?del=1";
                            }
                        }
                        rsCode = deleteFile(remotePath, type);
                    }
					// Only -1 marks an item failed and only 1 marks it succeeded. Any other code
					// puts the item in neither list, yet the batch is still reported as failed
					// because the succeeded count falls short.
					if (rsCode == -1) {
						failedItems.add(item);
					} else if (rsCode == 1) {
						succeedItems.add(item);
					}
				}
				// Success needs every item to succeed. With 4 items where 3 return 1 and 1 returns
				// -1, the result is a failure carrying 1 failed and 3 succeeded items.
				if (cancelable.canceled || stopped || succeedItems.size() != items.size()) {
					listener._onActionFailed(failedItems, succeedItems, null);
				} else {
					listener._onActionSucceed(succeedItems);
				}

				listener._onActionDone();
			}
		}.start();
		return cancelable;
	}

	public int deleteLocalFile(String localPath) {
		// A null path or a file that is already gone counts as deleted (1); only a failed delete
		// of an existing file returns -1.
		if (localPath == null) {
			return 1;
		}
		File file = new File(localPath);
		if (file.exists()) {
            if (file.delete()) {
                return 1;
            } else {
                return -1;
            }
		} else {
			return 1;
		}
	}

	/**
	 * Blocks until the download stops and returns null on success, or when the target already
	 * exists; otherwise it returns an error message. The checks run in order: config present, item
	 * name free of path separators, canonical target inside the root, target absent, and url not
	 * empty. Only after these does it create the temp file's directory and start the downloader.
	 */
	public String downloadFile(MediaItem item, final Downloader downloader, final FilesActionListener listener, boolean isVideo) {
		MediaConfig config = MediaConfig.getInstance();
		if (config == null) {
			return "错误: MediaConfig is gone!";
		} else {
			String rootPath;
			if (isVideo) {
				rootPath = config.getVideoPath();
			} else {
				rootPath = config.getPhotoPath();
			}
			final File target = new File(MediaUtils.getItemPath(rootPath, item));
			if (item.name != null && (item.name.contains("/") || item.name.contains("\\"))) {
				return "未知错误";
			}
			if (!isWithin(rootPath, target)) {
				return "未知错误";
			}
			if (target.exists()) {
				return null;
			} else {
				if (TextUtils.isEmpty(item.url)) {
					return "未知错误";
				}
			}
			// The temp file is named by joining rootPath and item.name directly, not through
			// MediaUtils.getItemPath, so the two files can lie in different directories.
			final File temp = new File(rootPath + item.name + ".tmp");
			temp.getParentFile().mkdirs();
			// lock carries the download result and also serves as the monitor. onStop stores the
			// result, marks the download stopped and notifies; this thread waits at the end of the
			// method until it is marked, so downloadFile blocks its caller until the download stops
			// even when onStop comes first.
			final String[] lock = new String[1];
			final boolean[] stopped = new boolean[1];
			downloader.setup(item.url, temp, new Downloader.DownloaderListener() {
				// msg is the pending result. onStart sets it to a generic error message, onSuccess
				// clears it to null only if the rename succeeds, and onError overwrites it.
				// Whatever it holds when onStop fires is what downloadFile returns.
				String msg;

				public void onError(String message) {
                    android.util.Log.d(TAG, "MediaDataAccess->downloadFile->onError:" + message);
					msg = message;
				}

				public void onProgress(long currentBytes, long totalBytes) {
					// Progress that arrives after the downloader reports stopped is dropped so
					// listeners see no updates for a finished item.
					if (!downloader.isStopped()) {
						listener._onSubStep(currentBytes, totalBytes);
					}
				}

				;

				public void onStart() {
					msg = "未知错误";
				}

				;

				@Override
				public void onSuccess(String url, File saved) {
					// The temp file is renamed onto the final target and only then passed to
					// MediaUtils.scanFile. A failed rename leaves the temp file where it is and
					// sets a distinct error message.
					if (saved.renameTo(target)) {
						msg = null;
						MediaUtils.scanFile(app, target);
					} else {
						msg = "缓存文件失败";
					}
				}

				;

				@Override
				public void onStop() {
					synchronized (lock) {
						lock[0] = msg;
						stopped[0] = true;
						lock.notifyAll();
					}
				}

				;
			});
			downloader.start();
			synchronized (lock) {
				try {
					// The loop guards against spurious wakeups. An interrupt ends the wait early,
					// and the method then returns lock[0] as it stands at that moment.
					while (!stopped[0]) {
						lock.wait();
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return lock[0];
		}
	}

	public Cancelable downloadFiles(final List<MediaItem> items, final boolean isVideo, final FilesActionListener listener) {
		final Cancelable cancelable = new Cancelable();
		listener._onPreAction(items, cancelable);
		new Thread() {
			public void run() {
				int total = items.size();
				List<MediaItem> failedItems = new ArrayList<MediaItem>();
				List<MediaItem> succeedItems = new ArrayList<MediaItem>();
				boolean stopped = false;
				String message = null;
				for (int i = 0; i < total; i++) {
					MediaItem item = items.get(i);
					if (cancelable.canceled) {
						stopped = true;
						break;
					}
					listener._onStep(item, items);

					final Downloader downloader = new Downloader();
					// A fresh Downloader per item is handed to the Cancelable before downloadFile
					// blocks on it, so the Cancelable holds the downloader for the item in
					// progress.
					cancelable.setDownloader(downloader);
                    android.util.Log.d(TAG, "Before downloadFile:" + item);
					String rs = downloadFile(item, downloader, listener, isVideo);
                    android.util.Log.d(TAG, "After downloadFile:" + item + " rs:" + rs);
					if (rs == null) {
						succeedItems.add(item);
					} else {
						// Only the most recent error message is kept for the failure callback.
						message = rs;
						failedItems.add(item);
						// An error containing "No space" ends the batch at once. The remaining
						// items are counted in neither list, and the batch reports failure.
						if (rs.contains("No space")) {
							break;
						}
					}
				}

				if (cancelable.canceled || stopped || succeedItems.size() != items.size()) {
					listener._onActionFailed(failedItems, succeedItems, message);
				} else {
					listener._onActionSucceed(succeedItems);
				}

				listener._onActionDone();
			}
		}.start();

		return cancelable;
	}

	public String loadCache(String key) {
		 return app.getSharedPreferences(SP_MEDIA_CACHE, Context.MODE_PRIVATE).getString(key, null);
	}


	public List<MediaItem> loadItemsCache(String key) {
		List<MediaItem> items = null;
		String json = loadCache(key);
		// A missing key gives null and so does an empty string, rather than an empty list. The
		// TypeToken keeps the element type that erasure would otherwise drop from List<MediaItem>.
		if (!TextUtils.isEmpty(json)) {
			Type collectionType = new TypeToken<List<MediaItem>>() {
			}.getType();
			items = gson.fromJson(json, collectionType);
		}
		return items;
	}

	/**
	 * Runs on the calling thread, and every listener callback happens before this method returns.
	 * A missing MediaConfig produces only a failure callback, with no pre-action or done.
	 */
	public void loadLocalFiles(boolean isVideo, LoadFilesActionListener listener) {
		MediaConfig config = MediaConfig.getInstance();
		if (config == null) {
			listener._onActionFailed("MediaConfig is gone!");
		} else {
			listener._onPreAction();
			String basePath;
			if (isVideo) {
				basePath = config.getVideoPath();
			} else {
				basePath = config.getPhotoPath();
			}
            android.util.Log.d(TAG, "MediaDataAccess->loadLocalFiles: basePath:" + basePath);
			List<MediaItem> items = new ArrayList<MediaItem>();

			loadMedia(items, basePath);
			listener._onActionSucceed(items);
			listener._onActionDone();
		}
	}

	public void loadRemoteFiles(int type, LoadFilesActionListener listener) {
		DrHelper.get().loadRemoteFiles(type, listener);
	}

	public Cancelable lockFiles(final List<MediaItem> items, final FilesActionListener listener) {
		final Cancelable cancelable = new Cancelable();
		listener._onPreAction(items, cancelable);
		new Thread() {
			public void run() {
				int total = items.size();
				List<MediaItem> failedItems = new ArrayList<MediaItem>();
				List<MediaItem> succeedItems = new ArrayList<MediaItem>();
				boolean stopped = false;
				for (int i = 0; i < total; i++) {
					MediaItem item = items.get(i);
					if (cancelable.canceled) {
						stopped = true;
						break;
					}
					listener._onStep(item, items);
					// Items are locked by name, and the result codes follow the same -1 failed / 1
					// succeeded rule as deleteFiles.
					int rsCode = lockFile(item.name);
					if (rsCode == -1) {
						failedItems.add(item);
					} else if (rsCode == 1) {
						succeedItems.add(item);
					}
				}
				if (cancelable.canceled || stopped || succeedItems.size() != items.size()) {
					listener._onActionFailed(failedItems, succeedItems, null);
				} else {
					listener._onActionSucceed(succeedItems);
				}

				listener._onActionDone();
			}
		}.start();
		return cancelable;
	}

	public int lockFile(String name) {
		return -1;
	}

    @SuppressLint("CommitPrefEdits")
    public void saveCache(String key, String string) {
        // Like cleanCache, this writes synchronously and ignores commit's result; saveItemsCache
        // stores the Gson JSON of the list under the given key.
        app.getSharedPreferences(SP_MEDIA_CACHE, Context.MODE_PRIVATE).edit().putString(key, string).commit();
    }


    public void saveItemsCache(String key, List<MediaItem> items) {
		String json = gson.toJson(items);
        saveCache(key, json);
	}

	public Cancelable unlockFiles(int type, final List<MediaItem> items, final FilesActionListener listener) {
		final Cancelable cancelable = new Cancelable();
		listener._onPreAction(items, cancelable);
		new Thread() {
			public void run() {
				int total = items.size();
				List<MediaItem> failedItems = new ArrayList<MediaItem>();
				List<MediaItem> succeedItems = new ArrayList<MediaItem>();
				boolean stopped = false;
				for (int i = 0; i < total; i++) {
					MediaItem item = items.get(i);
					if (cancelable.canceled) {
						stopped = true;
						break;
					}
					listener._onStep(item, items);
					// Unlock uses remotePath, whereas lockFiles passes the item name.
					int rsCode = unlockFile(item.remotePath);
					if (rsCode == -1) {
						failedItems.add(item);
					} else if (rsCode == 1) {
						succeedItems.add(item);
					}
				}
				if (cancelable.canceled || stopped || succeedItems.size() != items.size()) {
					listener._onActionFailed(failedItems, succeedItems, null);
				} else {
					listener._onActionSucceed(succeedItems);
				}

				listener._onActionDone();
			}
		}.start();
		return cancelable;
	}

	public int unlockFile(String name) {
		return -1;
	}

    /**
     * Loads index 0 from frontStart, then index 1 from backStart, using the same count for each.
     * Front items collect in rsItems, and a front failure only sets a flag rather than reaching
     * the caller. The back load then decides the final result.
     */
    public void loadRemoteFiles(int type, int frontStart, int backStart, int count, LoadFilesActionListener listener) {
        final List<MediaItem> rsItems = new ArrayList<MediaItem>();
        final boolean[] frontError = new boolean[] { false };
        DrHelper.get().loadRemoteFiles(type, 0, frontStart, count, new LoadFilesActionListener(listener.getUiHandler()) {
            @Override
            public void onPreAction() {
                listener.onPreAction();
            }

            @Override
            public void onActionFailed(String message) {
                frontError[0] = true;
            }

            @Override
            public void onActionDone() {
                // frontError[0] is read here and passed by value, so a front failure must be
                // reported before the front load signals done for the flag to take effect.
                loadBackCamera(rsItems, frontError[0], type, backStart, count, listener);
            }

            @Override
            public void onActionSucceed(List<MediaItem> items) {
                if (items.size() > 0) {
                    rsItems.addAll(items);
                }
            }
        });
    }
}
