/*
 * Reads everything from the Playlist when a row is bound, so changes to the current index or the
 * playback state appear only once the rows are redrawn, for example after notifyDataSetChanged.
 */
package com.galvobex.mderadio;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Rows of a station's list, one per track, from the station's row layout: the track's title and
 * description, and on the current track's row its title highlighted and what the player does with
 * it.
 */
public final class PlaylistAdapter extends BaseAdapter {
	private final Context context;
	private final int rowLayout;
	/**
	 * May be null; the list is then empty.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, Playlist playlist, int rowLayout) {
		this.context = context;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids aren't stable when tracks move.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are recycled, so every view in the row is set below, both ways.
		View row = convertView != null ? convertView : LayoutInflater.from(context).inflate(rowLayout, parent, false);
		AudioItem item = playlist.getItem(position);
		boolean current = playlist.isCurrentIndex(position);
		TextView title = (TextView) row.findViewById(R.id.row_title);
		// An untitled track shows its URI instead, for example a feed episode without a title.
		title.setText(item.getTitle().length() > 0 ? item.getTitle() : item.getUri());
		title.setTextColor(context.getResources().getColor(current ? R.color.current_track : R.color.track));
		((TextView) row.findViewById(R.id.row_description)).setText(item.getDescription());
		TextView state = (TextView) row.findViewById(R.id.row_state);
		// 0 stands for no label: the state is Stopped, or the row isn't current.
		int stateText = 0;
		if (current) {
			switch (playlist.getPlaybackState()) {
			case Preparing:
				stateText = R.string.row_preparing;
				break;
			case Playing:
				stateText = R.string.row_playing;
				break;
			case Paused:
				stateText = R.string.row_paused;
				break;
			default:
				break;
			}
		}
		if (stateText != 0) {
			state.setText(stateText);
			state.setVisibility(View.VISIBLE);
		} else {
			// Hides a label that a recycled row may still show.
			state.setVisibility(View.GONE);
		}
		return row;
	}
}
