/*
 * Binds a Playlist to a RecyclerView. The item count and rows come straight from the playlist, and
 * setPlaylist swaps the list and redraws every row. Each row holder passes its adapter position to
 * the page's click or context-menu listener. A null playlist shows an empty list.
 */
package com.mivorio.dev455392.app969479;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track of a page's playlist; the current track's row is marked. A tap and a
 * long-press reach the page's listeners with the row's position.
 */
class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

	interface TrackClickListener {
		void onTrackClick(int position);
	}

	interface TrackMenuListener {
		void onCreateTrackMenu(ContextMenu menu, int position);
	}

	private final Context context;
	private final TrackClickListener clickListener;
	private final TrackMenuListener menuListener;
	/**
	 * Layout resource inflated for each row; it must contain a TextView with id row_title.
	 */
	private final int rowLayout;
	private Playlist playlist;

	AudioListAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener, Playlist playlist, int rowLayout) {
		this.context = context;
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = getItem(position);
		// playlist is used without a null check because rows are bound only when getItemCount is
		// above zero, which requires a playlist.
		boolean current = playlist.isCurrentIndex(position);
		// A missing or empty title falls back to the uri, the same rule the service uses for its
		// now-playing text.
		holder.title.setText(item.title == null || item.title.isEmpty() ? item.uri : item.title);
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		// The activated state lets a state-aware row background mark the current track.
		holder.itemView.setActivated(current);
	}

	final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition returns NO_POSITION (-1) for a row that is being removed or not
			// yet laid out, and the listener receives that value unchanged.
			clickListener.onTrackClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
			menuListener.onCreateTrackMenu(menu, getAdapterPosition());
		}
	}
}
