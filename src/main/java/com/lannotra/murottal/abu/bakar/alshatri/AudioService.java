package com.lannotra.murottal.abu.bakar.alshatri;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist with the platform's media player, as a bound and started service. It tells
 * its clients of each change by local broadcasts and stays in the foreground while playing.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

	/** The player states */
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	/** The prefix of the actions */
	static final String ACTION_PREFIX = "com.lannotra.murottal.abu.bakar.alshatri.audio.action.";

	/** The prefix of the broadcasts */
	static final String BROADCAST_PREFIX = "com.lannotra.murottal.abu.bakar.alshatri.broadcast.";

	/** The prefix of the extras */
	static final String EXTRA_PREFIX = "com.lannotra.murottal.abu.bakar.alshatri.extra.";

	/** The notification channel of the player */
	private static final String NOTIFICATION_CHANNEL_ID = "audio_player";

	/** The running service, which the playlist manager's thread hands reloaded playlists to */
	private static AudioService instance;

	/** Failures in a row so far; a track that prepares resets it, and so does the screen */
	public int retryCount;

	private PlaybackState state = PlaybackState.Stopped;
	private Playlist playlist;
	/** The item given to the player, null while stopped */
	private AudioItem currentItem;
	/** True while the player plays from the network */
	private boolean streaming;
	/** True while a PLAY waits for its playlist to load; the screen's own requests clear it */
	private boolean autoPlay;
	/** The playlist id and track index of the PLAY that waits */
	private String pendingPlaylistId;
	private int pendingTrackIndex;
	private int lastStartId;
	private MediaPlayer player;
	private LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
				new NotificationChannel(NOTIFICATION_CHANNEL_ID,
					getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
	}

	@Override
	public void onDestroy() {
		if (instance == this) {
			instance = null;
		}
		if (player != null) {
			player.release();
			player = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		lastStartId = startId;
		String action = intent != null ? intent.getAction() : null;
		if (getPlayAction().equals(action)) {
			play(intent);
		} else if (getPauseAction().equals(action)) {
			if (state == PlaybackState.Playing) {
				player.pause();
				setState(PlaybackState.Paused);
			}
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getNextAction().equals(action)) {
			if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
				playTrack(playlist.getCurrentTrack());
			}
		} else if (getPreviousAction().equals(action)) {
			if (playlist != null && playlist.previous()) {
				playTrack(playlist.getCurrentTrack());
			}
		}
		return START_NOT_STICKY;
	}

	/**
	 * Plays the TRACK_INDEX of a PLAY. A paused or playing track goes on where it is; an index
	 * outside the list plays the first track in play order. A PLAY naming a playlist the service
	 * does not hold sends the intent that loads it and waits for {@link #onPlaylistLoaded}.
	 */
	private void play(Intent intent) {
		int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
		String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
			if (loadIntent != null) {
				pendingPlaylistId = playlistId;
				pendingTrackIndex = index;
				autoPlay = true;
				try {
					loadIntent.send();
				} catch (PendingIntent.CanceledException e) {
					autoPlay = false;
				}
			}
			return;
		}
		if (playlist == null) {
			return;
		}
		if (!playlist.isValidIndex(index)) {
			if (!playlist.advance(Playlist.AdvanceReason.MANUAL)) {
				return;
			}
			index = playlist.getCurrentTrack();
		}
		if (isPrepared() && AudioItem.sameTrack(currentItem, playlist.getItem(index))) {
			playlist.setCurrentTrack(index);
			player.start();
			setState(PlaybackState.Playing);
		} else {
			playTrack(index);
		}
	}

	/**
	 * Makes the track current and gives it to the player: an asset from the playlist folder, a
	 * downloaded file from the cache, else its URL, prepared asynchronously.
	 */
	private void playTrack(int index) {
		playlist.setCurrentTrack(index);
		currentItem = playlist.getItem(index);
		streaming = false;
		if (player == null) {
			player = new MediaPlayer();
			player.setOnPreparedListener(this);
			player.setOnCompletionListener(this);
			player.setOnErrorListener(this);
			player.setOnSeekCompleteListener(this);
		} else {
			player.reset();
		}
		setState(PlaybackState.Preparing);
		broadcastManager.sendBroadcast(broadcast("TRACK_CHANGED"));
		broadcastManager.sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED")
			.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText()));
		try {
			if (currentItem.isAsset()) {
				AssetFileDescriptor descriptor = getAssets().openFd(playlist.folder + "/" + currentItem.uri);
				try {
					player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
						descriptor.getLength());
				} finally {
					descriptor.close();
				}
				player.prepare();
			} else {
				String path = AudioCacheService.getCachedPath(currentItem.uri);
				if (path != null) {
					player.setDataSource(path);
					player.prepare();
				} else {
					streaming = true;
					player.setDataSource(currentItem.uri);
					player.prepareAsync();
				}
			}
		} catch (IOException | RuntimeException e) {
			fail();
		}
	}

	/**
	 * Reports the current track's failure by ERROR and moves on to the next track, until as many
	 * tracks in a row as the list holds have failed.
	 */
	private void fail() {
		retryCount++;
		Intent error = broadcast("ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE",
			getString(R.string.error_playing_track, currentItem.title));
		if (retryCount < playlist.size() && playlist.advance(Playlist.AdvanceReason.ERROR)) {
			broadcastManager.sendBroadcast(error);
			playTrack(playlist.getCurrentTrack());
		} else {
			stop();
			broadcastManager.sendBroadcast(error);
		}
	}

	/** Releases the player and leaves the foreground */
	private void stop() {
		if (player != null) {
			player.release();
			player = null;
		}
		currentItem = null;
		streaming = false;
		setState(PlaybackState.Stopped);
		stopForeground(true);
		stopSelf(lastStartId);
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		retryCount = 0;
		mediaPlayer.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
			playTrack(playlist.getCurrentTrack());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		fail();
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer mediaPlayer) {
		broadcastManager.sendBroadcast(broadcast("POSITION_CHANGED")
			.putExtra(EXTRA_PREFIX + "SEEK_POSITION", getCurrentPosition()));
	}

	/**
	 * Sets the state, on the playing playlist too, tells the clients and holds the foreground
	 * while playing.
	 */
	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			playlist.playerState = newState;
		}
		broadcastManager.sendBroadcast(broadcast("STATE_CHANGED")
			.putExtra(EXTRA_PREFIX + "STATE", newState.name())
			.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", PlayerType.STREAM.ordinal()));
		if (newState == PlaybackState.Playing) {
			Intent screen = new Intent(this, Audio503717.class).putExtra("fromNotification", true);
			startForeground(R.id.audio_player_notification,
				new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
					.setSmallIcon(R.drawable.ic_play_arrow_black_24dp)
					.setContentTitle(getString(R.string.app_name))
					.setContentText(getNowPlayingText())
					.setContentIntent(PendingIntent.getActivity(this, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT))
					.setOngoing(true)
					.build());
		} else if (newState == PlaybackState.Paused) {
			stopForeground(false);
		}
	}

	/** A broadcast of this service by its last name part */
	private static Intent broadcast(String name) {
		return new Intent(BROADCAST_PREFIX + name).addCategory(Intent.CATEGORY_DEFAULT);
	}

	/** Hands a reloaded copy of a playlist to the running service */
	static void onPlaylistLoaded(Playlist loaded) {
		handOver(loaded);
	}

	/** Hands an expanded copy of a playlist to the running service */
	static void onPlaylistExpanded(Playlist expanded) {
		handOver(expanded);
	}

	/** Hands a copy from the manager's thread to the running service on the main thread */
	private static void handOver(final Playlist copy) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (instance != null && copy != null) {
					instance.takePlaylist(copy);
				}
			}
		});
	}

	/**
	 * Plays the waiting PLAY's track once its playlist comes, or takes a copy of the playing
	 * playlist with the current track, the modes and the order kept.
	 */
	private void takePlaylist(Playlist copy) {
		if (autoPlay && copy.id != null && copy.id.equals(pendingPlaylistId)) {
			autoPlay = false;
			setPlaylist(copy);
			if (copy.isValidIndex(pendingTrackIndex)) {
				playTrack(pendingTrackIndex);
			}
		} else if (playlist != null && playlist != copy && playlist.isSamePlaylist(copy)) {
			for (int i = 0; i < copy.size(); i++) {
				if (AudioItem.sameTrack(currentItem != null ? currentItem : playlist.getCurrentItem(), copy.getItem(i))) {
					copy.setCurrentTrack(i);
					break;
				}
			}
			copy.repeatMode = playlist.repeatMode;
			copy.shuffleMode = playlist.shuffleMode;
			if (playlist.shuffleOrder != null && playlist.shuffleOrder.size() == copy.size()) {
				copy.shuffleOrder = playlist.shuffleOrder;
			}
			setPlaylist(copy);
		}
	}

	/** The player state */
	public PlaybackState getState() {
		return state;
	}

	/** True while a track plays */
	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	/** True while a track is paused */
	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	/** True while nothing is given to the player */
	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** True while a prepared track plays or is paused */
	public boolean isPrepared() {
		return state == PlaybackState.Playing || state == PlaybackState.Paused;
	}

	/** True while the player plays from the network */
	public boolean isStreaming() {
		return streaming;
	}

	/** The position in milliseconds, -1 when nothing is prepared */
	public int getCurrentPosition() {
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	/** The duration in milliseconds, -1 when nothing is prepared */
	public int getDuration() {
		return isPrepared() ? player.getDuration() : -1;
	}

	/** Seeks a prepared track */
	public void seekTo(int position) {
		if (isPrepared()) {
			player.seekTo(position);
		}
	}

	/** The item given to the player, null while stopped */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/** The title of the item given to the player, "" while stopped */
	public String getNowPlayingText() {
		return currentItem != null && currentItem.title != null ? currentItem.title : "";
	}

	/** The playlist the service plays from, or null */
	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Plays from this playlist from now on: it takes the player state, and the one it replaces
	 * reads stopped.
	 */
	public void setPlaylist(Playlist playlist) {
		if (this.playlist != null && this.playlist != playlist) {
			this.playlist.playerState = PlaybackState.Stopped;
		}
		this.playlist = playlist;
		if (playlist != null) {
			playlist.playerState = state;
		}
	}

	/** The playlist's repeat mode, OFF without a playlist */
	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	/** Sets the playlist's repeat mode */
	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	/** The playlist's shuffle mode, SEQUENTIAL without a playlist */
	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/** Sets whether a PLAY that waits for its playlist still plays when it comes */
	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	/** The action that plays TRACK_INDEX */
	public String getPlayAction() {
		return ACTION_PREFIX + "PLAY";
	}

	/** The action that pauses */
	public String getPauseAction() {
		return ACTION_PREFIX + "PAUSE";
	}

	/** The action that stops */
	public String getStopAction() {
		return ACTION_PREFIX + "STOP";
	}

	/** The action that plays the next track */
	public String getNextAction() {
		return ACTION_PREFIX + "NEXT";
	}

	/** The action that plays the previous track */
	public String getPreviousAction() {
		return ACTION_PREFIX + "PREVIOUS";
	}
}
