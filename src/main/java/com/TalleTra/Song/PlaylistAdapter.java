/*
 * Shows a playlist in a RecyclerView, one row per track, and turns taps and long presses into
 * calls on the two listeners the screen passes in. Every bind reads the playlist held here,
 * including its current track and its playerState, so a change shows on screen only after
 * setPlaylist or another notify call has the rows bound again. Each RowHolder looks up its adapter
 * position when the event happens, passes it to the listener, and for the context menu adds the
 * offline cache's entries after the screen's own.
 */
package com.TalleTra.Song;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: each shows the track's title and description, and the current track
 * is marked with whether it plays. A tap goes to the ItemClickListener; a long press builds the
 * row's context menu through the ContextMenuListener (item id = position, group id = action).
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
	/**
	 * Receives the adapter position of the tapped row; it is never RecyclerView.NO_POSITION.
	 */
	public interface ItemClickListener {
		void onItemClick(int position);
	}

	/**
	 * Called before the cache entries are added, so the screen's entries come first in the menu.
	 */
	public interface ContextMenuListener {
		void onCreateContextMenu(ContextMenu menu, int position);
	}

	/** The context menu groups of the offline cache's actions, each with its title. */
	private static final int[] CACHE_ACTIONS = {
			11, R.string.audio_context_menu_download_and_play,
			12, R.string.audio_context_menu_download,
			13, R.string.audio_context_menu_cancel_download,
			14, R.string.audio_context_menu_play,
			16, R.string.audio_context_menu_pause,
			17, R.string.audio_context_menu_stop,
			18, R.string.audio_context_menu_reset_position,
			19, R.string.audio_context_menu_delete_download};

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	/**
	 * Any layout works if it holds the views R.id.row_title and R.id.row_description, which
	 * RowHolder looks up.
	 */
	private final int rowLayout;
	/**
	 * May be null; getItemCount then returns 0, so no row is ever bound or pressed with a null
	 * playlist.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	/**
	 * notifyDataSetChanged rebinds every row, which also redraws the current-track mark and bold
	 * title.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/**
	 * Returns null when there is no playlist, unlike onBindViewHolder, which needs one.
	 */
	public Object getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(inflater.inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		boolean current = playlist.isCurrent(position);
		String mark = "";
		// Only the current row gets a mark prefix: one mark for Playing, another for Paused, and a
		// third for any other state.
		if (current) {
			mark = playlist.playerState == AudioService.PlayerState.Playing ? "\u25B6 "
					: playlist.playerState == AudioService.PlayerState.Paused ? "\u2016 " : "\u2022 ";
		}
		// A track without a title shows its uri instead.
		holder.title.setText(mark + (item.title != null ? item.title : item.uri));
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		holder.description.setText(item.description);
		// The activated state lets the row's background mark the current track.
		holder.itemView.setActivated(current);
	}

	/**
	 * An inner class, so each holder reaches the adapter's listeners and its playlist.
	 */
	class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// The position is read at click time, because rows can shift after the holder was
			// bound; it is NO_POSITION while the row is being removed or an update is not laid out
			// yet.
			int position = getAdapterPosition();
			if (position != RecyclerView.NO_POSITION) clickListener.onItemClick(position);
		}

		/** The screen's own entries, then, for a downloadable track, the offline cache's. */
		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			int position = getAdapterPosition();
			// A row with no current position builds no menu at all, not even the screen's entries.
			if (position == RecyclerView.NO_POSITION) return;
			menuListener.onCreateContextMenu(menu, position);
			AudioItem item = playlist.getItem(position);
			// Cache entries are offered only for a downloadable track that is not a live stream.
			if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
				// The array holds pairs, so i steps by 2: each entry gets the pair's group id, the
				// row position as item id, order 0 and the pair's title, so the first pair adds
				// group 11 with item id equal to the row position.
				for (int i = 0; i < CACHE_ACTIONS.length; i += 2) menu.add(CACHE_ACTIONS[i], position, 0, CACHE_ACTIONS[i + 1]);
			}
		}
	}
}
