/*
 * Runs playlist loading, expanding and saving as queued requests in a background IntentService,
 * and reports each outcome to the app through local broadcasts. Callers send an ACTION_LOAD,
 * ACTION_EXPAND or ACTION_SAVE intent (createLoadIntent builds a load one), and onHandleIntent
 * dispatches on the action. loadPlaylist and savePlaylist work through a Playlist.PlaylistStore,
 * while expansion goes through a Playlist.PlaylistExpander. The last loaded or expanded playlist
 * sits in the static currentPlaylist, which expand and save read, so a load or setCurrentPlaylist
 * must come first. Status changes go through setStatus into a private SharedPreferences file, and
 * ACTION_CANCEL is acted on in onStartCommand on the main thread, which is why the fields it
 * touches are volatile.
 */
package os.useful.jrock.nou;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1584206890_ab77b1c5a6_PlaylistManager extends IntentService {

    // Maximum age of playlist in milliseconds
    static final long DEFAULT_FILEAGE_READ_MILLISECS = 1000 * 60 * 60 * 24; // 24 hours
    /**
     * A maximum age of 0 makes loadPlaylist skip the staleness test, because it only checks age
     * when maxAgeMillisecs > 0; createLoadIntent passes this, while a load intent without the
     * extra gets the 24-hour default.
     */
    static final long DISABLE_FILEAGE_CHECK = 0;

    // Action, extra and broadcast names
    public static String getActionPrefix() {
        // Every ACTION_ and BROADCAST_ constant begins with the text returned here; the EXTRA_
        // keys use a shorter prefix without the class part.
        return "os.useful.jrock.nou.Audioplayer_1584206890_ab77b1c5a6" + ".PlaylistManager.";
    }
    public static final String EXTRA_FILENAME =
        "os.useful.jrock.nou.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID =
        "os.useful.jrock.nou.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
        "os.useful.jrock.nou.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
        "os.useful.jrock.nou.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
        "os.useful.jrock.nou.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Static, so it outlives a single service instance: set on a successful load or expand or
     * through setCurrentPlaylist, and read as the source for ACTION_EXPAND and ACTION_SAVE.
     */
    private static Playlist currentPlaylist;

    public static final String ACTION_LOAD =
        "os.useful.jrock.nou.Audioplayer_1584206890_ab77b1c5a6.PlaylistManager.action.LOAD";
    public static final String EXTRA_MAX_AGE_MILLISECS =
        "os.useful.jrock.nou.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String ACTION_CANCEL =
        "os.useful.jrock.nou.Audioplayer_1584206890_ab77b1c5a6.PlaylistManager.action.CANCEL";

    public static final String ACTION_SAVE =
        "os.useful.jrock.nou.Audioplayer_1584206890_ab77b1c5a6.PlaylistManager.action.SAVE";

    public static final String EXTRA_SAVE_AFTER_EXPANDING =
        "os.useful.jrock.nou.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String ACTION_EXPAND =
        "os.useful.jrock.nou.Audioplayer_1584206890_ab77b1c5a6.PlaylistManager.action.EXPAND";
    public static final String EXTRA_PLAYLIST_ID =
        "os.useful.jrock.nou.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Carries the name of the PlaylistStatus held in status at the moment the broadcast is built.
     */
    public static final String EXTRA_ERROR_STATUS =
        "os.useful.jrock.nou.PlaylistManager.extra.STATUS";

    public static final String BROADCAST_PLAYLIST_LOADED =
        "os.useful.jrock.nou.Audioplayer_1584206890_ab77b1c5a6.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
        "os.useful.jrock.nou.Audioplayer_1584206890_ab77b1c5a6.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
        "os.useful.jrock.nou.Audioplayer_1584206890_ab77b1c5a6.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
        "os.useful.jrock.nou.Audioplayer_1584206890_ab77b1c5a6.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
        "os.useful.jrock.nou.Audioplayer_1584206890_ab77b1c5a6.PlaylistManager.broadcast.ERROR";

    /**
     * Replaced by each load and save; onStartCommand and onDestroy mark it CANCELLED from the main
     * thread while the worker thread may be using it, hence volatile.
     */
    private volatile Playlist.PlaylistStore store;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by an ACTION_CANCEL in onStartCommand; checked after a load and before an expansion
     * starts.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast send its
     * name, so setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1584206890_ab77b1c5a6_PlaylistManager() {
        super("Audioplayer_1584206890_ab77b1c5a6_PlaylistManager");
    }

    /**
     * Builds an explicit ACTION_LOAD intent for this service with the file age check disabled, so
     * a playlist of any age is read.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audioplayer_1584206890_ab77b1c5a6_PlaylistManager.ACTION_LOAD, null, context,
            Audioplayer_1584206890_ab77b1c5a6_PlaylistManager.class);

        intent.putExtra(Audioplayer_1584206890_ab77b1c5a6_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audioplayer_1584206890_ab77b1c5a6_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, Audioplayer_1584206890_ab77b1c5a6_PlaylistManager.DISABLE_FILEAGE_CHECK);
        return intent;
    }

    /**
     * Returns what store.read produced, or null when the file is stale or missing or the open
     * failed or was cancelled; the reason is left in status, except a cancel without failure,
     * which leaves the caller's LOADING untouched.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        store = new Playlist.PlaylistStore();

        if ((store != null)) {
            try {
                // The clock is read before open, so age is measured from the moment the load began
                // rather than after the open finished.
                long currentTime = System.currentTimeMillis();
                store.open(this, filename);
                if ((!store.isCancelled()) && (!store.isFailed())) {
                    long age = currentTime - store.timestamp;
                    // With the 24-hour default of 86,400,000 ms, a file stamped 25 hours earlier
                    // has age 90,000,000 and is STALE; a timestamp later than now gives a negative
                    // age and is STALE too.
                    if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // A read problem can surface either as an IOException, caught below, or
                        // through isFailed, which is checked right after.
                        playlist = store.read(this);
                        if (store.isFailed()) {
                            setStatus(PlaylistStatus.ERROR_LOADING);
                        }
                        else {
                            setStatus(PlaylistStatus.FRESH);

                            // AudioService learns of the playlist here, before onHandleIntent
                            // stores it in currentPlaylist and sends PLAYLIST_LOADED.
                            AudioService.playlistLoaded(playlist);
                        }
                    }
                }
                else if (store.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // FileNotFoundException is caught before its parent IOException, so a missing file
                // is reported as NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status that setStatus persisted, so any component with a context can query it
     * while the worker thread runs; gives UNKNOWN when nothing was stored yet. The stored text
     * must be a PlaylistStatus name, since valueOf throws IllegalArgumentException otherwise.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
            context.getSharedPreferences("os.useful.jrock.nou.Audioplayer_1584206890_ab77b1c5a6.PlaylistManager",
                Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the current status name plus whichever of filename and playlistId are non-null, so
     * receivers tell error kinds apart by EXTRA_ERROR_STATUS.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so a receiver that calls getStatus after a broadcast sent later
     * sees the new value.
     */
    private void saveStatus(String fieldName, PlaylistStatus status) {
        SharedPreferences prefs =
            getSharedPreferences("os.useful.jrock.nou.Audioplayer_1584206890_ab77b1c5a6.PlaylistManager",
                Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(fieldName, status.name());
                editor.commit();
          }
        }
    }

    // Set the current playlist
    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1584206890_ab77b1c5a6_PlaylistManager.currentPlaylist = playlist;
    }

    // Save the passed in playlist to file
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips the write and falls through to
        // ERROR_SAVING below.
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);

            // Each save replaces store, so a later cancel or onDestroy acts on this writer and not
            // on an earlier reader.
            store = new Playlist.PlaylistStore(playlist);

            if (store == null) {
                return;
            }
            // Success returns early so the error status is never set; an IOException prints its
            // trace and falls through to the error path.
            try {
                store.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and the preferences together: the field feeds broadcasts, the preferences
     * feed the static queries.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", this.status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here, and isSaving counts it as saving too.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status  = getStatus(context);
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status  = getStatus(context);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts stay inside the app process; set here so it exists before any intent reaches
        // onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A store in the middle of a save is left alone so the file write runs to the end; any
        // other read or write is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (store != null) {
                if ((store.isReading()) || (store.isWriting())) {
                    store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if ((expander.isStarted()) || (expander.isRunning())) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread one queued intent at a time, so a load, an expand
     * and a save never overlap.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
   
                // Load the playlist from file - if specified
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra gives the 24-hour default; intents from createLoadIntent carry
                // 0, which disables the age test.
                long maxAgeMillisecs = 
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_FILEAGE_READ_MILLISECS);


                // A missing or empty filename is reported through BROADCAST_ERROR with
                // ERROR_LOADING, not through PLAYLIST_NOT_LOADED.
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation wins over a playlist that did load; an expander left cancelled
                    // by an earlier expand on this instance also marks this load cancelled.
                    if ((cancelled) ||
                       ((store != null) && (store.isCancelled())) ||
                       ((expander != null) && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent successIntent = new Intent();
                                successIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                successIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // currentPlaylist changes only on success, so a failed load keeps
                                // the previous playlist for later expand and save requests.
                                currentPlaylist = playlist;

                                successIntent.putExtra(EXTRA_FILENAME, filename);
                                successIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcastManager.sendBroadcast(successIntent);
                            }
                        }
                        else {
                            // EXTRA_ERROR_STATUS carries whatever status loadPlaylist left: STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(EXTRA_ERROR_STATUS,
                                status.name());
                            errorIntent.putExtra(EXTRA_FILENAME, filename);

                            broadcastManager.sendBroadcast(errorIntent);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expand the current playlist
                Playlist newPlaylist;
                Resources resources;
                boolean saveAfterExpanding = false;
                String playlistId = null;

                // Expansion starts from the last loaded playlist; with none it ends in
                // ERROR_EXPANDING with no ids in the broadcast.
                Playlist playlist = currentPlaylist;

                if (playlist != null) {
                    playlistId = playlist.id;

                    // Load from resource file?
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(Audioplayer_1584206890_ab77b1c5a6_PlaylistManager.EXTRA_FILENAME);
                    // A null filename passes this test, so a save request without a filename still
                    // sets saveAfterExpanding and later ends in ERROR_SAVING inside savePlaylist.
                    if ((!"".equals(filename)) &&
                        (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))) {
                        saveAfterExpanding = true;
                    }

                    // A cancel that arrived before this intent was handled skips building and
                    // reports CANCELLED_EXPANDING with the old playlist id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        newPlaylist = null;
                    }
                    else if ((playlist != null) &&
                        ((resources = getResources()) != null) &&
                        ((expander = new Playlist.PlaylistExpander(playlist.id,
                            playlist.name)) != null)) {

                        // All four ids go to getStringArray, so each must name a string-array
                        // resource; a missing extra gives id 0.
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        // The expander is created with only the id and name, so the rest of the
                        // metadata is copied across for the expanded playlist.
                        expander.title = playlist.title;
                        expander.description = playlist.description;
                        expander.author = playlist.author;
                        expander.imageUri = playlist.imageUri;
    
                        newPlaylist = expander.
                            addTracks(files, titles, descriptions, trackTypes).
                            build();
                    }
                    else {
                        newPlaylist = null;
                    }

                    // A cancel during addTracks or build shows up here even if newPlaylist came
                    // back non-null, and it takes precedence over success.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else {
                        if (newPlaylist != null) {
                            // The persisted status goes EXPANDED, then SAVING and SAVED or
                            // ERROR_SAVING when a save follows, so it ends on the save result.
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService plays through the expanded playlist, which becomes
                            // currentPlaylist just below.
                            AudioService.playlistExpanded(newPlaylist);

                            // Succeeded in expanding the playlist
                            if (newPlaylist != null) {
                                Intent successIntent = new Intent();
                                successIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                successIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                currentPlaylist = newPlaylist;

                                successIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                                broadcastManager.sendBroadcast(successIntent);
                            }

                            // The save runs in this same handler call, after currentPlaylist and
                            // the expanded broadcast have been updated.
                            if (saveAfterExpanding) {
                                this.savePlaylist(newPlaylist, filename);
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself; it saves currentPlaylist, so with nothing
                // loaded the result is ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                // Save the playlist to file
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread for each start request before the intent is queued, which lets a
     * cancel reach work already running on the worker thread. It marks the store cancelled,
     * cancels the expander and then calls stopSelf, which leads to onDestroy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;

                if (store != null) {
                    store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }
    
        // The superclass still queues the cancel intent, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
