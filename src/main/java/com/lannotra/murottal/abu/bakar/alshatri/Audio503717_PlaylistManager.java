/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. The playlist they share lives in a
 * static field: a successful load or expand replaces it, and expand and save read it. LOAD reads a
 * stored playlist and rejects one older than the allowed age. EXPAND rebuilds the current playlist
 * from four string-array resources and can then save it. SAVE writes the current playlist to a
 * private file. Each step records its status both in a field and in shared preferences, so the
 * static helpers can read it from other components.
 */
package com.lannotra.murottal.abu.bakar.alshatri;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio503717_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives any one service instance. It is null until a load or expand succeeds,
     * and EXPAND and SAVE fail on null.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because the worker thread writes it while the main thread reads it in onDestroy.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
    /**
     * Holds the active load, and savePlaylist reuses it for saving, so onStartCommand and
     * onDestroy on the main thread can mark the running task cancelled.
     */
    private volatile Playlist.PlaylistData loadTask;
    private volatile Playlist.PlaylistBuilder expandTask;
    /**
     * Set by a CANCEL intent; the LOAD branch checks it after loading and the EXPAND branch checks
     * it before building.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio503717_PlaylistManager() {
        super("Audio503717_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onHandleIntent and every broadcast helper depend on this manager.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An unfinished load is marked cancelled unless the status is SAVING, so a save in
        // progress is left to finish. A pending or building expand is cancelled.
        if (this.status != PlaylistManagerStatus.SAVING && this.loadTask != null && (this.loadTask.state == Playlist.PlaylistData.State.LOADING || this.loadTask.state == Playlist.PlaylistData.State.SAVING)) {
            this.loadTask.state = Playlist.PlaylistData.State.CANCELLED;
        }

        if (this.expandTask != null && (this.expandTask.state == Playlist.PlaylistBuilder.BuilderState.PENDING || this.expandTask.state == Playlist.PlaylistBuilder.BuilderState.BUILDING)) {
            this.expandTask.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread even while onHandleIntent is busy on the worker,
        // so CANCEL flags the running tasks at once instead of waiting in the queue behind them.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.lannotra.murottal.abu.bakar.alshatri.Audio503717.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (this.loadTask != null) {
                    this.loadTask.state = Playlist.PlaylistData.State.CANCELLED;
                }

                if (expandTask != null) {
                    expandTask.cancel();
                }

                this.stopSelf();
            }
        }

        // The CANCEL intent is still queued here, but its branch in onHandleIntent does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Playlist builtPlaylist;
            String action = intent.getAction();
            if ("com.lannotra.murottal.abu.bakar.alshatri.Audio503717.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistManagerStatus.LOADING);
                String playlistFilename = intent.getStringExtra("com.lannotra.murottal.abu.bakar.alshatri.PlaylistManager.extra.FILENAME");
                // The default maximum age is a day. A value of 0 or less accepts any age.
                long maxAge = intent.getLongExtra("com.lannotra.murottal.abu.bakar.alshatri.PlaylistManager.extra.MAX_AGE_MILLISECS", Audio503717.PLAYLIST_MAX_AGE_MILLIS);
                // A missing or empty filename skips loading and reports ERROR_LOADING.
                if (playlistFilename != null && !"".equals(playlistFilename)) {
                    Playlist loadedPlaylist = this.loadPlaylist(playlistFilename, maxAge);
                    // A cancel signal from the flag, the load task or the expand builder turns the
                    // outcome into CANCELLED_LOADING, even when a playlist was loaded.
                    if (!this.cancelled && (this.loadTask == null || !this.loadTask.isCancelled()) && (this.expandTask == null || !this.expandTask.isCancelled())) {
                        if (loadedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.lannotra.murottal.abu.bakar.alshatri.Audio503717.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = loadedPlaylist;
                            broadcastIntent.putExtra("com.lannotra.murottal.abu.bakar.alshatri.PlaylistManager.extra.FILENAME", playlistFilename);
                            broadcastIntent.putExtra("com.lannotra.murottal.abu.bakar.alshatri.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.lannotra.murottal.abu.bakar.alshatri.Audio503717.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.lannotra.murottal.abu.bakar.alshatri.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.lannotra.murottal.abu.bakar.alshatri.PlaylistManager.extra.FILENAME", playlistFilename);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        this.setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                        this.broadcastError(playlistFilename, null);
                    }
                } else {
                    this.setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    this.broadcastError(playlistFilename, null);
                }
            } else if ("com.lannotra.murottal.abu.bakar.alshatri.Audio503717.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistManagerStatus.EXPANDING);
                builtPlaylist = null;
                // The static field is read once into a local, so the rest of this branch works on
                // a single playlist even if setCurrentPlaylist is called meanwhile.
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand == null) {
                    this.setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }

                String playlistId = playlistToExpand.id;

                Resources resources;

                // A missing extra leaves 0, which is not a valid resource id, so getStringArray
                // below throws Resources.NotFoundException.
                int filesId = intent.getIntExtra("com.lannotra.murottal.abu.bakar.alshatri.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesId = intent.getIntExtra("com.lannotra.murottal.abu.bakar.alshatri.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsId = intent.getIntExtra("com.lannotra.murottal.abu.bakar.alshatri.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesId = intent.getIntExtra("com.lannotra.murottal.abu.bakar.alshatri.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String playlistFilename = intent.getStringExtra("com.lannotra.murottal.abu.bakar.alshatri.PlaylistManager.extra.FILENAME");
                boolean saveAfterExpanding = false;
                // An empty filename keeps saving off. A null filename passes this check, and
                // savePlaylist then reports ERROR_SAVING.
                if (!"".equals(playlistFilename)) {
                    saveAfterExpanding = intent.getBooleanExtra("com.lannotra.murottal.abu.bakar.alshatri.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }

                // When cancelled before building, the result is reported without reading any
                // resources.
                if (this.cancelled) {
                    this.setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistToExpand.id);
                } else if (playlistToExpand != null) {
                    resources = this.getResources();
                    if (resources != null) {
                        // The builder starts with the id and name, then takes the description,
                        // image, author and category, and finally the tracks from the four arrays
                        // in the order files, titles, descriptions, types.
                        expandTask = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
                        if (expandTask != null) {
                            String[] filePaths = resources.getStringArray(filesId);
                            String[] titles = resources.getStringArray(titlesId);
                            String[] descriptions = resources.getStringArray(descriptionsId);
                            String[] trackTypes = resources.getStringArray(trackTypesId);
                            this.expandTask.description = playlistToExpand.description;
                            this.expandTask.imageUrl = playlistToExpand.imageUrl;
                            this.expandTask.author = playlistToExpand.author;
                            this.expandTask.category = playlistToExpand.category;
                            builtPlaylist = this.expandTask.addTracks(filePaths, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A builder cancelled during the build, by CANCEL or onDestroy, is reported as
                // cancelled whatever build returned.
                if (this.expandTask != null && this.expandTask.isCancelled()) {
                    this.setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                } else if (builtPlaylist != null) {
                    this.setStatus(PlaylistManagerStatus.EXPANDED);
                    // AudioService gets the expanded playlist before the broadcast goes out and
                    // before the static field is replaced.
                    AudioService.onPlaylistExpanded(builtPlaylist);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.lannotra.murottal.abu.bakar.alshatri.Audio503717.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = builtPlaylist;
                    broadcastIntent.putExtra("com.lannotra.murottal.abu.bakar.alshatri.PlaylistManager.extra.PLAYLIST_ID", builtPlaylist.id);
                    this.broadcastManager.sendBroadcast(broadcastIntent);

                    // The save runs on the same worker thread after the EXPANDED broadcast, so the
                    // status goes on to SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        this.savePlaylist(builtPlaylist, playlistFilename);
                    }
                } else {
                    this.setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
            } else if ("com.lannotra.murottal.abu.bakar.alshatri.Audio503717.PlaylistManager.action.SAVE".equals(action)) {
                this.setStatus(PlaylistManagerStatus.SAVING);
                String playlistFilename = intent.getStringExtra("com.lannotra.murottal.abu.bakar.alshatri.PlaylistManager.extra.FILENAME");
                // A null current playlist or a missing filename makes savePlaylist report
                // ERROR_SAVING.
                this.savePlaylist(currentPlaylist, playlistFilename);
            } else if ("com.lannotra.murottal.abu.bakar.alshatri.Audio503717.PlaylistManager.action.CANCEL".equals(action)) {
            }
        }
    }

    /**
     * Returns a playlist only when the load ends uncancelled, without ERROR, and inside the age
     * limit; otherwise it returns null with the status explaining why. Example: maxAge 86400000
     * and a timestamp two days old give an age of 172800000, which is over the limit, so the
     * status becomes STALE. A timestamp later than now gives a negative age, which is also STALE
     * unless maxAge is 0 or less.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // The task goes into the field before loading starts, so a CANCEL arriving on the main
        // thread can mark it during the load.
        this.loadTask = new Playlist.PlaylistData();

        Playlist loadedPlaylist = null;
        if (this.loadTask != null) {
            try {
                // The current time is taken before the load, so the age is measured from the start
                // of loading.
                long now = System.currentTimeMillis();
                this.loadTask.load(this, filename);
                if (!this.loadTask.isCancelled() && this.loadTask.state != Playlist.PlaylistData.State.ERROR) {
                    long age = now - this.loadTask.timestamp;
                    if (maxAge <= 0L || age >= 0L && age <= maxAge) {
                        loadedPlaylist = new Playlist(this.loadTask, this);
                        this.setStatus(PlaylistManagerStatus.FRESH);
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    } else {
                        this.setStatus(PlaylistManagerStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                this.setStatus(PlaylistManagerStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Invalid input is reported as ERROR_SAVING with no file opened.
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistManagerStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }

        this.setStatus(PlaylistManagerStatus.SAVING);
        DataOutputStream dos = null;
        // The save goes through the shared task field so the task's state is visible to the main
        // thread. onDestroy still leaves it alone because the status is SAVING.
        this.loadTask = new Playlist.PlaylistData(playlist);
        if (this.loadTask != null) {
            try {
                this.loadTask.state = Playlist.PlaylistData.State.SAVING;
                // The inner try marks the task ERROR and rethrows, so the outer catch reports
                // ERROR_SAVING. The finally block flushes and then closes even when writing fails,
                // and it still closes if the flush throws.
                try {
                    // MODE_PRIVATE replaces any existing file with this name.
                    dos = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(filename, MODE_PRIVATE)));
                    this.loadTask.write(dos);
                    this.loadTask.state = Playlist.PlaylistData.State.DONE;
                } catch (IOException e) {
                    this.loadTask.state = Playlist.PlaylistData.State.ERROR;
                    throw e;
                } finally {
                    if (dos != null) {
                        try {
                            dos.flush();
                        } finally {
                            dos.close();
                        }
                    }
                }

                // Reached only when the write, the flush and the close all succeed.
                this.setStatus(PlaylistManagerStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.lannotra.murottal.abu.bakar.alshatri.Audio503717.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.lannotra.murottal.abu.bakar.alshatri.PlaylistManager.extra.FILENAME", filename);
                this.broadcastManager.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Reached only after an IOException from opening, writing, flushing or closing.
            this.setStatus(PlaylistManagerStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    /**
     * commit writes the preference synchronously, so a getStatus call from another component sees
     * the new status as soon as this returns.
     */
    private void setStatus(PlaylistManagerStatus newStatus) {
        this.status = newStatus;
        SharedPreferences sp = this.getSharedPreferences("com.lannotra.murottal.abu.bakar.alshatri.Audio503717.PlaylistManager", MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }

    }

    /**
     * Returns UNKNOWN when no status was ever stored. A stored name that matches no constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistManagerStatus getStatus(ContextWrapper context) {
        SharedPreferences sp = context.getSharedPreferences("com.lannotra.murottal.abu.bakar.alshatri.Audio503717.PlaylistManager", Context.MODE_PRIVATE);
        return sp != null && sp.contains("STATUS") ? PlaylistManagerStatus.valueOf(sp.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name())) : PlaylistManagerStatus.UNKNOWN;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistManagerStatus status = getStatus(context);
        return status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistManagerStatus status = getStatus(context);
        return status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING;
    }

    /**
     * A max age of 0 accepts a playlist of any age, unlike the one-day default used when the extra
     * is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.lannotra.murottal.abu.bakar.alshatri.Audio503717.PlaylistManager.action.LOAD", null, context, Audio503717_PlaylistManager.class);
        intent.putExtra("com.lannotra.murottal.abu.bakar.alshatri.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.lannotra.murottal.abu.bakar.alshatri.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * The status extra is always set; the filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.lannotra.murottal.abu.bakar.alshatri.Audio503717.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.lannotra.murottal.abu.bakar.alshatri.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.lannotra.murottal.abu.bakar.alshatri.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra("com.lannotra.murottal.abu.bakar.alshatri.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Every action and broadcast string in this class starts with this prefix.
     */
    public static String getActionPrefix() {
        return "com.lannotra.murottal.abu.bakar.alshatri.Audio503717.PlaylistManager.";
    }
}
