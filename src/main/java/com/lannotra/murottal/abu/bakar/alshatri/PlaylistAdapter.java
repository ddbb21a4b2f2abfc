/*
 * Shows a playlist's items as list rows. Each created row passes taps and long presses, with the
 * row's position at the moment of the event, to the two screen listeners. Binding a row fills its
 * title and description, and adds a status label when the row is the current track. The label's
 * text depends on the playlist's player state. Replacing the playlist through setPlaylist redraws
 * every row.
 */
package com.lannotra.murottal.abu.bakar.alshatri;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: each shows its title and description, and the current track shows
 * whether it plays or is paused. A tap and a long press go to the screen's listeners.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

	/** Called when a row is tapped */
	public interface OnPlaylistItemClickListener {
		void onPlaylistItemClick(int position);
	}

	/** Called to fill the context menu of a long-pressed row */
	public interface OnPlaylistContextMenuListener {
		void onPlaylistContextMenu(ContextMenu menu, int position);
	}

	/** One row's views */
	static class ViewHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView description;
		final TextView status;

		ViewHolder(View itemView) {
			super(itemView);
			title = itemView.findViewById(R.id.item_title);
			description = itemView.findViewById(R.id.item_description);
			status = itemView.findViewById(R.id.item_status);
		}
	}

	/**
	 * Used to inflate rows and to look up the status strings.
	 */
	private final Context context;
	private final OnPlaylistItemClickListener clickListener;
	private final OnPlaylistContextMenuListener contextMenuListener;

	/** The playlist shown */
	Playlist playlist;

	public PlaylistAdapter(Context context, OnPlaylistItemClickListener clickListener,
			OnPlaylistContextMenuListener contextMenuListener, Playlist playlist) {
		this.context = context;
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
	}

	/** Shows another playlist */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Every row is rebound, because the item count, the texts and which row is current may all
		// differ in the new playlist.
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		// A null playlist counts as zero rows, so onBindViewHolder, which reads the playlist, is
		// only reached once one is set.
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final ViewHolder holder = new ViewHolder(
			LayoutInflater.from(context).inflate(R.layout.audio_playlist_item, parent, false));
		// The listeners are set once for each created holder, not on each bind, and read the
		// position only when the event fires, so a recycled row reports where it is now.
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickListener.onPlaylistItemClick(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				// The screen's listener fills the menu, so the menu entries depend on the row
				// long-pressed.
				contextMenuListener.onPlaylistContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		// An empty string means the row is not the current track.
		String status = "";
		if (playlist.isCurrentTrack(position)) {
			// For the current track, Playing and Paused get their own labels, and any other state
			// gets the plain current label.
			if (playlist.playerState == AudioService.PlaybackState.Playing) {
				status = context.getString(R.string.status_playing);
			} else if (playlist.playerState == AudioService.PlaybackState.Paused) {
				status = context.getString(R.string.status_paused);
			} else {
				status = context.getString(R.string.status_current);
			}
		}
		holder.status.setText(status);
		// GONE rather than INVISIBLE, so rows without a status take no room for the label.
		holder.status.setVisibility(status.length() > 0 ? View.VISIBLE : View.GONE);
	}
}
