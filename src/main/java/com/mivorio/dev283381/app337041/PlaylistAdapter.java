/*
 * Feeds a list view one row per track of the current Playlist, reusing recycled rows when offered.
 * Each row shows the track's title and description. The row at the playlist's current index is
 * drawn bold and, while playing or paused, also shows the state name. Replacing the playlist
 * redraws the list.
 */
package com.mivorio.dev283381.app337041;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in a screen's row layout (row_title, row_description). The current
 * track's title is bold, with the player's state beside it while it plays or pauses.
 */
public class PlaylistAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final int rowLayoutId;
    private Playlist playlist;

    public PlaylistAdapter(Context context, Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Tells the list view its data changed, so it asks again for the count and the rows.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // With no playlist yet, the list is empty instead of failing.
        return playlist == null ? 0 : playlist.size();
    }

    /** The AudioItem at position, or null when there is none. */
    @Override
    public Object getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is, because every field in it is set again below.
        View row = convertView != null ? convertView : inflater.inflate(rowLayoutId, parent, false);
        AudioItem item = playlist.getItem(position);
        TextView title = (TextView) row.findViewById(R.id.row_title);
        TextView description = (TextView) row.findViewById(R.id.row_description);
        boolean current = playlist.isCurrentIndex(position);
        PlaybackState state = playlist.getPlaybackState();
        String text = item.getTitle();

        // For a current track titled Song while Playing, the text becomes Song (Playing);
        // Preparing and Stopped add nothing.
        if (current && (state == PlaybackState.Playing || state == PlaybackState.Paused))
            text += " (" + state.name() + ")";

        title.setText(text);
        title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        description.setText(item.getDescription());
        return row;
    }
}
