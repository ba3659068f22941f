/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread and
 * reports each outcome as a local broadcast. Each step records a PlaylistStatus both in a volatile
 * field and in private shared preferences, so other components can poll it through the static
 * readStatus helpers. A load reads a stored playlist through a PlaylistStore, an expand builds a
 * fuller playlist from string array resources through a PlaylistExpander, and a save writes the
 * static current playlist. A successful load or expansion replaces that current playlist. A cancel
 * request is caught in onStartCommand, before it is queued, so it can flag the store and expander
 * of a request that is still running.
 */
package os.useful.jrock.nou;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1584197593_147fbff9a2_PlaylistManager extends IntentService {

	public Audioplayer_1584197593_147fbff9a2_PlaylistManager() {
		// IntentService needs a name for its worker thread; the class name is used.
		super("Audioplayer_1584197593_147fbff9a2_PlaylistManager");
	}

	private static final String PACKAGE_ID = "os.useful.jrock.nou.";

	/**
	 * Returns the same string as ACTION_PREFIX, so code outside this class can build action names
	 * that match the ones handled here.
	 */
	public static String getActionPrefix() {
		return PACKAGE_ID + "Audioplayer_1584197593_147fbff9a2." + "PlaylistManager" + ".";
	}

	/**
	 * Each request replaces these on the worker thread, while onStartCommand and onDestroy read
	 * them on the main thread, which is why they are volatile.
	 */
	private volatile Playlist.PlaylistStore fileStore;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Once set by a cancel request, this stays true for the rest of this service instance, because
	 * nothing here resets it.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private static final String ACTION_PREFIX = PACKAGE_ID + "Audioplayer_1584197593_147fbff9a2." + "PlaylistManager" + ".";
	private static final String PREFS_NAME = PACKAGE_ID + "Audioplayer_1584197593_147fbff9a2." + "PlaylistManager";

	/**
	 * 1 × 24 × 60 × 60 × 1000 = 86,400,000 ms, which is one day. It applies only when a load
	 * intent lacks the max-age extra.
	 */
	private static final int MAX_LOAD_AGE_MILLISECS = 1 * 24 * 60 * 60 * 1000;
	private static final String EXTRA_PREFIX = PACKAGE_ID + "PlaylistManager" + ".";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	private static final String BCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BCAST_PLAYLIST_SAVED = BCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BCAST_PLAYLIST_LOADED = BCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BCAST_PLAYLIST_EXPANDED = BCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BCAST_PLAYLIST_NOT_LOADED = BCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	private static final String BCAST_ERROR = BCAST_PREFIX + "ERROR";

	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	/**
	 * Key under which the status enum name is stored in the preferences file named PREFS_NAME.
	 */
	private static final String STATUS = "STATUS";

	private LocalBroadcastManager broadcastManager;

	/**
	 * Static so it outlives service instances. The worker thread writes it and other callers read
	 * it without synchronisation.
	 */
	private static Playlist currentPlaylist;

	@Nullable
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist newCurrentPlaylist) {
		currentPlaylist = newCurrentPlaylist;
	}

	static boolean isSavingOrExpanding(@NonNull ContextWrapper context) {
		PlaylistStatus pStatus = readStatus(context);
		return pStatus == PlaylistStatus.SAVING || pStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(@NonNull ContextWrapper context) {
		PlaylistStatus pStatus = readStatus(context);
		return pStatus == PlaylistStatus.LOADING || pStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(@NonNull ContextWrapper context) {
		PlaylistStatus pStatus = readStatus(context);
		return pStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when no status has been stored. Otherwise it parses the stored name with
	 * valueOf, which throws if the string matches no constant.
	 */
	static PlaylistStatus readStatus(@NonNull ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(STATUS)) {
				String pStatus = preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name());
				playlistStatus = PlaylistStatus.valueOf(pStatus);
			}
		}
		return playlistStatus;
	}

	static Intent createLoadIntent(@NonNull Context context, @NonNull String fileName) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1584197593_147fbff9a2_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 turns off the staleness check, because loadPlaylist tests only when 0 <
		// maxAgeMillis.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return loadIntent;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Every broadcast helper sends through this manager, so it must be set before any request
		// is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// An active read or write is marked cancelled unless a save is in progress, which lets a
		// save run to completion.
		if (status != PlaylistStatus.SAVING && fileStore != null) {
			if (fileStore.isReading() || fileStore.isWriting()) {
				fileStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isStarted() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel takes effect while
		// the worker is still busy. The intent still goes to super, and onHandleIntent treats it
		// as a no-op.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (fileStore != null) {
					fileStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * This method is invoked on the worker thread with a request to process. Only one Intent is
	 * processed at a time, but the processing happens on a worker thread that runs independently
	 * from other application logic. So, if this code takes a long time, it will hold up other
	 * requests to the same IntentService, but it will not hold up anything else. When all
	 * requests have been handled, the IntentService stops itself, so you should not call {@link
	 * #stopSelf}.
	 *
	 * @param intent The value passed to {@link
	 *               Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default applies only when the extra is absent. createLoadIntent always
				// passes 0.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,  MAX_LOAD_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked first, so a cancelled load reports an error even if
					// a playlist was read. CANCELLED_LOADING then overwrites any status that
					// loadPlaylist set.
					if (cancelled || (fileStore != null && fileStore.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						broadcastLoaded(playlist, filename);
					} else {
						// Reached for STALE, NOT_FOUND or ERROR_LOADING. The broadcast carries the
						// status name so receivers can tell these apart.
						broadcastNotLoaded(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The current playlist is read once, so a concurrent change cannot switch the
				// source partway through.
				Playlist origPlaylist = currentPlaylist;
				if (origPlaylist != null) {
					Playlist playlist = null;
					String playlistId = origPlaylist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// For example, a null filename still passes the empty-string test. If the flag
					// is true, savePlaylist then rejects the null and ends with ERROR_SAVING.
					final boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylist.id);
					} else if (origPlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							// The expander takes the original id, title, author, image,
							// description and category. The tracks come from four resource arrays
							// that are passed in parallel.
							expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.title);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descs = res.getStringArray(descsResId);
								final String[] types = res.getStringArray(typesResId);
								expander.author = origPlaylist.author;
								expander.imageUri = origPlaylist.imageUri;
								expander.description = origPlaylist.description;
								expander.category = origPlaylist.category;
								playlist = expander.addTracks(files, titles, descs, types).build();
							}
						}
					}
					// Cancellation is checked after the build, and it wins over a built playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the broadcast. broadcastExpanded also
						// installs the new playlist as the current one.
						AudioService.playlistExpanded(playlist);
						broadcastExpanded(playlist);
						if (saveAfter) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set before savePlaylist validates its input, so a missing current
				// playlist or filename ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * The field supplies the status extra in broadcasts, and the preference lets readStatus see
	 * the status from any context.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(STATUS, status);
	}

	private void savePlaylist(@Nullable Playlist playlist, @Nullable String filename) {
		// Null or empty input skips straight to the error path. The success path is the only one
		// that returns early, so an IOException also ends in ERROR_SAVING plus an error broadcast.
		boolean cannotSave = playlist == null || filename == null || "".equals(filename) ;
		if (!cannotSave) {
			setStatus(PlaylistStatus.SAVING);
			fileStore = new Playlist.PlaylistStore(playlist);
			if (fileStore == null) {
				return;
			}
			try {
				fileStore.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	@Nullable
	private Playlist loadPlaylist(@NonNull String filename, long maxAgeMillis) {
		Playlist playlist = null;
		fileStore = new Playlist.PlaylistStore();
		if (fileStore != null) {
			try {
				final long now = System.currentTimeMillis();
				// open is called before the age check so that the store's timestamp is available.
				// The full read happens only after the playlist is judged fresh.
				fileStore.open(this, filename);
				// A cancelled or failed read returns null. A failure sets ERROR_LOADING, and the
				// caller then decides between a cancel error and a not-loaded broadcast.
				if (fileStore.isCancelled() || fileStore.isFailed()) {
					if (fileStore.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				// For example, a timestamp two days old against a maximum of 86,400,000 gives an
				// age of 172,800,000, so the result is STALE and null. A negative age, from a
				// timestamp later than now, is also treated as stale.
				final long age = now - fileStore.timestamp;
				if ((0 < maxAgeMillis) && ((age < 0) || (age > maxAgeMillis))) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = fileStore.read(this);
				if (fileStore.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				// FRESH is set only after a read without failure, and AudioService is told before
				// the caller broadcasts.
				setStatus(PlaylistStatus.FRESH);
				AudioService.playlistLoaded(playlist);
            } catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void putStatus(@NonNull String statusName, @NonNull PlaylistStatus playlistStatus) {
		SharedPreferences preferences = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(statusName, playlistStatus.name());
				// commit writes synchronously, so readStatus sees the new value once setStatus
				// returns.
				editor.commit();
			}
		}
	}

	private void broadcastError(@Nullable String filename, @Nullable String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers learn the cause from the status name. The filename and playlist id are added
		// only when they are non-null.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	private void broadcastNotLoaded(@Nullable Playlist playlist, @NonNull String filename) {
		Intent notLoadedIntent = new Intent();
		notLoadedIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
		notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
		notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(notLoadedIntent);
	}

	private void broadcastLoaded(@Nullable Playlist playlist, @NonNull String filename) {
		if (playlist != null) {
			Intent loadedIntent = new Intent();
			loadedIntent.setAction(BCAST_PLAYLIST_LOADED);
			loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The current playlist is set before sending, so receivers that call
			// getCurrentPlaylist see the loaded one. A null playlist sends nothing at all.
			setCurrentPlaylist(playlist);
			loadedIntent.putExtra(EXTRA_FILENAME, filename);
			loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(loadedIntent);
		}
	}

	private void broadcastExpanded(@Nullable Playlist playlist) {
		if (playlist != null) {
			Intent expandedIntent = new Intent();
			expandedIntent.setAction(BCAST_PLAYLIST_EXPANDED);
			expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// As with a load, the current playlist is replaced before receivers are notified.
			setCurrentPlaylist(playlist);
			expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(expandedIntent);
		}
	}

	private void broadcastPlaylistSaved(@Nullable String filename) {
		// Unlike the error and not-loaded broadcasts, this one carries no status extra, only the
		// filename.
		Intent savedIntent = new Intent();
		savedIntent.setAction(BCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(savedIntent);
	}
}
