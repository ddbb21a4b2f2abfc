/*
 * Shows a list of audio tracks and drives playback through a bound player service, while a second
 * bound cache service tracks downloads of remote tracks. The list is either built directly from
 * four resource string arrays or, when expandable, requested from a playlist manager service. The
 * manager answers through local broadcasts, and the receiver then swaps in the new list, keeps the
 * repeat and shuffle modes stored in preferences, and hands the list to the player service. Player
 * state, position and now-playing broadcasts update the seek bar, time labels, title and
 * play/pause buttons. Both services are bound and all receivers registered in onStart and released
 * in onStop, so handlers check audioService and views for null. Long-press entries lead to
 * ringtone setting behind storage and settings permission steps, sharing, cache download, cancel
 * and delete, playback control, and a track-info dialog filled by background metadata tasks.
 */
package com.lannotra.murottal.abu.bakar.alshatri;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Implements the control-button click listener and both playlist adapter callbacks, so
 * refreshAdapter can pass this activity as the adapter's item-click and context-menu listener.
 */
public class Audio503717 extends AndromoActivity implements View.OnClickListener,
                                                             PlaylistAdapter.OnPlaylistItemClickListener,
                                                             PlaylistAdapter.OnPlaylistContextMenuListener {
	
	// ==========================================================================
	// Constants
	// ==========================================================================
	
	/** The state index shared preference key */
	private static final String PREF_LIST_INDEX = "listIndex";
	
	/** The last played track share preference key */
	private static final String PREF_CURRENT_TRACK = "currentTrack";
	
	/** The player state shared preference key */
	private static final String PREF_PLAYER_STATE = "playerState";
	
	/** The track info dialog id */
	static final int TRACK_INFO_DIALOG = 2;
	
	/** The get track info pending dialog id */
	static final int GET_TRACK_INFO_DIALOG = 3;
	
	/** The maximum age of a saved playlist before it is refreshed (one day) */
	static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;
	
	/** The audio cache file name */
	private static final String CACHE_FILENAME = "audio_cache.dat";
	
	/** The cache file of this activity that is merged into the audio cache */
	private static final String LEGACY_CACHE_FILENAME = "Audio503717_cache.dat";
	
	/** The context menu ringtone group */
	private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
	
	/** The context menu notification group */
	private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
	
	/** The context menu alarm group */
	private static final int CONTEXT_MENU_GROUP_ALARM = 3;
	
	/** The context menu share group */
	private static final int CONTEXT_MENU_GROUP_SHARE = 4;
	
	/** The context menu track info group */
	private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
	
	/**
	 * Offset for the cache and playback context groups, which gives them ids 11 to 19 clear of the
	 * ids 1 to 6 above; onContextItemSelected switches on the group id, while the item id carries
	 * the track position.
	 */
	private static final int CONTEXT_MENU_GROUP_BASE = 10;
	
	/** The context menu download and play group */
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = CONTEXT_MENU_GROUP_BASE + 1;
	
	/** The context menu download group */
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD = CONTEXT_MENU_GROUP_BASE + 2;
	
	/** The context menu cancel download group */
	private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = CONTEXT_MENU_GROUP_BASE + 3;
	
	/** The context menu play group */
	private static final int CONTEXT_MENU_GROUP_PLAY = CONTEXT_MENU_GROUP_BASE + 4;
	
	/** The context menu play from start group */
	private static final int CONTEXT_MENU_GROUP_PLAY_FROM_START = CONTEXT_MENU_GROUP_BASE + 5;
	
	/** The context menu pause group */
	private static final int CONTEXT_MENU_GROUP_PAUSE = CONTEXT_MENU_GROUP_BASE + 6;
	
	/** The context menu stop group */
	private static final int CONTEXT_MENU_GROUP_STOP = CONTEXT_MENU_GROUP_BASE + 7;
	
	/** The context menu rewind group */
	private static final int CONTEXT_MENU_GROUP_REWIND = CONTEXT_MENU_GROUP_BASE + 8;
	
	/** The context menu delete group */
	private static final int CONTEXT_MENU_GROUP_DELETE = CONTEXT_MENU_GROUP_BASE + 9;
	
	// ==========================================================================
	// Private Static Members
	// ==========================================================================
	
	/** True if this activity is enabled. */
	private static boolean enabled = true;
	
	/** The current theme checker */
	private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();
	
	// ==========================================================================
	// Members
	// ==========================================================================
	
	/** The toolbar background color */
	private int swatchColor;
	
	/** The track title status text */
	private String statusText;
	
	/** The player service */
	private AudioService audioService;
	
	/** The broadcast receiver */
	private AudioServiceReceiver audioServiceReceiver;
	
	/** True if bound to the cache service */
	private boolean cacheServiceBound;
	
	/** The cache service */
	private AudioCacheService audioCacheService;

	/** The cache service receiver */
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	/** The set ringtone receiver */
	private SetRingtoneReceiver setRingtoneReceiver;
	
	/** The playlist manager receiver */
	private PlaylistManagerReceiver playlistManagerReceiver;

	/** The local broadcast manager */
	private LocalBroadcastManager broadcastManager;
	
	/** The cache refresh task */
	private AudioCacheRefreshTask cacheRefreshTask;
	
	/** The song info dialog view */
	private View trackInfoView;
	
	/** The scollview vertical scroll postion */
	int trackInfoScrollY;
	
	/** The song info dialog title */
	String trackInfoTitle;
	
	/** The song info dialog album */
	String trackInfoAlbum;
	
	/** The song info dialog artist */
	String trackInfoArtist;
	
	/** The song info dialog year */
	String trackInfoYear;
	
	/** The song info dialog Shoutcast information */
	String trackInfoShoutcast;
	
	/** The song info dialog description */
	String trackInfoDescription;
	
	/** The song info item */
	AudioItem trackInfoItem;
	
	/** The track info task */
	TrackInfoTask trackInfoTask;
	
	/** The last bad metadata HTML. A track-info request with the same
		metadata is not loaded again. */
	volatile String lastBadHtml;
	
	/** True for playlist expansion */
	private boolean playlistExpandable;

	/** True to start the first track once the playlist is synced with the
		player service. */
	private boolean pendingPlaylistSync;
	
	/** True if retaining instance for next lifecycle */
	private boolean retainingInstance;
	
	// Views and data
	
	/** The list view */
	protected RecyclerView recyclerView;
	
	/** The layout manager */
	protected LinearLayoutManager layoutManager;
	
	/** The refresh menu item */
	private MenuItem refreshMenuItem;
	
	/** True to start the progress when the menu item is ready */
	private boolean startProgressWhenReady;
	
	/** True if the options menu needs a refresh action to expand the playlist. */
	private boolean needRefreshAction;
	
	/** True if the track info dialog is showing */
	boolean showingTrackInfo;
	
	/** The current playlist */
	private Playlist playlist;
    
    /** The cache service controller */
    private CacheController cacheController;

	/** The seek bar */
	private SeekBar seekBar;
	
	/** The current time TextView */
	private TextView currentTimeView;

	/** The total time TextView */
	private TextView totalTimeView;

	/** The track title TextView */
	private TextView trackTitleView;
	
	/** The play button */
	private ImageButton playButton;
	
	/** The pause button */
	private ImageButton pauseButton;
	
	/** The app title resource used for sharing */
	int appTitleResId = -1;
    
    /** The pending permission request type */
    private int pendingRequestType = -1;
    
    /** The pending set ringtone track */
    private int pendingTrackIndex = -1;
	
	/** The player type */
	private PlayerType playerType = PlayerType.STREAM;
	
	/** The toast used for mode messages */
	private Toast toast = null;
	
	/** The current theme toolbar foreground color */
	private int textColor = 0xDFFFFFFF;
	
	/** The current theme toolbar foreground tint color */
	private int tintColor = 0xDFFFFFFF;
	
	/** True if bound to the player service */
	private boolean serviceBound = false;
	
	/** True if we're waiting for the service to bind */
	private boolean serviceStarting = false;
	
	/** True to offer the ringtone context menu item */
	private boolean ringtoneMenuEnabled = true;
	
	/** True to offer the notification sound context menu item */
	private boolean notificationMenuEnabled = true;
	
	/** True to offer the alarm sound context menu item */
	private boolean alarmMenuEnabled = true;
	
	/** True to offer the share context menu item */
	private boolean shareContextEnabled = true;
	
	/** True to show the share options menu item */
	private boolean shareOptionEnabled = true;
	
	/** The visibility state of the blinking current time */
	private boolean blinkVisible = false;
	
	/** The UI thread handler */
	private final Handler uiHandler = new Handler();
	
	/** The last display rotation */
	private int lastRotation = -1;
    
    /** The auto-play track or -1 for no auto-play */
    private int autoPlayTrack = -1;

	// ==========================================================================
	// Instance Broadcast Receivers
	// ==========================================================================
	
	/** Broadcast receiver to receive messages from the audio service. */
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		/**
		 * Every broadcast is dropped unless the player service is playing this activity's
		 * playlist, so playback of another screen's list never moves this seek bar, title or
		 * button state.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// Only update the current UI if the playlist being played is the
			//  current playlist.
			if (!isPlayingCurrentPlaylist())
				return;
			
			if ("com.lannotra.murottal.abu.bakar.alshatri.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.lannotra.murottal.abu.bakar.alshatri.extra.STATE");
				
				// valueOf throws IllegalArgumentException for an unknown name and
				// NullPointerException for a missing extra, so every STATE_CHANGED broadcast needs
				// a valid state name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					// Preparing shows the pause button at once and resets the slider and time to
					// zero, so a new track starts from 0:00 before any position broadcast arrives.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						
						updatePlayPauseButtons(true);
						
						// Disable blinking
						stopBlinking();
						
						// Reset the slider
						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						// Set current time text
						setCurrentTimeText("0:00");
						
						break;
						
					// onStop clears the seekBar field, so a Stopped broadcast that comes after a
					// restart looks the view up again before resetting it.
					case Stopped:
						// Reset the slider
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}
						
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						
						setCurrentTimeText("0:00");
						
						updatePlayPauseButtons(false);
						
						stopBlinking();
						
						// A real title is blanked when playback stops, but the no-track text is
						// kept, so the stopped screen shows either nothing or the no-track
						// message.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
						
					// updatePlayerUi reads the duration, position and title from the service and
					// restarts the one-second progress updater, which keeps reposting itself only
					// while the service plays.
					case Playing:
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
						
					// Blinking continues until a Preparing, Stopped or Playing broadcast, or an
					// inactive updatePlayerUi, calls stopBlinking.
					case Paused:
						updatePlayPauseButtons(false);
						
						// Blink the current time while paused
						startBlinking();
						
						break;
						
					default:
						break;
				}				
				
				// Update the list items to reflect the state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Every row is rebound after any state change, because the adapter reads per-track
				// state from the shared playlist when it binds.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				
			} else if ("com.lannotra.murottal.abu.bakar.alshatri.broadcast.POSITION_CHANGED".equals(action)) {
				// The position extra is in the seek bar's units, since updatePlayerUi sets the
				// seek bar's max from getDuration; with no seek bar the broadcast is ignored.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.lannotra.murottal.abu.bakar.alshatri.extra.SEEK_POSITION", 0);
					
					seekBar.setProgress(seekPosition);
					
					// Display the current time
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.lannotra.murottal.abu.bakar.alshatri.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.lannotra.murottal.abu.bakar.alshatri.extra.NOW_PLAYING_TEXT");
				
				// Missing or empty text becomes the no-track string; a real title that arrives
				// while stopped, with a title on screen that is not the no-track string, is turned
				// into an empty title, matching the Stopped branch.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() ==
						AudioService.PlaybackState.Stopped &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track))) {
					// Set the text to an empty string if we're stopped and
					// the status text is not "no track"
					nowPlaying = "";
				}
				
				setTrackTitle(nowPlaying);
				
			} else if ("com.lannotra.murottal.abu.bakar.alshatri.broadcast.ERROR".equals(action)) {

				// An error message from the service replaces the track title; a broadcast without
				// a message leaves the title unchanged.
				String error = intent.getStringExtra("com.lannotra.murottal.abu.bakar.alshatri.extra.ERROR_MESSAGE");

				if (error != null) {
					// Use the error as the track title.
					setTrackTitle(error);
				}
			}
		}
	}
	
	/** Broadcast receiver to receive messages from the audio cache service. */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		/**
		 * Only BROADCAST_LOADED is registered for this receiver in onStart; each one starts a new
		 * background pass through refreshCache, which does nothing while the cache service is
		 * unbound.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (AudioCacheService.BROADCAST_LOADED.equals(action)) {
				// The cache entries have come: bring them in line again.
				refreshCache();
			}
		}
	}
	
	/** Broadcast receiver to receive messages from the SetRingtone service. */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.lannotra.murottal.abu.bakar.alshatri.SetRingtoneService.RINGTONE_SET".equals(action)) {
				
			} else if ("com.lannotra.murottal.abu.bakar.alshatri.SetRingtoneService.ERROR".equals(action)) {
				
			}
		}
	}
	
	/** Broadcast receiver to receive messages from the PlaylistManager service. */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
		/**
		 * Handles the playlist manager's results: a loaded or expanded list replaces the current
		 * one and goes to the player service, a not-loaded result starts an expansion, and an
		 * expansion error stops the spinner.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.lannotra.murottal.abu.bakar.alshatri.Audio503717.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				
				// If the player is currently playing this playlist, continue
				// playing the new playlist.
				boolean playlistIsPlaying = true;
				// The service counts as playing this list when it holds no playlist yet or holds
				// one that isSamePlaylist matches; a null service counts as not playing, so
				// setPlaylist below is never called on null.
				if (audioService == null ||
					(audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
					playlistIsPlaying = false;
				}
				
				// Keep the existing repeat and shuffle modes.
				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
				
				// The loaded list comes from the manager's static holder rather than the
				// broadcast; a null result leaves the current playlist, adapter and service
				// untouched.
				Playlist loadedPlaylist = Audio503717_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					
					// Because playlist already points at the loaded list, syncServicePlaylist
					// compares the service's list with this new one and carries the service's
					// current track over before refreshAdapter rebinds the rows.
					syncServicePlaylist(playlist);
					
					refreshAdapter();
					
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					
					// Save the new playlist.
					savePlaylist();
					
					// Resetting retryCount together with setPlaylist is the pattern this class
					// uses each time the service receives a playlist.
					if (playlistIsPlaying) {
						// Change the service playlist and continue playing
						// the new playlist.
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					
					// updatePlayerUi rebinds the player area first; if the service is paused on
					// this list the current time then starts blinking again.
					updatePlayerUi();
					
					// Start blinking if necessary
					if (audioService != null && isPlayingCurrentPlaylist() &&
						audioService.getState() == AudioService.PlaybackState.Paused) {
						
						startBlinking();
					}
				}
				
			} else if ("com.lannotra.murottal.abu.bakar.alshatri.Audio503717.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Expand the playlist to start the first time.
				expandPlaylist();
				
			} else if ("com.lannotra.murottal.abu.bakar.alshatri.Audio503717.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// If the player is currently playing this playlist, continue
				// playing the updated playlist.
				boolean playlistIsPlaying = true;
				// Same playing check as for a loaded list, so an expansion that happens while
				// another screen's list plays does not take over the player.
				if (audioService == null ||
					(audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
					playlistIsPlaying = false;
				}
				
				// Keep the existing repeat mode.
				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
				
				// An expanded list is not saved here, unlike a loaded one; expandPlaylist asks the
				// manager to save after expanding through SAVE_AFTER_EXPANDING.
				Playlist expandedPlaylist = Audio503717_PlaylistManager.getCurrentPlaylist();
				
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					
					syncServicePlaylist(playlist);

					refreshAdapter();
					
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					
					if (playlistIsPlaying) {
						// Change the service playlist and continue playing
						// the new playlist.
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				
				// Turn off the action spinner.
				stopRefreshSpinner();
				
			} else if ("com.lannotra.murottal.abu.bakar.alshatri.Audio503717.PlaylistManager.broadcast.ERROR".equals(action)) {

				// The error carries a PlaylistManagerStatus name, and valueOf throws for a name
				// that is not a constant; only ERROR_EXPANDING changes the UI, by stopping the
				// refresh spinner.
				String statusString = intent.getStringExtra("com.lannotra.murottal.abu.bakar.alshatri.PlaylistManager.extra.STATUS");
				
				if (statusString != null) {
					PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
							
						default:
							break;
					}
				}
			}
		}
	}

	// ==========================================================================
	// Instance Handlers
	// ==========================================================================

	/** The service connection. */
	private ServiceConnection playerConnection = new ServiceConnection() {
		
		// Runs when a bind from onStart or playTrack completes: the service instance is read
		// through the binder's serviceReference, the UI is refreshed, and the two playlists are
		// reconciled.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			// A null result from serviceReference leaves audioService null, and every step below
			// checks for that before using it.
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;
			
			// Now that the service is connected, initialize the UI components.
			updatePlayerUi();
			
			// Start blinking if necessary
			if (audioService != null && isPlayingCurrentPlaylist() &&
				audioService.getState() == AudioService.PlaybackState.Paused) {
				
				startBlinking();
			}
			
			// If the service already holds a non-empty list that isSamePlaylist matches, this
			// activity adopts the service's object; if it holds no list or an empty one, it
			// receives this activity's list; a different non-empty list is left alone.
			if (playlist != null && audioService != null) {
				Playlist serviceVersion = audioService.getPlaylist();
				
				if (serviceVersion != null &&
				   serviceVersion.size() != 0) {
					
					// Adopting the service's instance means both sides then share one object, so
					// current-track and shuffle-order changes made by the service show in the rows
					// directly.
					if (playlist.isSamePlaylist(
							serviceVersion)) {
						
						// Use the service playlist as the current playlist.
						playlist = serviceVersion;
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						
						PlaylistAdapter adapter =
							(PlaylistAdapter) recyclerView.getAdapter();
						
						if (adapter != null) {
							adapter.setPlaylist(serviceVersion);
						}
					}
				} else {
					// The service has no playlist, so hand it the current one.
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				}
				
				// Check if auto-play track is set.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					
					pendingPlaylistSync = false;
					
				} else if (pendingPlaylistSync) {
					
					playTrack(0);
					
					pendingPlaylistSync = false;
				}
			}
			
			// The indicators are set from preferences even when no playlist exists yet, so they
			// match the stored modes as soon as the service connects.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}
		
		// Only the flag is cleared here; audioService keeps its last reference until onDestroy
		// nulls it.
		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/** The cache service connection. */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		// Points the bound cache service at the shared cache file, starts a merge of this screen's
		// own cache file, and then reconciles cache states with the files on disk.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceReference.get();
			cacheServiceBound = true;
            
			// Initialize the cache.
			// Loads the cache from CACHE_FILENAME. With no cache loaded, setCurrentFile is called
			// with false. With a cache loaded but no file name, it is called with true. With a
			// cache under another name, that cache is saved and closed first.
			if (CACHE_FILENAME.length() > 0) {
				if (audioCacheService.cacheMap != null) {
					// Check if the cache filename has changed.
					if (!CACHE_FILENAME.equals(audioCacheService.currentFileName)) {

						if (audioCacheService.currentFileName == null || audioCacheService.currentFileName.length() <= 0)
						{
							audioCacheService.setCurrentFile(CACHE_FILENAME, true);
						}
						else
						{
							// Save the existing cache first.
							audioCacheService.saveCache(audioCacheService.currentFileName);
							audioCacheService.close(audioCacheService.currentFileName);

							audioCacheService.setCurrentFile(CACHE_FILENAME, false);
						}
					}
				}
				else
				{
					audioCacheService.setCurrentFile(CACHE_FILENAME, false);
				}
			}


			// Merge the cache file of this activity into the audio cache and
			//  delete it.
			if (LEGACY_CACHE_FILENAME.length() > 0 &&
				!AudioCacheService.isMarkedNotFound(audioCacheService, LEGACY_CACHE_FILENAME) &&
				!LEGACY_CACHE_FILENAME.equals(audioCacheService.currentFileName)) {

				// The loader is started from the cache service's context as a started service, so
				// it keeps running after this activity unbinds in onStop.
				Intent cacheLoaderIntent = new Intent(audioCacheService, AudioCacheLoader.class);
				cacheLoaderIntent.putExtra("com.lannotra.murottal.abu.bakar.alshatri.extra.FILENAME", LEGACY_CACHE_FILENAME);
				cacheLoaderIntent.putExtra("com.lannotra.murottal.abu.bakar.alshatri.extra.MERGE_AND_DELETE", true);
				audioCacheService.startService(cacheLoaderIntent);
			}
			
			// Refreshing now covers entries already in memory; entries that finish loading later
			// arrive as BROADCAST_LOADED and trigger another refresh.
			refreshCache();
		}

		// Clearing cacheServiceBound makes refreshCache do nothing until the next successful bind.
		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
            
            cacheController = null;
		}
	};
	
	// ==========================================================================
	// Handler
	// ==========================================================================
	
	/** Blink the current time display. */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		// Each tick only toggles currentTimeView; this runnable posts nothing itself, so
		// repetition and the interval belong to BlinkTimer, which startBlinking arms and
		// stopBlinking disarms.
		@Override
		public void run() {
			if (currentTimeView != null) {

				// blinkVisible starts false, so the first tick hides the time and the second shows
				// it; stopBlinking forces the view visible but leaves the flag as it was.
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				// Toggle the visibility flag
				blinkVisible = !blinkVisible;
			}
		}
	});

	/** The runnable object to update progress */
	private Runnable progressUpdater = new Runnable() {
		// Polls the service while it plays: the position updates the seek bar and time label, and
		// the runnable reposts itself one second later only while isPlaying is true, so pausing or
		// stopping ends the chain.
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getCurrentPosition();

					// -1 means the service has no position; ProgressBar clamps progress into its
					// range, so -1 shows as an empty bar, and the label reads 0:00.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);

						setCurrentTimeText(TimeFormatter.format(currentPosition));

					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						// The chain is posted on the seek bar; after onStop clears the seekBar
						// field, the next run stops at the null check.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};
	
	// ==========================================================================
	// Implementation
	// ==========================================================================
	
	@Override
	protected boolean isParentReachable() {
		// Up navigation to a parent is offered only when the theme checker reports the material
		// theme.
		return themeChecker.matches(this, "material");
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio503717_activity_title);
	}

	/**
	 * color -1 means no swatch was found: the music controls keep their background and only the
	 * text and icon colors are applied.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		if (color != -1) {

			swatchColor = color;
			
			LinearLayout musicControls = findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(swatchColor);				
			}
		}
		
		applyToolbarColors(textColor);
	}
	
	/**
	 * Apply the toolbar colors to the music controls.
	 * 
	 * @param  textColor  The text color, or -1 to use the toolbar theme.
	 */
	private void applyToolbarColors(int textColor) {

		// With -1 the text color comes from the toolbar theme attribute; without such a theme the
		// previous textColor, 0xDFFFFFFF at first, is kept.
		if (textColor == -1) {
			int theme = ThemeUtils.getThemeResId(
				this, R.attr.toolbar_theme);
		
			if (theme != 0) {
				this.textColor = ThemeUtils.getTextColor(
					ThemeUtils.resolveTheme(this, theme));
			}
		} else {
			this.textColor = textColor;
		}

		// The tint starts equal to the text color and is replaced by the theme's tint when a
		// toolbar theme exists; inactive shuffle and repeat icons use the tint, active ones the
		// text color.
		this.tintColor = this.textColor;

		int theme = ThemeUtils.getThemeResId(
			this, R.attr.toolbar_theme);

		if (theme != 0) {
			this.tintColor = ThemeUtils.getTintColor(
				ThemeUtils.resolveTheme(this, theme),
				this.textColor);
		}

		// SRC_IN keeps each icon's shape and paints it entirely in the filter color.
		ImageView button = findViewById(R.id.play);
		if (button != null) {
			button.setColorFilter(this.textColor,
							PorterDuff.Mode.SRC_IN);
		}

		button = findViewById(R.id.pause);
		if (button != null) {
			button.setColorFilter(this.textColor,
							PorterDuff.Mode.SRC_IN);
		}

		TextView textView = findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.textColor);
		}

		textView = findViewById(R.id.time_current);
		if (textView != null) { 
			textView.setTextColor(this.textColor);
		}

		button = findViewById(R.id.prev);
		if (button != null) {
			button.setColorFilter(this.textColor,
							PorterDuff.Mode.SRC_IN);
		}

		button = findViewById(R.id.next);
		if (button != null) {
			button.setColorFilter(this.textColor,
							PorterDuff.Mode.SRC_IN);
		}

		// Both indicators get the tint here; updateShuffleIndicator and updateRepeatIndicator
		// switch them to textColor when their mode is active.
		button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setColorFilter(this.tintColor,
							PorterDuff.Mode.SRC_IN);
		}

		button = findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setColorFilter(this.tintColor,
							PorterDuff.Mode.SRC_IN);
		}
		
		textView = findViewById(R.id.time_total);
		if (textView != null) { 
			textView.setTextColor(this.textColor);
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
    protected boolean isToolbarEnabled() {
        return true;
    }
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * Builds the lowercase type name with an _event suffix, giving "audio_event".
	 */
	private static String buildEventKey() {
		return ("Audio".toLowerCase() + "_event");
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	/**
	 * Builds the views, restores dialog and spinner state from the bundle, reads any auto-play
	 * request, then either asks the playlist manager for a list or builds one from resource
	 * arrays; the services are only bound later, in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio503717_activity_title);
		
		boolean gettingTrackInfo = false;

		// Inflate the music controls.
		ViewStub placeholder = findViewById(R.id.music_controls);

		// setInflatedId(NO_ID) lets the inflated root keep the id declared in the music_controls
		// layout instead of taking one from the stub.
		if (placeholder != null) {
			placeholder.setLayoutResource(R.layout.music_controls);
			placeholder.setInflatedId(View.NO_ID);

			View inflatedView = placeholder.inflate();

			if (inflatedView == null) {
				placeholder.setVisibility(View.GONE);
			}
		}
		
		// The play and pause buttons are cached in fields for updatePlayPauseButtons; every
		// control shares this activity's onClick, which dispatches by view id.
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		
		ImageButton button;
		
		button = findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		
		button = findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		
		button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		
		button = findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}
		
		// Later code calls recyclerView.getAdapter() without a null check, so the audio_main
		// layout has to provide R.id.recycler.
		recyclerView = findViewById(R.id.recycler);
		
		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);
		
		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// appTitleResId is resolved once per instance, with -1 marking it unresolved; the share
		// paths use it for the app-title fallback text.
		if (appTitleResId == -1) {
			appTitleResId = AppTitle.getResId(this);
		}
		
		// Restore activity.
		if (savedInstanceState != null) {
			// The track-info dialog state comes back here; a saved GettingTrackInfo item means a
			// metadata fetch or dialog was pending, which selects the age passed to loadPlaylist
			// below.
			showingTrackInfo =
				savedInstanceState.getBoolean(
					"ShowingTrackInfo");
			
			// The key LastBad7Html has to match the one written in onSaveInstanceState, or the
			// stored bad value is lost on recreation.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			
			trackInfoItem = savedInstanceState.getParcelable(
				"GettingTrackInfo");
			
			gettingTrackInfo = trackInfoItem != null;
			
			trackInfoTitle = savedInstanceState.getString(
				"TrackInfoTitle");
			
			trackInfoAlbum = savedInstanceState.getString(
				"TrackInfoAlbum");
			
			trackInfoArtist = savedInstanceState.getString(
				"TrackInfoArtist");
			
			trackInfoYear = savedInstanceState.getString(
				"TrackInfoYear");

			trackInfoShoutcast = savedInstanceState.getString(
				"TrackInfoShoutcast");

			trackInfoDescription = savedInstanceState.getString(
				"TrackInfoDescription");
			
			trackInfoScrollY = savedInstanceState.getInt(
				"TrackInfoScrollY", 0);
			
			// A restored title shows before the service reconnects; updatePlayerUi keeps it while
			// playlist is still null instead of replacing it with the no-track text.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			
			// These flags let onCreateOptionsMenu restore the refresh item and a spinner that was
			// running before recreation.
			startProgressWhenReady =
				savedInstanceState.getBoolean("StartProgressWhenActionReady");
			
			needRefreshAction =
				savedInstanceState.getBoolean("NeedRefreshAction");
			
			playlistExpandable =
				savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// See if we're starting with the auto-play extra.
		Intent activityIntent = getIntent();
		// -1 means no auto-play; an index of 0 or more is played once, by onServiceConnected or
		// refreshAdapter, whichever runs with both a playlist and a service first.
		if (activityIntent != null) {
			autoPlayTrack = activityIntent.getIntExtra(
				"AutoPlayTrack", -1);
		}
		
		pendingPlaylistSync = false;

		// While the manager is loading or expanding, its broadcast will deliver the list, so
		// nothing new is requested; otherwise the expandable flag chooses between asking the
		// manager and building locally.
		if (!Audio503717_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this);
			
			if (playlistExpandable) {
				needRefreshAction = true;
				
				// Refresh the playlist if it is more than a day old, unless
				//  the activity is being restored with track info.
				if (!showingTrackInfo &&
					!gettingTrackInfo) {
					
					loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
					
				} else {
					loadPlaylist(0L);
				}
				
			} else {

				// Build the playlist from the track resources.
				Playlist.Builder builder =
					new Playlist.Builder(this);
				
				// The id string is the same one expandPlaylist gives the manager's seed list.
				builder.id =
					"Audio503717/playlist_942571_622955_503717";

				// The loop checks this state for every item and leaves the labelled block on
				// CANCELLED, which also skips setting the timestamp and the FINISHED state.
				builder.state = Playlist.Builder.State.STARTED;
				
				Resources res = getResources();
				
				String[] files =
					res.getStringArray(
						R.array.Audio503717_track_files);

				String[] titles =
					res.getStringArray(
						R.array.Audio503717_track_titles);
				
				String[] descriptions =
					res.getStringArray(
						R.array.Audio503717_track_descriptions);
				
				String[] types =
					res.getStringArray(
						R.array.Audio503717_track_types);
				
				builder.items = null;
				
				build: {
					// All four arrays must be non-null and equal in length; otherwise items stays
					// null and the list is built with no items. Example: 10 files but 9 titles
					// gives no tracks at all rather than 9.
					if (files != null && titles != null && descriptions != null && types != null &&
						files.length == titles.length && files.length == descriptions.length &&
						files.length == types.length) {

						builder.items = new ArrayList<>(files.length);
						
						int length = files.length;
						for (int i = 0; i < length; i++) {
							
							if (builder.state == Playlist.Builder.State.CANCELLED) {
								break build;
							}
							
							String fileStr = files[i];
							// Each types entry must be the exact name of an ItemType constant; any
							// other string throws IllegalArgumentException out of onCreate.
							AudioItem.ItemType type = AudioItem.ItemType.valueOf(types[i]);

							AudioItem.Builder itemBuilder =
								new AudioItem.Builder();

							// Item i takes files[i], titles[i] and descriptions[i], so the
							// resource arrays are matched purely by position.
							itemBuilder.uri =
								fileStr;
							itemBuilder.title =
								titles[i];
							itemBuilder.description =
								descriptions[i];
							itemBuilder.type =
								type;

							AudioItem item =
								itemBuilder.build();

							builder.items.add(item);
						}
					}
					
					builder.timestamp =
						System.currentTimeMillis();
					
					builder.state = Playlist.Builder.State.FINISHED;
				}
				
				// The modes come from preferences, so a list built here keeps the user's shuffle
				// and repeat choice; className records this activity class on the list.
				builder.source = Playlist.Source.AUTOMATIC;
				
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.className = getClass().getName();
				
				playlist = builder.build();
				
				// Binding happens in onStart, so audioService is still null in onCreate and an
				// auto-play request waits for onServiceConnected.
				refreshAdapter();
			}
		}
		else {
			// Without saved state the expandable flags are recomputed; with saved state they were
			// restored above. A running expansion shows the spinner, or defers it until the menu
			// exists.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
			}
			
			if (Audio503717_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}
		
		// The hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Load the banner ad.
		AdManager.loadBanner(this,
			findViewById(R.id.contentAdLayout));
		
		// Get the current display orientation.
		Display display = ((WindowManager)
			this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			lastRotation = display.
				getRotation();
		}

		// Apply the current theme colors.
		applyToolbarColors(-1);
	}
	
	@Override
	protected void onStart() {
		// Binds both services and registers the four local receivers; onStop undoes each step, so
		// the receiver fields are null between onStop and the next onStart.
		super.onStart();

		// Check if a preference was set to change the player type.
		playerType = PodcastPreferences.getPlayerType(this);
		
		// Start and bind to the player service if it's not running.
		if (!serviceBound && (!serviceStarting)) {
			
			// Set a flag to indicate that we are waiting on the service.
			serviceStarting = true;
			
			// The START intent doubles as the bind intent; BIND_AUTO_CREATE creates the service if
			// needed, and serviceStarting keeps a second bind from being issued before
			// onServiceConnected.
			Intent serviceIntent =
				new Intent(
					"com.lannotra.murottal.abu.bakar.alshatri.audio.action.START",
					null,
					this,
					AudioService.class);
			
			serviceIntent.putExtra(
				"com.lannotra.murottal.abu.bakar.alshatri.extra.PLAYER_TYPE",
				0);

			bindService(serviceIntent,
				playerConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Bind to the cache service while started.
		bindService(new Intent(this, AudioCacheService.class),
			cacheConnection, Context.BIND_AUTO_CREATE);
		
		// Receivers are created only when their field is null, so a repeated onStart without
		// onStop does not register a second copy.
		if (audioServiceReceiver == null) {
			// -------------------------------------------------
			// Create and initialize the audio service receiver.
			// -------------------------------------------------
			IntentFilter audioServiceFilter =
				new IntentFilter(
					"com.lannotra.murottal.abu.bakar.alshatri.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction(
				"com.lannotra.murottal.abu.bakar.alshatri.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction(
				"com.lannotra.murottal.abu.bakar.alshatri.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction(
				"com.lannotra.murottal.abu.bakar.alshatri.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction(
				"com.lannotra.murottal.abu.bakar.alshatri.broadcast.ERROR");
			audioServiceFilter.addCategory(
				Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver =
				new AudioServiceReceiver();
			
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(
					audioServiceReceiver,
					audioServiceFilter);
			}
		}
		
		if (audioCacheServiceReceiver == null) {
			// -------------------------------------------------
			// Create and initialize the cache service receiver.
			// -------------------------------------------------
			IntentFilter audioCacheServiceFilter =
				new IntentFilter(
					AudioCacheService.BROADCAST_LOADED);
			audioCacheServiceFilter.addCategory(
				Intent.CATEGORY_DEFAULT);
			
			audioCacheServiceReceiver =
				new AudioCacheServiceReceiver();
			
			if (audioCacheServiceReceiver != null) {
				broadcastManager.registerReceiver(
					audioCacheServiceReceiver,
					audioCacheServiceFilter);
			}
		}
		
		if (setRingtoneReceiver == null) {
			// -------------------------------------------------
			// Create and initialize the set ringtone receiver.
			// -------------------------------------------------
			IntentFilter setRingtoneFilter =
				new IntentFilter(
					"com.lannotra.murottal.abu.bakar.alshatri.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction(
					"com.lannotra.murottal.abu.bakar.alshatri.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(
				Intent.CATEGORY_DEFAULT);
			
			setRingtoneReceiver =
				new SetRingtoneReceiver();
			
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(
					setRingtoneReceiver,
					setRingtoneFilter);
			}
		}
				
		if (playlistManagerReceiver == null) {
			// ----------------------------------------------------
			// Create and initialize the playlist manager receiver.
			// ----------------------------------------------------
			IntentFilter playlistManagerFilter =
				new IntentFilter(
					"com.lannotra.murottal.abu.bakar.alshatri.Audio503717.PlaylistManager.broadcast.PLAYLIST_LOADED");
			
			playlistManagerFilter.addAction(
				"com.lannotra.murottal.abu.bakar.alshatri.Audio503717.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction(
				"com.lannotra.murottal.abu.bakar.alshatri.Audio503717.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction(
				"com.lannotra.murottal.abu.bakar.alshatri.Audio503717.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction(
				"com.lannotra.murottal.abu.bakar.alshatri.Audio503717.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(
				Intent.CATEGORY_DEFAULT);
			
			playlistManagerReceiver =
				new PlaylistManagerReceiver();
			
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(
					playlistManagerReceiver,
					playlistManagerFilter);
			}
		}
		
		// Update the UI.
		updatePlayerUi();
	}
	
	/**
	 * Coming back from the background, an expandable list is refreshed: an EXPANDED status starts
	 * a new expansion, a SAVED one a load with the one-day age limit, and other statuses leave the
	 * list as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			
			AdManager.prefetch();
			
			PlaylistManagerStatus playlistManagerStatus =
				Audio503717_PlaylistManager.getStatus(
					this);
			
			if (playlistManagerStatus ==
				PlaylistManagerStatus.EXPANDED) {
				
				// Reexpand the playlist.
				expandPlaylist();
				
			} else if (playlistManagerStatus ==
					   PlaylistManagerStatus.SAVED) {
				
				loadPlaylist(
					PLAYLIST_MAX_AGE_MILLIS);
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
		
	}
	
	@Override
	protected void onPause() {
		// The scroll position and player state are saved each time the screen leaves the
		// foreground, so refreshAdapter can scroll back to the same row later.
		super.onPause();
		
		// Save the state.
		savePlaybackState();

		retainingInstance = false;
	}
	
	@Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
    	
		AdManager.loadBanner(
			this,
			findViewById(R.id.contentAdLayout));
    }
	
	/**
	 * Saves an expandable list unless the manager is already saving or expanding, then tears down
	 * what onStart set up: the cache task is cancelled, both services unbound and every receiver
	 * unregistered.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		if (playlistExpandable) {
			
			// If we were not expanding a playlist or were not saving a
			// playlist, then save the new playlist.
			if (!Audio503717_PlaylistManager.isSavingOrExpanding(
				this)) {
				
				savePlaylist();
			}
		}
		
		// Stop background threads.
		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}
		
		if (serviceBound) {
			
			// The player connection is unbound only when bound; the cache connection is unbound
			// unconditionally because onStart binds it every time.
			unbindService(playerConnection);
			
			serviceBound = false;
			serviceStarting = false;
		}
		
		unbindService(cacheConnection);
		cacheServiceBound = false;
		
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (audioCacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// Clearing these view fields forces fresh lookups after a restart, and the progress
		// updater stops at its null seekBar check.
		trackTitleView = null;
		seekBar = null;

		// stopRefreshSpinner also resets startProgressWhenReady, so a spinner that was waiting for
		// the menu is dropped.
		stopRefreshSpinner();
	}
	
	@Override
	protected void onDestroy() {
		// The running metadata task is cancelled and dropped together with the pending track item
		// and the service reference as the activity goes away.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		
		trackInfoItem = null;
		audioService = null;
		
		super.onDestroy();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		
		// retainingInstance is set here and cleared again in onPause.
		retainingInstance = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Writes every value that onCreate reads back, under the same keys; the parcelable track
		// item is written only while a fetch or dialog is pending.
		super.onSaveInstanceState(outState);
		
		if (trackInfoItem != null) {
			outState.putParcelable(
				"GettingTrackInfo",
				trackInfoItem);
		}
		
		outState.putString("LastBad7Html", lastBadHtml);
		
		outState.putBoolean(
			"ShowingTrackInfo",
			showingTrackInfo);
		
		// Persist the track info scroll view scroll position.
		if (showingTrackInfo &&
			trackInfoView != null) {
			
			// The scroll offset is read from the live dialog view only while it shows; otherwise
			// it is not written and onCreate falls back to 0.
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {

				trackInfoScrollY = scrollView.getScrollY();

				outState.putInt(
					"TrackInfoScrollY",
					trackInfoScrollY);
			}

		}

		outState.putString("TrackInfoTitle", trackInfoTitle);

		outState.putString("TrackInfoAlbum", trackInfoAlbum);

		outState.putString("TrackInfoArtist", trackInfoArtist);

		outState.putString("TrackInfoYear", trackInfoYear);

		outState.putString(
			"TrackInfoShoutcast",
			trackInfoShoutcast);

		outState.putString(
			"TrackInfoDescription",
			trackInfoDescription);
		
		outState.putBoolean(
			"StartProgressWhenActionReady",
			startProgressWhenReady);
		
		outState.putBoolean(
			"NeedRefreshAction",
			needRefreshAction);
		
		outState.putBoolean(
			"PlaylistIsExpandable",
			playlistExpandable);
		
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
	}
	
	/**
	 * Expand the playlist.
	 */
	private void expandPlaylist() {
		// Asks the playlist manager to build the list from the four track resource arrays and to
		// save it to the JSON file afterwards; the result comes back through
		// PlaylistManagerReceiver.
		Intent serviceIntent =
			new Intent(
				"com.lannotra.murottal.abu.bakar.alshatri.Audio503717.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio503717_PlaylistManager.class);
		
		// A seed list with the id, source, modes and class name is stored in the manager's static
		// holder first, because the intent carries only resource ids and the file name.
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.id =
			"Audio503717/playlist_942571_622955_503717";
		builder.source =
			Playlist.Source.AUTOMATIC;
		
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		
		builder.className = getClass().getName();
				
		Audio503717_PlaylistManager.setCurrentPlaylist(
			builder.build());
		
		serviceIntent.putExtra(
			"com.lannotra.murottal.abu.bakar.alshatri.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio503717_track_files);
		
		serviceIntent.putExtra(
			"com.lannotra.murottal.abu.bakar.alshatri.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio503717_track_titles);
		
		serviceIntent.putExtra(
			"com.lannotra.murottal.abu.bakar.alshatri.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio503717_track_descriptions);
		
		serviceIntent.putExtra(
			"com.lannotra.murottal.abu.bakar.alshatri.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio503717_track_types);
		
		serviceIntent.putExtra(
			"com.lannotra.murottal.abu.bakar.alshatri.PlaylistManager.extra.FILENAME",
			"Audio503717_playlist.json");
		
		serviceIntent.putExtra(
			"com.lannotra.murottal.abu.bakar.alshatri.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true);
		
		startService(serviceIntent);
		
		// The spinner runs until the receiver gets PLAYLIST_EXPANDED or an ERROR_EXPANDING status,
		// or until onStop.
		startRefreshSpinner();
	}
	
	/**
	 * Refresh the adapter.
	 */
	private void refreshAdapter() {
		// The adapter is created once, with this activity as context, item-click listener and
		// context-menu listener; later calls only swap its playlist.
		if (recyclerView == null) {
			return;
		}
		
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
				new PlaylistAdapter(
					this,
					this,
					this,
					playlist));
			
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		
		// Immediately scroll the track into view.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		// Scrolls to the first fully visible row that savePlaybackState stored, or to row 0 when
		// nothing was stored.
		if (prefs != null) {
			int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// A pending auto-play or sync starts a track only when the service is stopped, or paused
		// on another list; a service playing or paused on this list is left alone. Example: paused
		// on this list with AutoPlayTrack 3 does not restart, yet the request is still cleared.
		if (playlist != null &&
			audioService != null) {
			
			boolean sameTrack = false;
			
			// Check if auto-play track is set.
			if (autoPlayTrack >= 0) {
				
				sameTrack =
					playlist.isSamePlaylist(
						audioService.getPlaylist());
				
				if (audioService.isStopped() ||
					(audioService.isPaused()
					&& !sameTrack)) {
					
					playTrack(autoPlayTrack);
				}
				
				autoPlayTrack = -1;
				
				pendingPlaylistSync = false;
				
			} else if (pendingPlaylistSync) {
				
				// Start the first track if the service is stopped, or paused
				//  on another playlist.
				sameTrack =
					playlist.isSamePlaylist(
						audioService.getPlaylist());
				
				if (audioService.isStopped() ||
					(audioService.isPaused()
					&& !sameTrack)) {
					
					playTrack(0);
				}
				
				pendingPlaylistSync = false;
			}
		}
		
		// A playlist that comes after the cache is brought in line with it too.
		refreshCache();
	}
	
	/** Bring the cache states in line with the files and the player, while the cache service is bound. */
	private void refreshCache() {
		// Each call starts a new AudioCacheRefreshTask and keeps it in the field so onStop can
		// cancel it; AsyncTask.execute runs tasks one after another on the serial executor.
		if (cacheServiceBound) {
			cacheRefreshTask = new AudioCacheRefreshTask();
			cacheRefreshTask.activity = this;
			cacheRefreshTask.execute();
		}
	}
	
	@Override
	public final void onPlaylistItemClick(int position) {
		
		// Negative positions are ignored; any other position is played through playTrack.
		if (position < 0) {
			return;
		}
		
		playTrack(position);
		
		buildEventKey();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Marks the track as current in this playlist, then, if the adapter's playlist has an item at
	 * that index and the service exists, hands the playlist to the service and starts its play
	 * action with the index.
	 */
	private void playTrack(int trackIndex) {
		// Play the specified track.

		if (playlist != null) {
			playlist.setCurrentTrack(trackIndex);
		}
		
		AudioItem item = null;
		
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		
		// The item comes from the adapter's playlist, which refreshAdapter keeps pointing at the
		// same list as the playlist field.
		if (adapter != null && adapter.playlist != null) {
			item = adapter.playlist.getItem(trackIndex);
		}
		
		if (item != null &&
			audioService != null) {
			
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);
			
			// Play goes through startService, so the service keeps running as a started service
			// after this screen unbinds.
			Intent serviceIntent =
				new Intent(
					audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());
			
			serviceIntent.putExtra(
				"com.lannotra.murottal.abu.bakar.alshatri.extra.TRACK_INDEX",
				trackIndex);
			
			startService(serviceIntent);
			
			// Display the title again.
			trackTitleView = null;
			
			// When not bound, the same play intent is used to bind, and onServiceConnected then
			// refreshes the UI; when bound the UI is refreshed at once.
			if (!serviceBound) {
				// Set a flag to indicate that we are waiting on the service.
				serviceStarting = true;
				
				bindService(serviceIntent,
					playerConnection,
					Context.BIND_AUTO_CREATE);				
				
			} else {
				updatePlayerUi();
			}
		}
	}
	
	/**
	 * Get the preferences for this activity.
	 * 
	 * @return The preferences were the player state will be stored.
	 */
	private SharedPreferences getPlayerPreferences() {
		// A named preferences file that any code opening the same name shares, unlike
		// getPreferences, which is private to this activity class and holds the scroll index.
		return getSharedPreferences(
			"com.lannotra.murottal.abu.bakar.alshatri.AudioActivity",
			MODE_PRIVATE);
	}
	
	/**
	 * Set the repeat mode. This method also modifies the playlist and the
	 * audioService.
	 * 
	 * @param  repeatMode  The repeat mode.
	 * @param  value  The message to show in a toast, or null.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String value) {
		
		// Set the current playlist and the audioService playlist.
		if (audioService != null) {
			// The service, this playlist, the indicator and the stored preference are all updated,
			// so every later getRepeatMode call returns the new mode.
			audioService.setRepeatMode(repeatMode);
		}
		
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		
		updateRepeatIndicator(repeatMode);
		
		// The mode is stored as its enum name under REPEAT_MODE; commit writes synchronously
		// before the toast shows.
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		if (value != null &&
			value.length() > 0) {
			
			showToast(value);
		}
	}
	
	/**
	 * Set the shuffle mode. This method also modifies the playlist and the
	 * audioService.
	 * 
	 * @param  shuffleMode  The shuffle mode.
	 * @param  value  The message to show in a toast, or null.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String value) {
		
		// Turning shuffle on reshuffles this list's order; turning it off changes only the mode
		// and leaves shuffleOrder in place.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			
			if (shuffleMode ==
				Playlist.ShuffleMode.SHUFFLE) {
				
				playlist.shuffle();
			}
		}
		
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				
				// Copy the shuffled order of the current playlist when both
				//  lists have the same number of tracks, so the highlighted
				//  track stays consistent.
				boolean playlistCloned = false;
				
				// The service list copies this list's order when it has no items or the sizes
				// match; otherwise it shuffles itself. Example: 12 and 12 tracks share one order,
				// while 12 against 10 gives the service its own.
				if (playlist != null &&
					playlist.shuffleOrder != null &&
					(servicePlaylist.items == null ||
					 servicePlaylist.items.size() == 0 ||
					 playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
					
					// A new ArrayList is made so the two lists do not share one order object that
					// later shuffles would change for both.
					servicePlaylist.shuffleOrder =
						new ArrayList<>(
							playlist.shuffleOrder);
					
					playlistCloned = true;
				}
				
				if (!playlistCloned) {
					servicePlaylist.shuffle();
				}
			}
		}
		
		updateShuffleIndicator(shuffleMode);
		
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		
		if (value != null &&
			value.length() > 0) {
			
			showToast(value);
		}
	}
	
	/**
	 * Get the repeat mode.
	 * 
	 * @return The repeat mode.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			// With preferences available the result is the stored name, or OFF when none is
			// stored, so the playlist and service fallbacks are reached only without preferences;
			// valueOf throws for a stored name that is not a constant.
			repeatMode = Playlist.RepeatMode.valueOf(
				prefs.getString(
					"REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		}
		
		if (repeatMode == null) {
			
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
				
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		
		return repeatMode;
	}
	
	/**
	 * Get the shuffle mode.
	 * 
	 * @return The shuffle mode.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			// Same lookup as getRepeatMode, under PLAYLIST_MODE with SEQUENTIAL as the default.
			shuffleMode = Playlist.ShuffleMode.valueOf(
				prefs.getString(
					"PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		
		if (shuffleMode == null) {
			
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
				
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return shuffleMode;
	}
	
	/**
	 * Save the list position and player state so that it will be restored
	 * when the activity is restarted.
	 */
	private void savePlaybackState() {
		// Nothing is saved before the layout manager exists.
		if (layoutManager != null) {
			// Save the index of the current playlist position.
			int savedIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			
			// -1 from findFirstCompletelyVisibleItemPosition, as with an empty list, is stored as
			// row 0.
			if (savedIndex == -1) {
				savedIndex = 0;
			}
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				
				if (editor != null) {
					editor.putInt(PREF_LIST_INDEX, savedIndex);
					
					// The player state and current track are written only with a playlist; the
					// list index is written in every case and read back by refreshAdapter.
					if (playlist != null) {
						// Save the current player state.
						editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
						editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentTrack());
					}
					
					editor.commit();
				}
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// Share is pinned as an always-shown action with its icon, or removed entirely when the
		// share option is disabled.
		if (shareOptionEnabled) {
			int visibility = MenuItem.SHOW_AS_ACTION_ALWAYS;
			
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(visibility);
				menuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		// refreshMenuItem is kept only when a refresh action is needed; a spinner requested before
		// the menu existed starts now.
		if (needRefreshAction) {
			
			refreshMenuItem = menu.findItem(R.id.refresh);
			
			if (startProgressWhenReady) {
				startRefreshSpinner();
			}
		}
		else {
			refreshMenuItem = null;
			
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Mark the correct shuffle setting.
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		
		if (shuffleMenuItem != null) {
			
			SubMenu modeMenu = shuffleMenuItem.getSubMenu();
			
			if (modeMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Any shuffle mode other than SEQUENTIAL checks the shuffle-on item.
				int resourceId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
					R.id.shuffle_mode_off :
					R.id.shuffle_mode_on;
				
				MenuItem item = modeMenu.findItem(resourceId);
				if (item != null) {
					// Mark the active shuffle mode item.
					item.setChecked(true);
				}
			}
		}
		
		// Mark the correct repeat mode.
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		
		if (repeatMenuItem != null) {
			
			SubMenu modeMenu = repeatMenuItem.getSubMenu();
			
			if (modeMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();

				int resourceId =
					R.id.repeat_mode_off;
					
				// OFF and any unlisted mode leave the off item as the one checked.
				switch (repeatMode) {
					case ALL_TRACKS:
						resourceId = R.id.repeat_mode_all;
						break;
						
					case ONE_TRACK:
						resourceId = R.id.repeat_mode_single;
						break;
						
					default:
						break;
				}
				
				MenuItem item = modeMenu.findItem(resourceId);
				if (item != null) {
					// Mark the active repeat mode item.
					item.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean retVal = false;
		
		switch (item.getItemId()) {
			
			// The scroll position is saved first, so refreshAdapter scrolls back to it when the
			// re-expanded list arrives.
			case R.id.refresh:
				// Save the index of the current playlist position.
				savePlaybackState();
				
				expandPlaylist();

				buildEventKey();
				getActivityTitleForAnalytics();
					
				retVal = true;
				break;
				
			case R.id.goto_current_track:
				
				Toast.makeText(this,
					R.string.no_current_track,
					Toast.LENGTH_LONG).show();
				
				retVal = true;
				break;
				
			case R.id.share:
			{
				String str = "";

				// Share text order: the service's now-playing text plus the item link while
				// prepared; else buildShareText for this list's current track; else the app title.
				// Example: no service and current track -1 gives the listening-to line with the
				// app title.
				if (audioService != null &&
					audioService.isPrepared()) {

					String nowPlaying = audioService.getNowPlayingText();

					if (nowPlaying != null &&
						nowPlaying.length() > 0 &&
						!nowPlaying.equals(getString(R.string.no_track))) {

						str = getString(R.string.listening_to, nowPlaying);
					}

					AudioItem audioItem = audioService.getCurrentItem();

					if (audioItem != null &&
						audioItem.hasLink()) {

						if (str.length() > 0) {
							str += " ";
						}

						str += audioItem.uri;
					}

				} else if (playlist != null && playlist.getCurrentTrack() != -1) {
					str = buildShareText(playlist.getCurrentItem());
				}

				if (str.length() == 0) {
					String appTitle = AppTitle.getTitle(
						this, appTitleResId);

					str = getString(R.string.listening_to, appTitle);
				}
				
				Intent txtIntent = new Intent(Intent.ACTION_SEND);
				txtIntent.setType("text/plain");
				txtIntent.putExtra(Intent.EXTRA_TEXT, str);
				startActivity(txtIntent);
				
				retVal = true;
				break;
			}
				
			// Shuffle choices return false, so super.onOptionsItemSelected still runs for them.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				
				retVal = false;
				break;
				
			case R.id.shuffle_mode_on:
				
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				retVal = false;
				break;
				
			case R.id.repeat_mode_off:
			{
				// Repeat choices apply only with a playlist; without one retVal stays false and
				// the item goes to super.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					retVal = true;
				}

				break;
			}
				
			case R.id.repeat_mode_single:
			{
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					retVal = true;
				}

				break;
			}
				
			case R.id.repeat_mode_all:
			{
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					retVal = true;
				}

				break;
			}
				
			case R.id.stop:

				// Stop is sent to the service as a started-service command; it is skipped while
				// the service is not connected.
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				
				retVal = true;
				break;
				
			default:
				retVal = false;
				break;
		}
		
		return retVal || super.onOptionsItemSelected(item);
	}
	
	/** Determine if the current playlist is playing. */
	private boolean isPlayingCurrentPlaylist() {
		// True only with both objects present and isSamePlaylist matching; many UI updates from
		// the service are gated on this.
		return audioService != null &&
			playlist != null &&
			playlist.isSamePlaylist(
					   audioService.
					   	getPlaylist());
	}
	
	@Override
	public final void onPlaylistContextMenu(ContextMenu menu, int position) {

		if (playlist != null) {
			// Every entry's item id is the row position and its group id selects the action in
			// onContextItemSelected; an invalid position leaves the menu empty.
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);

				if (item != null) {
					menu.setHeaderTitle(item.title);

					menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);

				} else {
					// A valid index with a null item still gets a generic title and the sound and
					// share entries, but no track-info, playback or cache entries.
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				// The ringtone entry additionally needs phone support, which hasPhoneSupport reads
				// from TelephonyManager.
				if (ringtoneMenuEnabled && hasPhoneSupport()) {
					menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
				}

				if (notificationMenuEnabled) {
					menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
				}

				if (alarmMenuEnabled) {
					menu.add(CONTEXT_MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
				}

				if (shareContextEnabled) {
					menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
				}

				// The cache groups: download, cancel and delete only for remote tracks that are
				// not live streams.
				if (item != null) {
					// Playback entries appear for every non-null item; download, cancel and delete
					// appear only when this cacheable flag is true.
					boolean cacheable = item.isRemote() && !item.source.isLive();
					if (cacheable) {
						menu.add(CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
						menu.add(CONTEXT_MENU_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
						menu.add(CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
					}
					menu.add(CONTEXT_MENU_GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
					menu.add(CONTEXT_MENU_GROUP_PLAY_FROM_START, position, 0, R.string.audio_context_menu_play_from_start);
					menu.add(CONTEXT_MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
					menu.add(CONTEXT_MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
					menu.add(CONTEXT_MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
					if (cacheable) {
						menu.add(CONTEXT_MENU_GROUP_DELETE, position, 0, R.string.audio_context_menu_delete);
					}
				}
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the position set by onPlaylistContextMenu; -1 passes the item to super.
		int position = item.getItemId();
		if (position != -1) {
			int groupId = item.getGroupId();

			switch (groupId) {

				case CONTEXT_MENU_GROUP_RINGTONE:
					if (ringtoneMenuEnabled) {
						// From API level M on, the settings write grant comes first: with it,
						// requestWritePermission goes on to the storage permission; without it,
						// the user is sent to the system settings screen, and onActivityResult
						// resumes the request.
						if (canWriteSettings()) {
							requestWritePermission(
								CONTEXT_MENU_GROUP_RINGTONE,
								position);
							
						} else {
							requestWriteSettingsPermission(
								CONTEXT_MENU_GROUP_RINGTONE,
								position);
						}
					}
					break;

				case CONTEXT_MENU_GROUP_NOTIFICATION:
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							requestWritePermission(
								CONTEXT_MENU_GROUP_NOTIFICATION,
								position);
							
						} else {
							requestWriteSettingsPermission(
								CONTEXT_MENU_GROUP_NOTIFICATION,
								position);
						}
					}
					break;

				case CONTEXT_MENU_GROUP_ALARM:
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							requestWritePermission(
								CONTEXT_MENU_GROUP_ALARM,
								position);
							
						} else {
							requestWriteSettingsPermission(
								CONTEXT_MENU_GROUP_ALARM,
								position);
						}
					}
					break;

				case CONTEXT_MENU_GROUP_SHARE:
					// Share sends the pressed row's text to any app that accepts ACTION_SEND plain
					// text; a missing item or playlist shows an error toast instead.
					if (shareContextEnabled) {
						Intent txtIntent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								String currentSong = buildShareText(audioItem);

								if (currentSong.length() == 0) {
									String appTitle = AppTitle.getTitle(
										this, appTitleResId);

									currentSong = getString(R.string.listening_to, appTitle);
								}

								txtIntent = new Intent(Intent.ACTION_SEND);
								txtIntent.setType("text/plain");
								txtIntent.putExtra(Intent.EXTRA_TEXT, currentSong);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (txtIntent != null) {
							startActivity(txtIntent);
						}
					}
					break;

				case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
				{
					// Download-and-play builds a PendingIntent for the player service's PLAY
					// action with the track index, playlist id and manager prefix, plus a nested
					// PendingIntent that loads the saved playlist, and hands it to the cache
					// download as its autoplay intent.
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(position);

						// Only tracks that are not live streams can be cached.
						if (trackItem != null &&
							trackItem.isRemote() &&
							!trackItem.source.isLive()) {

							// Each PendingIntent gets its own request code from IdGenerator; with
							// flags 0 an existing PendingIntent with the same request code and
							// matching intent would be reused with its old extras.
							int id =
								IdGenerator.next();

							String title = trackItem.title;
							
							Intent intent =
								new Intent(
									"com.lannotra.murottal.abu.bakar.alshatri.audio.action.PLAY",
									null,
									this,
									AudioService.class);

							intent.putExtra(
								"com.lannotra.murottal.abu.bakar.alshatri.extra.TRACK_INDEX",
								position);

							// Set the player type extra.
							intent.putExtra(
								"com.lannotra.murottal.abu.bakar.alshatri.extra.PLAYER_TYPE",
								0);

							intent.putExtra(
								"com.lannotra.murottal.abu.bakar.alshatri.extra.PLAYLIST_ID",
								playlist.id);

							intent.putExtra(
								"com.lannotra.murottal.abu.bakar.alshatri.extra.PLAYLIST_MANAGER_PREFIX",
								Audio503717_PlaylistManager.getActionPrefix());

							if (title != null &&
								!title.isEmpty()) {

								intent.putExtra(
									"com.lannotra.murottal.abu.bakar.alshatri.extra.TITLE",
									title);
							}

							// The intent that loads the playlist before the
							//  track is played.
							Intent playlistLoadIntent =
								Audio503717_PlaylistManager.createLoadIntent(
									this,
									"Audio503717_playlist.json");

							intent.putExtra(
								"com.lannotra.murottal.abu.bakar.alshatri.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(
									this,
									IdGenerator.next(),
									playlistLoadIntent,
									0));

							PendingIntent pendingIntent =
								PendingIntent.getService(
									this,
									id,
									intent,
									0);

							if (pendingIntent != null) {

								// With the cache service bound the download starts directly;
								// otherwise an explicit DOWNLOAD intent with AUTOPLAY true and the
								// same PendingIntent starts the service.
								if (audioCacheService != null) {
									audioCacheService.startDownload(trackItem.uri,
										false,
										true,
										pendingIntent);

								} else {
									Intent downloadIntent = new Intent(
										"com.lannotra.murottal.abu.bakar.alshatri.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
									downloadIntent.putExtra("com.lannotra.murottal.abu.bakar.alshatri.extra.FROM_URI", trackItem.uri);
									downloadIntent.putExtra("com.lannotra.murottal.abu.bakar.alshatri.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.lannotra.murottal.abu.bakar.alshatri.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(downloadIntent);
								}

								buildEventKey();
								getActivityTitleForAnalytics();

							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							}
						}
					}

					break;
				}

				case CONTEXT_MENU_GROUP_DOWNLOAD:
				{
					// Download the track.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						
						// Only tracks that are not live streams can be cached.
						if (audioItem != null &&
							audioItem.isRemote() &&
							!audioItem.source.isLive()) {

							// A plain download calls requestDownload on the bound service, or
							// starts the service with a DOWNLOAD intent whose AUTOPLAY is false.
							if (audioCacheService != null) {
								audioCacheService.requestDownload(audioItem.uri);
								
							} else {
								Intent downloadIntent =
									new Intent(
										"com.lannotra.murottal.abu.bakar.alshatri.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								
								downloadIntent.putExtra(
									"com.lannotra.murottal.abu.bakar.alshatri.extra.FROM_URI",
									audioItem.uri);
								
								downloadIntent.putExtra(
										"com.lannotra.murottal.abu.bakar.alshatri.extra.AUTOPLAY",
										false);
								
								startService(downloadIntent);
							}
						}
					}

					break;
				}

				case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
				{
					// The status is read from the bound service's cacheMap, so cancelling needs
					// the service; the request goes out only for a QUEUED or DOWNLOADING entry,
					// with the URI, a timestamp and the cache file name.
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(position);

						// Cancel the download if it is queued or running.
						if (audioItem != null) {
							String uri = audioItem.uri;
							
							if (audioCacheService.cacheMap != null && uri != null && uri.length() > 0) {
								CacheItem.CacheState status = audioCacheService.cacheMap.getStatus(uri);
								
								if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
									Intent cancelIntent = new Intent(
										"com.lannotra.murottal.abu.bakar.alshatri.FileDownloader.action.CANCEL",
										null,
										audioCacheService.getApplicationContext(),
										FileDownloader.class);
									cancelIntent.putExtra(
										"com.lannotra.murottal.abu.bakar.alshatri.extra.FROM_URI",
										uri);
									cancelIntent.putExtra(
										"com.lannotra.murottal.abu.bakar.alshatri.extra.TIMESTAMP",
										System.currentTimeMillis());
									cancelIntent.putExtra(
										"com.lannotra.murottal.abu.bakar.alshatri.extra.AUDIO_CACHE_FILENAME",
										audioCacheService.currentFileName);
									audioCacheService.startService(cancelIntent);
								}
							}
						}
					}

					break;
				}

				case CONTEXT_MENU_GROUP_PLAY:
					// Play the specified index.
					playTrack(position);

					buildEventKey();
					getActivityTitleForAnalytics();
					break;

				case CONTEXT_MENU_GROUP_PLAY_FROM_START:
					playTrack(position);

					buildEventKey();
					getActivityTitleForAnalytics();
					break;

				case CONTEXT_MENU_GROUP_PAUSE:
					// Pause and stop act only when the pressed row is the current track of the
					// list the service is playing; on other rows they do nothing.
					if (audioService != null &&
						playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentTrack(position)) {

						audioService.retryCount = 0;
						audioService.setAutoPlay(false);

						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;

				case CONTEXT_MENU_GROUP_STOP:
					if (audioService != null &&
						playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentTrack(position)) {

						audioService.retryCount = 0;
						audioService.setAutoPlay(false);

						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;

				case CONTEXT_MENU_GROUP_REWIND:
				{
					// Rewind on the playing row seeks the player to 0 and clears the stored
					// progress; on any other row only the stored progress is cleared, which needs
					// the cache service; rows are redrawn only when something was reset.
					if (audioService != null &&
						playlist != null) {

						boolean positionReset = false;

						if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentTrack(position)) {

							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);

							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getTrackUri(position), 0);
							}

							positionReset = true;

						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getTrackUri(position), 0);
							positionReset = true;
						}

						if (positionReset) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}

					break;
				}

				case CONTEXT_MENU_GROUP_DELETE:
				{
					// Delete the track.
					if (playlist != null) {

						// Delete runs for any non-null item: the bound cache service deletes the
						// file by URI, or a DELETE intent starts the service.
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteFile(audioItem.uri);
							} else {
								
								Intent deleteCacheIntent =
									new Intent(
										"com.lannotra.murottal.abu.bakar.alshatri.AudioCache.action.DELETE",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								
								deleteCacheIntent.putExtra(
									"com.lannotra.murottal.abu.bakar.alshatri.extra.FROM_URI",
									audioItem.uri);
								
								startService(deleteCacheIntent);
							}
						}
					}

					break;
				}

				case CONTEXT_MENU_GROUP_TRACK_INFO:
					if (playlist != null) {

						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							// The item is stored for onPrepareDialog, which starts the metadata
							// fetch when the progress dialog is shown.
							trackInfoItem = audioItem;
							showDialog(GET_TRACK_INFO_DIALOG);
						}
					}
					break;

				// Unknown groups go to super; every handled group returns true even when its own
				// checks stopped the action.
				default:
					return super.onContextItemSelected(item);
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}
	
	/**
	 * Request the write permission.
	 * 
	 * @param  requestType  The request type. See also
	 *             {@link #CONTEXT_MENU_GROUP_RINGTONE},
	 *             {@link #CONTEXT_MENU_GROUP_NOTIFICATION} or
	 *             {@link #CONTEXT_MENU_GROUP_ALARM}.
	 * @param  position  The track position.
	 */
	private void requestWritePermission(int requestType, int position) {
		// The pending fields carry the track and sound type across the asynchronous permission
		// flow; the menu group id doubles as the permission request code.
		pendingRequestType = requestType;
		pendingTrackIndex = position;
		
		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE)
			
			!= PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				
				// When a rationale is due, OK requests the permission and Cancel or back clears
				// the pending request.
				showPermissionDialog(
					getString(R.string.file_save_permission_request),
					
					new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(
							DialogInterface dialog, int which) {

							switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio503717.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingRequestType);
									
									break;
									
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestType = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
						
					},
					
					new DialogInterface.OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingRequestType = -1;
							pendingTrackIndex = -1;
						}
					});
				
			} else {
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestType);
			}
			
		} else {
			// With storage already granted the sound is set at once, each group mapped to its
			// RingtoneManager type, and the pending request is cleared.
			switch (requestType) {
				case CONTEXT_MENU_GROUP_RINGTONE:
					setRingtone(
						position,
						RingtoneManager.TYPE_RINGTONE);
					break;
					
				case CONTEXT_MENU_GROUP_NOTIFICATION:
					setRingtone(
						position,
						RingtoneManager.TYPE_NOTIFICATION);
					break;
					
				case CONTEXT_MENU_GROUP_ALARM:
					setRingtone(
						position,
						RingtoneManager.TYPE_ALARM);
					break;
					
				default:
					break;
			}
			
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}
	
	/**
	 * Show a permission dialog.
	 * 
	 * @param  message  The message.
	 * @param  buttonListener  The listener for both buttons.
	 * @param  cancelListener  The cancel listener for the back button.
	 */
	private void showPermissionDialog(
		final String message,
		DialogInterface.OnClickListener buttonListener,
		DialogInterface.OnCancelListener cancelListener ) {
		
		// One listener serves both buttons and tells them apart by the which argument.
		new android.support.v7.app.AlertDialog.Builder(this).
			setMessage(message).
				setPositiveButton(android.R.string.ok, buttonListener).
					setNegativeButton(android.R.string.cancel, buttonListener).
						setOnCancelListener(cancelListener).create().show();
	}
	
	@Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
		
        // Request codes are the group ids from requestWritePermission; an empty result array from
        // a cancelled request, or a denial, only clears the pending fields.
        switch (requestCode) {
            case CONTEXT_MENU_GROUP_RINGTONE: {
                // If request is canceled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // New permission granted. Retry operation.
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                
                break;
            }
            
            case CONTEXT_MENU_GROUP_NOTIFICATION: {
                // If request is canceled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // New permission granted. Retry operation.
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                
                break;
            }
            
            case CONTEXT_MENU_GROUP_ALARM: {
                // If request is canceled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // New permission granted. Retry operation.
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                
                break;
            }
            
            default:
            	// Other request codes go to the base class; the pending fields are cleared for
            	// those as well.
            	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            	break;
		}
        
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }
	
	/**
	 * Request the write settings permission.
	 * 
	 * @param  requestType  The request type. See also
	 *           {@link #CONTEXT_MENU_GROUP_RINGTONE},
	 *           {@link #CONTEXT_MENU_GROUP_NOTIFICATION} or
	 *           {@link #CONTEXT_MENU_GROUP_ALARM}.
	 * @param  position  The track position.
	 */
	private void requestWriteSettingsPermission(int requestType, int position) {
		
		pendingRequestType = requestType;
		pendingTrackIndex = position;
		
		// On OK the system screen that lets this package modify settings opens; its result arrives
		// in onActivityResult under request code 50.
		showPermissionDialog(
			getString(R.string.write_settings_permission_request),
			
			new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(
					DialogInterface dialog, int which) {
					
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent =
								new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							
							// The package URI names this app, so the settings screen opens on its
							// own entry.
							intent.setData(
								Uri.parse(
									"package:com.lannotra.murottal.abu.bakar.alshatri"));
							
							startActivityForResult(
								intent,
								50);
							
							break;
							
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestType = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
				
			},
			
			new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestType = -1;
					pendingTrackIndex = -1;
				}
			});
	}
	
	/**
	 * Determine if settings can be set.
	 * 
	 * @return True if writing the settings is allowed.
	 */
	private boolean canWriteSettings() {
		
		// Below API level M writing settings needs no runtime grant, so the result is true there;
		// from M on Settings.System.canWrite decides.
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ||
			Settings.System.canWrite(this);
	}
	
	/**
	 * Load the track info.
	 * 
	 * @param  item  The audio item.
	 * @param  metadata  The metadata.
	 */
	void loadTrackInfo(
		final AudioItem item,
		final TrackMetadata metadata ) {
		
		// Task callbacks end here, so the dialog work is posted to uiHandler, which runs on the
		// thread that created this activity; task and item are cleared first so a cancel no longer
		// targets them.
		trackInfoTask = null;
		trackInfoItem = null;
		
		if (uiHandler != null) {
			uiHandler.post(
				new Runnable() {
					@Override
					public void run() {
						removeDialog(GET_TRACK_INFO_DIALOG);

						// The empty metadata is detected by reference; any other metadata fills
						// the stream section with online status, listener counts, peak, maximum
						// and bitrate, one per line.
						if (metadata != null &&
							metadata != TrackMetadata.empty()) {

							final String eol = System.
								getProperty("line.separator");

							// A non-empty song title goes under the track title after a blank
							// line, giving title, eol, eol, song title.
							if (metadata.getSongTitle().length() > 0) {
								trackInfoTitle = item.title + eol +
									eol + metadata.getSongTitle();

							} else {
								trackInfoTitle = item.title;
							}

							trackInfoShoutcast =
								getString(
									metadata.status != 0 ?
										R.string.metadata_status_online :
										R.string.metadata_status_offline
								) + eol + getString(
									R.string.metadata_current_listeners,
									metadata.currentListeners,
									metadata.uniqueListeners)
									  + eol + getString(
									R.string.metadata_peak_listeners,
									metadata.peakListeners) + eol + getString(
									R.string.metadata_max_listeners,
									metadata.maxListeners) + eol + getString(
									R.string.metadata_bitrate, metadata.bitrate);

						} else {
							trackInfoTitle = item.title;
							trackInfoShoutcast = "";
						}

						// Artist, album and year are cleared on every call, so onPrepareDialog
						// hides those sections and only the title, stream section and description
						// can show.
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;

						// showingTrackInfo lets onPrepareDialog fill the views and lets
						// onSaveInstanceState keep the dialog across recreation.
						showingTrackInfo = true;
						showDialog(TRACK_INFO_DIALOG);
					}
				});
		}
	}
	
	/**
	 * Determine if the playlist has new metadata.
	 * 
	 * @param  html  The html that may have metadata.
	 * 
	 * @return  Returns true if the playlist item may have new metadata.
	 */
	private boolean hasNewMetadata(String html) {
		
		// True for any non-null text except the stored lastBadHtml; it is called with a stream's
		// URI, so a URI equal to that value skips the network fetch.
		return html != null &&
			!html.equals(lastBadHtml);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		switch(id) {
			// The inflated view is kept in trackInfoView so onPrepareDialog and
			// onSaveInstanceState can reach its fields; OK and cancel both clear showingTrackInfo.
			case TRACK_INFO_DIALOG:
			{
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(
					R.layout.audio_track_info, null);

				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);

				dialog = builder.
					setView(trackInfoView).
						setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialogInterface, int whichButton) {
										showingTrackInfo = false;
									}
								}).
									setOnCancelListener(new DialogInterface.OnCancelListener() {

											@Override
											public void onCancel(DialogInterface dialogInterface) {
												showingTrackInfo = false;
											}
								}).create();

				break;
			}

			case GET_TRACK_INFO_DIALOG:
			{
				// Cancelling the indeterminate dialog cancels the task and drops the item, and
				// removeDialog discards the dialog so the next request builds a fresh one.
				ProgressDialog progressDialog = new ProgressDialog(this);

				dialog = progressDialog;

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				// Cancel the track info task when the dialog is canceled.
				progressDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialogInterface) {

							if (trackInfoTask != null) {
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								trackInfoItem = null;

								removeDialog(GET_TRACK_INFO_DIALOG);
							}
						}
					});

				break;
			}

			default:
				
				dialog = super.onCreateDialog(id);
				break;
		}
		
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		// Runs each time a managed dialog is shown: the info dialog is filled from the trackInfo
		// fields, while the progress dialog starts the metadata fetch.
		if (id == TRACK_INFO_DIALOG &&
			showingTrackInfo &&
			trackInfoView != null) {
			
			TextView textView;
			View heading;
			View lineView;

			textView = trackInfoView.findViewById(R.id.title_text);
			if (textView != null) {
				if (trackInfoTitle != null &&
					trackInfoTitle.length() > 0) {

					textView.setText(trackInfoTitle);

				} else {
					textView.setText(getString(R.string.track_has_no_title));
				}
			}

			// Each optional section shows its heading, divider and text only when its string is
			// non-empty, and hides all three otherwise; artist, album, year, stream section and
			// description follow this pattern.
			heading = trackInfoView.findViewById(R.id.artist_heading);
			lineView = trackInfoView.findViewById(R.id.artist_line);
			textView = trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null &&
				trackInfoArtist.length() > 0) {

				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}

				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}

				if (textView != null) {
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}

			} else {

				if (heading != null) {
					heading.setVisibility(View.GONE);
				}

				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}

				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			heading = trackInfoView.findViewById(R.id.album_heading);
			lineView = trackInfoView.findViewById(R.id.album_line);
			textView = trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null &&
				trackInfoAlbum.length() > 0) {

				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}

				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}

				if (textView != null) {
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}

			} else {

				if (heading != null) {
					heading.setVisibility(View.GONE);
				}

				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}

				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			heading = trackInfoView.findViewById(R.id.year_heading);
			lineView = trackInfoView.findViewById(R.id.year_line);
			textView = trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null &&
				trackInfoYear.length() > 0) {

				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}

				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}

				if (textView != null) {
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}

			} else {

				if (heading != null) {
					heading.setVisibility(View.GONE);
				}

				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}

				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			lineView = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null &&
				trackInfoShoutcast.length() > 0) {

				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}

				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}

				if (textView != null) {
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}

			} else {

				if (heading != null) {
					heading.setVisibility(View.GONE);
				}

				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}

				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			heading = trackInfoView.findViewById(R.id.description_heading);
			lineView = trackInfoView.findViewById(R.id.description_line);
			textView = trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null &&
				trackInfoDescription.length() > 0) {

				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}

				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}

				if (textView != null) {
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);

					// The scroll is posted so it runs after layout, when the description's height
					// is known, restoring the offset kept across recreation.
					final ScrollView scrollView =
						trackInfoView.findViewById(
							R.id.scrollview);

					if (scrollView != null) {
						scrollView.post(new Runnable() {

							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}

			} else {

				if (heading != null) {
					heading.setVisibility(View.GONE);
				}

				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}

				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

		} else if (id == GET_TRACK_INFO_DIALOG) {
			// The fetch path depends on the item: live streams use StreamMetadataTask, assets
			// AssetMetadataTask, and others RemoteMetadataTask, each reporting through
			// loadTrackInfo.
			final AudioItem item = trackInfoItem;

			if (item != null) {

				// A stream whose URI equals the stored bad value skips the fetch and opens the
				// dialog with empty metadata.
				if (item.source.isLive()) {
					// Skip loading the stream metadata if it matches the last
					//  metadata that could not be parsed.
					if (hasNewMetadata(
						item.uri)) {

						trackInfoItem = item;
						
						StreamMetadataTask streamMetadataTask = new StreamMetadataTask(new IMetadataProgressListener() {
							
							@Override
							public void onMetadataProgress(AudioItem audioItem,
								TrackMetadata trackMetadata) {
								
								loadTrackInfo(item, trackMetadata);
							}
							
						});
						
						trackInfoTask = streamMetadataTask;
						
						streamMetadataTask.execute(new String[] {
								item.uri });
						
					} else {
						loadTrackInfo(item,
							TrackMetadata.empty());
					}
					
				} else {
					trackInfoItem = item;

					IMetadataProgressListener onMetadataProgressListener = new IMetadataProgressListener() {
						
						@Override
						public void onMetadataProgress(AudioItem audioItem,
							TrackMetadata trackMetadata) {
							
							loadTrackInfo(
								item,
								trackMetadata);
						}
					};
					
					if (item.isAsset()) {
						
						AssetMetadataTask assetMetadataTask =
							new AssetMetadataTask(
								onMetadataProgressListener);

						trackInfoTask =
							assetMetadataTask;

						// Asset paths get the playlist folder as prefix when one is set, so folder
						// "audio" and file "a.mp3" open "audio/a.mp3".
						try {
							String filename = item.uri;
							String assetPath =
								playlist.folder;
							
							if (assetPath != null &&
								!"".equals(assetPath)) {
								
								filename = assetPath + "/" + filename;
							}
							
							// openFd throws IOException for a missing or compressed asset; the
							// catch then clears the task and item, removes the progress dialog and
							// shows an error toast.
							assetMetadataTask.execute(new AssetFileDescriptor[] {
								getAssets().openFd(
									filename) });
							
						} catch (IOException e) {
							e.printStackTrace();

							trackInfoTask = null;
							trackInfoItem = null;

							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(GET_TRACK_INFO_DIALOG);

										Toast.makeText(Audio503717.this,
											R.string.error_getting_track_info,
											Toast.LENGTH_LONG).show();
									}
								});
							}
						}
						
					} else {
						// Read the metadata from the remote file.
						RemoteMetadataTask remoteMetadataTask =
							new RemoteMetadataTask(
								onMetadataProgressListener);
						
						trackInfoTask =
							remoteMetadataTask;
						
						remoteMetadataTask.execute(new String[] { item.uri });
					}	
				}
				
			} else {
				// With no stored item, the progress dialog is removed and an error toast shows.
				if (uiHandler != null) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(GET_TRACK_INFO_DIALOG);

							Toast.makeText(Audio503717.this,
								R.string.error_getting_track_info,
								Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 ties this to the settings screen from requestWriteSettingsPermission;
		// the result code is not read, canWriteSettings is checked instead, and with the grant a
		// pending request resumes at the storage step.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestType != -1 &&
					pendingTrackIndex != -1) {
					
					requestWritePermission(
						pendingRequestType, pendingTrackIndex);
				}
			}
			else {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Checks if the device has phone functionality.
	 * 
	 * @return	Returns true if the device has phone functionality.
	 */
	private boolean hasPhoneSupport() {
		
		// A missing TelephonyManager counts as phone support; only PHONE_TYPE_NONE reports none.
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(
			Context.TELEPHONY_SERVICE);
		
		return telephonyManager == null ||
			telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Set the audio item as a ringtone.
	 * 
	 * @param  position  The position in the playlist.
	 * @param  ringtoneType  The ringtone type.
	 */
	private void setRingtone(int position, int ringtoneType) {
		
		// Check that we can write to external storage.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			
			// Setting a sound needs storage in the MEDIA_MOUNTED state, which excludes read-only
			// storage; the toast names the sound type through getRingtoneTypeName.
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			
			return;
		}
		
		if (playlist != null) {
			AudioItem item = null;
			
			// An invalid index leaves item null and ends in the could-not-get-item toast.
			if (playlist.isValidIndex(position)) {
				item = playlist.getItem(position);
			}
			
			if (item != null) {
				// Live streams cannot be saved as sounds; any other item goes to
				// SetRingtoneService with the item, the playlist folder and the RingtoneManager
				// type.
				if (item.source.isLive()) {
					
					Toast.makeText(this,
						getString(R.string.unable_to_set_live_stream,
							getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					
				} else {
					boolean allowUpdates = true;
					
					// A ringtone cannot be set on a device without phone support.
					if (!hasPhoneSupport() &&
						ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						
						allowUpdates = false;
						
						Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					
					if (allowUpdates) {
						
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra(
							"com.lannotra.murottal.abu.bakar.alshatri.SetRingtoneService.AUDIO_ITEM",
							item);
						
						intent.putExtra(
							"com.lannotra.murottal.abu.bakar.alshatri.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
						intent.putExtra(
							"com.lannotra.murottal.abu.bakar.alshatri.SetRingtoneService.RINGTONE_TYPE",
							ringtoneType);
						startService(intent);						
					}
				}
				
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Get the ringtone type name.
	 * 
	 * @param ringtoneType  The ringtone type.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		
		int resourceId;
		
		// Only the alarm, notification and ringtone types are named; any other value throws
		// IllegalArgumentException.
		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM:
				resourceId = R.string.alarm_sound;
				break;
				
			case RingtoneManager.TYPE_NOTIFICATION:
				resourceId = R.string.notification_sound;
				break;
				
			case RingtoneManager.TYPE_RINGTONE:
				resourceId = R.string.ringtone;
				break;
				
			default:
				throw new IllegalArgumentException(
					"Invalid type: " + ringtoneType);
		}
		
		return getString(resourceId);
	}
	
	/**
	 * Build the share text.
	 * 
	 * @param item The AudioItem item to share.
	 * @return String containing the shared text.
	 */
	private String buildShareText(AudioItem item) {
		
		// Formats title (album, artist, year) with only the non-empty parts, appends the link if
		// the item has one, and wraps everything in listening_to. Example: title T, artist A, year
		// Y and no album gives "T (A, Y)".
		String statusText = "";
		String track, album, artist, year, description;
		
		if (item != null) {
			
			track = item.title;
			
			if (track != null &&
				track.length() > 0) {
				
				album = item.album;
				artist = item.artist;
				year = item.year;
				
				// The NotNull flags mean non-null and non-empty.
				boolean albumNotNull = album != null	&& album.length() > 0;
				boolean artistNotNull = artist != null && artist.length() > 0;
				boolean yearNotNull = year != null && year.length() > 0;
				
				if (albumNotNull || artistNotNull || yearNotNull) {
					statusText = track + " (";
					
					if (albumNotNull) {
						statusText += album;
						
						if (artistNotNull) {
							statusText += ", " + artist;
						}
						
						if (yearNotNull) {
							statusText += ", " + year;
						}
					} else if (artistNotNull) {
						statusText += artist;
						
						if (yearNotNull) {
							statusText += ", " + year;
						}
					} else if (yearNotNull) {
						statusText += year;
					}
					
					statusText += ")";
				} else {
					statusText = track;
				}
				
				if (item.hasLink()) {
					
					description = item.uri;
					
					// Append the link to the status text.
					if (statusText.length() > 0) {
						
						statusText += " ";
					}
					
					statusText += description;
				}
			} else {
				// Without a title the URI alone is used, or an empty string when the URI is
				// missing too.
				description = item.uri;
				
				// Set the status text to the link.
				if (description != null &&
					description.length() > 0) {
					
					statusText = item.uri;
				}
			}
		}
		
		// Every path, including a null item, is wrapped by the listening_to format string.
		statusText = getString(R.string.listening_to, statusText);
		
		return statusText;
	}
	
	/**
	 * Handle clicks on the music controls.
	 * 
	 * @param v The calling view.
	 */
	@Override
	public void onClick(View v) {
		
		if (v != null) {
			int id = v.getId();
			
			// Play hands this playlist to the service and starts the current track, or track 0
			// without a playlist; nothing happens before the service connects.
			if (id == R.id.play ) {
				//play
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					
					audioService.retryCount = 0;
					
					Intent playIntent =
						new Intent(
							audioService.getPlayAction(),
							null,
							this,
							audioService.getClass());
					
					int trackIndex = 0;
					
					if (playlist != null) {
						trackIndex = playlist.getCurrentTrack();
					}
					
					playIntent.putExtra(
						"com.lannotra.murottal.abu.bakar.alshatri.extra.TRACK_INDEX",
						trackIndex);
					
					playIntent.putExtra(
						"com.lannotra.murottal.abu.bakar.alshatri.extra.PLAYER_TYPE",
						0);
					
					startService(playIntent);
					
					buildEventKey();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				//pause
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					
					startService(pauseIntent);
				}
				
			} else if (id == R.id.stop) {
				// Stop.
				
				if (audioService != null) {
					
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
					
				}
				
			} else if (id == R.id.prev) {
				
				// Previous.
				if (isPlayingCurrentPlaylist()) {
					// When the service plays this list it changes track itself; otherwise only
					// this list's current index moves and the rows are redrawn, without starting
					// playback.
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
					
				} else if (playlist != null) {
					playlist.previous();
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				
			} else if (id == R.id.next) {
				
				// Next.
				if (isPlayingCurrentPlaylist()) {
					// Next mirrors previous, advancing this list with AdvanceReason.MANUAL when
					// the service is on another list.
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);					
				} else if (playlist != null) {
					playlist.advance(
						Playlist.AdvanceReason.MANUAL);
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				
			} else if (id == R.id.indicator_shuffle) {
				
				// Set the shuffle state.
				
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				
				// The indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast naming
				// the new state.
				if (shuffleMode ==
					Playlist.ShuffleMode.SEQUENTIAL) {
					
					setShuffleMode(
						Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
					
				} else {
					setShuffleMode(
						Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
				}
				
			} else if (id == R.id.indicator_repeat) {
				
				// Set the repeat state.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				
				// The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each
				// step with its toast.
				switch (repeatMode) {
					case OFF:
						setRepeatMode(
							Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
						break;
						
					case ONE_TRACK:
						setRepeatMode(
							Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
						break;
					
					case ALL_TRACKS:
						setRepeatMode(
							Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
						break;
						
					default:
						break;
				}
			}
		}
		
	}
	
	/**
	 * Start the progress spinner.
	 */
	private void startRefreshSpinner() {
		
		// A ProgressBar as action view replaces the refresh icon; without the menu item the
		// request is remembered and onCreateOptionsMenu starts it.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(new ProgressBar(this));
			
			startProgressWhenReady = false;
			
		} else {
			startProgressWhenReady = true;
		}
	}
	
	/**
	 * Stop the progress spinner.
	 */
	private void stopRefreshSpinner() {
		
		if (refreshMenuItem != null) {
			// A null action view brings back the item's icon.
			refreshMenuItem.setActionView(null);
		}
		
		startProgressWhenReady = false;
	}
	
	/**
	 * Update the player UI.
	 */
	private void updatePlayerUi() {
		
		// The seek bar is looked up on each call because onStop clears the field; without it
		// nothing in the player area is updated.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The active branch runs only for this list's playback: the seek bar's max is the
			// duration and its progress the position, in the units getDuration and
			// getCurrentPosition return, shown through TimeFormatter.
			if (audioService != null && isPlayingCurrentPlaylist()) {
				
				seekBar.setEnabled(true);
				
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					
					// The title is replaced when the view field was cleared, no status exists or
					// it shows no-track; otherwise a title set by a now-playing broadcast stays.
					if (trackTitleView == null || statusText == null ||
						statusText.equals(getString(R.string.no_track))) {
						
						String trackTitle = audioService.getNowPlayingText();
						
						setTrackTitle(trackTitle);
					}
					
					int seekPosition = audioService.getCurrentPosition();
					
					if (seekPosition != -1) {
						
						seekBar.setProgress(seekPosition);
						
						setCurrentTimeText(TimeFormatter.format(seekPosition));
						
					} else {
						seekBar.setProgress(0);

						setCurrentTimeText("0:00");
						
					}
					
					int totalTime = audioService.
						getDuration();
					
					// -1 means the duration is not known yet and shows 0:00.
					if (totalTime != -1) {
						setTotalTimeText(
							TimeFormatter.
								format(totalTime));
						
					} else {
						
						setTotalTimeText("0:00");
					}
					
					// Start periodically updating the player progress UI.
					boolean isPlaying = audioService.isPlaying();
					if (isPlaying) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				
				// A drag by the user seeks the service only when it plays this list, while the
				// time label follows the thumb whenever a service exists.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						
					}
					
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
						
						// Sync the current time view with the player.
						if (fromUser &&
							audioService != null) {
							
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
					
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						
					}
				});
				
				// Display or hide the Play button as necessary
				boolean isPlaying = audioService.isPlaying();
				// Play or pause is chosen from the live isPlaying value, so a paused or preparing
				// service shows play.
				updatePlayPauseButtons(isPlaying);
				
			} else {
				
				// The inactive branch disables and zeroes the seek bar, shows play, resets both
				// times to 0:00 and stops blinking.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				
				// A title restored with the screen stays until the screen has its playlist again.
				if (playlist != null || statusText == null) {
					setTrackTitle(getString(R.string.no_track));
				}

				stopBlinking();
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * Load and refresh the playlist.
	 * 
	 * @param  maxAge  The maximum age in milliseconds of a saved playlist
	 *             before it is refreshed.
	 */
	private void loadPlaylist(
		long maxAge) {
		
		// Load the playlist.
		Intent serviceIntent =
			new Intent(
				"com.lannotra.murottal.abu.bakar.alshatri.Audio503717.PlaylistManager.action.LOAD",
				null,
				this,
				Audio503717_PlaylistManager.class);
		
		// The manager loads the named JSON file, passing maxAge on as MAX_AGE_MILLISECS; the
		// receiver handles PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED by expanding.
		serviceIntent.putExtra(
			"com.lannotra.murottal.abu.bakar.alshatri.PlaylistManager.extra.FILENAME",
			"Audio503717_playlist.json");
		
		serviceIntent.putExtra(
			"com.lannotra.murottal.abu.bakar.alshatri.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAge);
		
		startService(serviceIntent);
	}
	
	/**
	 * Save the playlist to persistent storage.
	 */
	private void savePlaylist() {
		Intent serviceIntent =
			new Intent(
				"com.lannotra.murottal.abu.bakar.alshatri.Audio503717.PlaylistManager.action.SAVE",
				null,
				this,
				Audio503717_PlaylistManager.class);
		
		serviceIntent.putExtra(
			"com.lannotra.murottal.abu.bakar.alshatri.PlaylistManager.extra.FILENAME",
			"Audio503717_playlist.json");
		
		// The list goes into the manager's static holder before startService, so it is in place
		// when the SAVE action is handled.
		Audio503717_PlaylistManager.setCurrentPlaylist(
			playlist);
		
		startService(serviceIntent);
	}
	
	/**
	 * Show or hide the Play or Pause button.
	 * 
	 * @param showPause  Flag to display pause button.
	 */
	private void updatePlayPauseButtons(boolean showPause) {

		// Pause shows only when requested and the service plays this list; when both buttons
		// exist, exactly one is visible after each call.
		showPause = showPause &&
			isPlayingCurrentPlaylist();
		
		// show or hide Play button
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		// show or hide the Pause button
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Update the shuffle indicator.
	 * 
	 * @param shuffleMode  The shuffle mode.
	 */
	private void updateShuffleIndicator(
		Playlist.ShuffleMode shuffleMode) {
		
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			// SEQUENTIAL and any unlisted mode reset the icon and use the tint; SHUFFLE keeps the
			// current icon and uses the text color.
			switch (shuffleMode) {
				case SEQUENTIAL:
					Drawable shuffleDrawable =
						getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					
					shuffleButton.setImageDrawable(shuffleDrawable);
					shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
					
				case SHUFFLE:
					shuffleButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
					break;
					
				default:
					shuffleDrawable =
						getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					
					shuffleButton.setImageDrawable(shuffleDrawable);
					shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * Update the repeat indicator.
	 * 
	 * @param repeatMode  The repeat mode.
	 */
	private void updateRepeatIndicator(
		Playlist.RepeatMode repeatMode) {
		
		ImageView repeatImageView = findViewById(R.id.indicator_repeat);
		
		if (repeatImageView != null) {
			// ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both in
			// textColor; OFF and unlisted modes use the plain icon in the tint.
			switch (repeatMode) {
				case OFF:
					Drawable repeatDrawable =
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					
					repeatImageView.setImageDrawable(repeatDrawable);
					repeatImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
					
				case ONE_TRACK:
					repeatDrawable =
						getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
					
					repeatImageView.setImageDrawable(repeatDrawable);
					repeatImageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
					break;
				
				case ALL_TRACKS:
					repeatDrawable =
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					
					repeatImageView.setImageDrawable(repeatDrawable);
					repeatImageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
					break;
					
				default:
					repeatDrawable =
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					
					repeatImageView.setImageDrawable(repeatDrawable);
					repeatImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * Show a toast with the specified message.
	 * 
	 * @param  value  The message value.
	 */
	private void showToast(String value) {
		
		if (value != null &&
			value.length() > 0) {
			
			// One Toast is reused, so rapid mode changes replace the shown text instead of queuing
			// a toast for each.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (toast != null) {
				toast.setText(value);
				toast.show();
			}
		}
	}
	
	/**
	 * Set total time text.
	 * 
	 * @param  value  The string value.
	 */
	private void setTotalTimeText(String value) {
		
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		
		if (totalTimeView != null) {
			totalTimeView.setText(value);
		}
	}
	
	/**
	 * Set current time text.
	 * 
	 * @param  value  The string value.
	 */
	private void setCurrentTimeText(String value) {

		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null) {
			currentTimeView.setText(value);
		}
	}
	
	/**
	 * Set track title here.
	 * 
	 * @param  value  The string value.
	 */
	private void setTrackTitle(String value) {
		
		// statusText takes the value even without a view, so the title is still saved by
		// onSaveInstanceState and shown after recreation.
		statusText = value;
		
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		
		if (trackTitleView != null) {
			trackTitleView.setText(value);
		}
	}
	
	/**
	 * Stop the blinking of the current time text view.
	 */
	private void stopBlinking() {
		
		// With currentTimeView present, the pending tick is removed, the timer marked stopped and
		// the time left visible.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.handler.removeCallbacks(blinkTimer.tick);
			blinkTimer.running = false;
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Start the blinking of the current time text view, unless it is
	 * already blinking.
	 */
	private void startBlinking() {
		
		if (blinkTimer != null) {
			// The running flag keeps repeated Paused broadcasts from posting extra ticks; the
			// first tick comes after blinkTimer.interval.
			if (!blinkTimer.running) {
				blinkTimer.handler.postDelayed(blinkTimer.tick, blinkTimer.interval);
				blinkTimer.running = true;
			}
		}
	}
	
	/**
	 * Determine if a cached file exists.
	 * 
	 * @param  filename  The cache file name.
	 * 
	 * @return  Returns true if the cached file exists.
	 */
	private boolean isCachedFilePresent(String filename) {
		// Resolves the name through the cache service's path and checks the file on disk; false
		// without the service or with a null or empty name.
		return audioCacheService != null && filename != null && filename.length() > 0 &&
			new File(audioCacheService.getCachePath(filename)).exists();
	}
	
	/**
	 * Hand a new playlist to the player service. If the playlist differs from
	 * the current one, the track the service is playing stays selected.
	 * 
	 * @param  newPlaylist  The new playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Hands a list to the service; when the service's list differs from the current one but is
		// the same playlist, the new list takes the service's current track, first by its index,
		// then by an equal item, then by the first URI equal ignoring case.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			
			if (servicePlaylist != null) {
				Playlist.prepare();
				
				Playlist current = playlist;
				boolean unchanged = true;
				
				// Fields are compared with ObjectUtils.equal and the same object counts as
				// unchanged; the receiver assigns playlist before calling, so current is then the
				// new list itself.
				if (current != servicePlaylist) {
					if (current != null) {
						if (!ObjectUtils.equal(servicePlaylist.name, current.name) ||
							!ObjectUtils.equal(servicePlaylist.id, current.id) ||
							!ObjectUtils.equal(servicePlaylist.source, current.source) ||
							!ObjectUtils.equal(servicePlaylist.folder, current.folder) ||
							!ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode) ||
							!ObjectUtils.equal(servicePlaylist.created, current.created) ||
							!ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode) ||
							!ObjectUtils.equal(servicePlaylist.version, current.version) ||
							!ObjectUtils.equal(servicePlaylist.items, current.items) ||
							!ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
							
							unchanged = false;
						}
					} else {
						unchanged = false;
					}
				}
				
				if (!unchanged) {
					// A service list that is a different playlist ends the method here, so the
					// service keeps its own list and nothing is handed over.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					
					// Example: the service is on index 4 playing X; if its list still has X at 4,
					// index 4 is kept; otherwise X found at 7 in the new list makes 7 current, or
					// only X's URI found at 2 makes 2.
					int trackIndex = servicePlaylist.getCurrentTrack();
					
					found: {
						if (trackIndex == -1 ||
							!AudioItem.sameTrack(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
							
							AudioItem currentItem = audioService.getCurrentItem();
							
							if (currentItem != null) {
								// Look for the same item first.
								foundItem: {
									if (newPlaylist.items != null && currentItem != null) {
										int size = newPlaylist.items.size();
										for (trackIndex = 0; trackIndex < size; trackIndex++) {
											if (currentItem.equals(newPlaylist.items.get(trackIndex))) {
												break foundItem;
											}
										}
									}
									
									trackIndex = -1;
								}
								
								// Then look for an item with the same URI.
								if (trackIndex == -1) {
									String uri = currentItem.uri;
									
									if (newPlaylist.items != null && uri != null) {
										int size = newPlaylist.items.size();
										for (trackIndex = 0; trackIndex < size; trackIndex++) {
											if (uri.equalsIgnoreCase(newPlaylist.items.get(trackIndex).uri)) {
												break found;
											}
										}
										
										trackIndex = -1;
									} else {
										trackIndex = -1;
									}
								}
							} else {
								trackIndex = -1;
							}
						}
					}
					
					// An index outside the new list, including -1, leaves its current track
					// unchanged.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentTrack(trackIndex);
					}
				}
				
				// playerState copies the service state whenever the service had a list, changed or
				// not.
				newPlaylist.playerState = audioService.getState();
			}
			
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}
	
	/** Task that brings the cache states in line with the playlist and the
		player state. */
	final class AudioCacheRefreshTask extends AsyncTask {
		
		/** The activity */
		Audio503717 activity;
		
		@Override
		protected final void onPostExecute(Object result) {
			// Rows are redrawn only when the background pass changed some entry and the task was
			// not cancelled.
			Boolean changed = (Boolean) result;
			
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		
		@Override
		protected final Object doInBackground(Object[] params) {
			// Reads the activity's playlist and both services from the background thread; nothing
			// happens without a playlist and the cache service.
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			
			if (currentPlaylist != null && activity.audioCacheService != null) {
				String externalStorageState = Environment.getExternalStorageState();
				// A cached file counts as present only with mounted storage, read-write or
				// read-only, and an existing file.
				boolean storageAvailable =
					Environment.MEDIA_MOUNTED.equals(externalStorageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);
				
				boolean connected = NetworkUtil.isOnline();
				
				// With the player service: cache flags are checked against the disk, queued
				// downloads are requested again when online, stale PLAYING or STREAMING marks
				// become STOPPED, and the playing row is marked STREAMING, PLAYING or PAUSED.
				if (activity.audioService != null) {
					boolean playingThisList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					
					AudioItem playingItem;
					if (playingThisList) {
						playingItem = activity.audioService.getCurrentItem();
					} else {
						playingItem = AudioItem.empty();
					}
					
					int count = activity.playlist.size();
					changed = false;
					
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem trackItem = activity.playlist.getItem(i);
						
						if (trackItem != null) {
							String uri = trackItem.uri;
							
							boolean isPlayingItem;
							// A row is the playing item when both URIs, passed through
							// AudioItem.normalizeUri, are equal ignoring case; a null URI on
							// either side means no match.
							if (playingItem != null && trackItem.uri != null && playingItem.uri != null) {
								isPlayingItem = AudioItem.normalizeUri(trackItem.uri)
									.equalsIgnoreCase(AudioItem.normalizeUri(playingItem.uri));
							} else {
								isPlayingItem = false;
							}
							
							if (activity.audioCacheService.hasEntry(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								
								// A set cached flag without the file on disk is cleared; a
								// DOWNLOADED entry without the flag gets it when the file is
								// there, or drops to NONE. Example: flag set but storage unmounted
								// clears the flag.
								if (cacheItem.cached) {
									if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.filename))) {
										activity.audioCacheService.setFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && activity.isCachedFilePresent(cacheItem.filename)) {
										activity.audioCacheService.setFlag(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								
								CacheItem.CacheState status = cacheItem.status;
								
								// QUEUED entries are requested again only while online and only
								// for remote tracks that are not live streams.
								if (connected && status == CacheItem.CacheState.QUEUED) {
									if (trackItem.isRemote() && !trackItem.source.isLive()) {
										activity.audioCacheService.requestDownload(trackItem.uri);
									}
								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
										&& (!playingThisList || !isPlayingItem)) {
									// A PLAYING or STREAMING mark on any row other than the one
									// playing in this list becomes STOPPED.
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							
							// The playing row follows the service: STREAMING or PLAYING while it
							// plays, PAUSED while paused; in any other state continue leaves the
							// row and changed as they are.
							if (playingThisList && isPlayingItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								}
								
								changed = true;
							}
						}
					}
				} else {
					// Without the player service only the cached flags and DOWNLOADED entries are
					// reconciled with the disk, and playback marks are left as they are.
					int count = activity.playlist.size();
					changed = false;
					
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem trackItem = activity.playlist.getItem(i);
						
						if (trackItem != null) {
							String uri = trackItem.uri;
							
							if (activity.audioCacheService.hasEntry(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								
								if (cacheItem.cached) {
									if (storageAvailable && activity.isCachedFilePresent(cacheItem.filename)) {
										continue;
									}
									
									activity.audioCacheService.setFlag(uri, false);
								} else {
									if (cacheItem.status != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									
									if (storageAvailable && activity.isCachedFilePresent(cacheItem.filename)) {
										activity.audioCacheService.setFlag(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								
								changed = true;
							}
						}
					}
				}
			}
			
			return Boolean.valueOf(changed);
		}
		
		@Override
		protected final void onCancelled() {
		}
	}
	
}
