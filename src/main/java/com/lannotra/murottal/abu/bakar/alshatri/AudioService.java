package com.lannotra.murottal.abu.bakar.alshatri;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays a playlist with the platform's media player, as a bound and started service.
 */
public class AudioService extends Service {

	/** The player states */
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	/** The prefix of the actions */
	static final String ACTION_PREFIX = "com.lannotra.murottal.abu.bakar.alshatri.audio.action.";

	/** Failures in a row so far; the screen resets it with each request */
	public int retryCount;

	private PlaybackState state = PlaybackState.Stopped;
	private Playlist playlist;
	private boolean autoPlay;

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_NOT_STICKY;
	}

	/** Hands a reloaded copy of a playlist to the running service */
	static void onPlaylistLoaded(Playlist loaded) {
	}

	/** Hands an expanded copy of a playlist to the running service */
	static void onPlaylistExpanded(Playlist expanded) {
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	public boolean isPrepared() {
		return state == PlaybackState.Playing || state == PlaybackState.Paused;
	}

	public boolean isStreaming() {
		return false;
	}

	public int getCurrentPosition() {
		return -1;
	}

	public int getDuration() {
		return -1;
	}

	public void seekTo(int position) {
	}

	public AudioItem getCurrentItem() {
		return playlist != null ? playlist.getCurrentItem() : null;
	}

	public String getNowPlayingText() {
		AudioItem item = getCurrentItem();
		return item != null ? item.title : "";
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public String getPlayAction() {
		return ACTION_PREFIX + "PLAY";
	}

	public String getPauseAction() {
		return ACTION_PREFIX + "PAUSE";
	}

	public String getStopAction() {
		return ACTION_PREFIX + "STOP";
	}

	public String getNextAction() {
		return ACTION_PREFIX + "NEXT";
	}

	public String getPreviousAction() {
		return ACTION_PREFIX + "PREVIOUS";
	}
}
