/*
 * Shows the play queue as a list of rows, each with a number, the remaining time and the selected
 * song highlighted with a playing icon. A tap goes to the PlayListListener when one is set;
 * otherwise it starts BackgroundSoundService with ACTION_PLAY and the row index. A long press
 * opens a popup offering Share, plus Remove and Delete for rows that are not selected. Removal
 * goes through removeSongAt, which updates the rows, tells the listener and shows a toast. The
 * popup last opened is kept so dismissPopup can close it.
 */
package com.dorbenor.player.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorbenor.player.R;
import com.dorbenor.player.fragment.PlayListFragment.PlayListListener;
import com.dorbenor.player.model.Song;
import com.dorbenor.player.services.BackgroundSoundService;
import com.dorbenor.player.util.MediaUtils;
import com.dorbenor.player.view.DemoEqualizerView;

import java.util.ArrayList;

public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.PlaylistViewHolder> {

    private final ArrayList<Song> songs;
    private PlayListListener playlistListener;
    /**
     * Holds the popup last opened; it is set back to null when that popup is dismissed.
     */
    private PopupMenu popupMenu;

    /**
     * Only affects the selected row: it is passed to setPlaying on the play icon at the next bind.
     */
    private boolean selectionMode;

    public PlaylistAdapter(PlayListListener playListListener) {
        this.playlistListener = playListListener;
        songs = new ArrayList<>();
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }

    public int indexOf(Song song){
        return this.songs.indexOf(song);
    }

    @Override
    public PlaylistViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    /**
     * Example: with five songs, removing index 1 leaves four rows and rebinds positions 1 to 3,
     * which now show numbers 2 to 4. The listener gets the old index after the list is already
     * shorter.
     */
    public void removeSongAt(Context context,int index, boolean deleteFile) {
        Song song=getSongs().remove(index);
        notifyItemRemoved(index);
        // The rows below move up a place, so their numbers are bound again.
        notifyItemRangeChanged(index, songs.size() - index);
        if (playlistListener != null) {
            playlistListener.onSongRemoved(index);
        }

        // when deleting, the file itself is removed from storage as well
        if(song!=null) {
            // With deleteFile the file is deleted from storage and the toast reports
            // deleted, failed, or missing; otherwise it only reports removal from the queue.
            Toast.makeText(context, deleteFile ?
                    (song.getFile()!=null && song.getFile().exists()? (song.getFile().delete()?R.string.fileDeleted: R.string.unableToDeleteFile): R.string.fileNotFound)
                    :R.string.removeFromQueue, Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onBindViewHolder(PlaylistViewHolder holder, int position) {
        bindSong(holder, position);
    }

    public void bindSong(final PlaylistViewHolder holder, final int position) {

        final Song song = songs.get(position);
        holder.nameText.setText(song.getDisplayName());
        // Position 2 is shown as "3. " followed by the song label.
        holder.subDetailsText.setText(String.format("%s. %s", String.valueOf(position + 1), song.getLabel()));
        // Shows the remaining time, duration minus the watch time; the text is
        // white when that value is positive, grey otherwise.
        holder.durationText.setText(String.format("%s", MediaUtils.formatDuration(song.getDuration()-song.getWatchTime())));
        int color = holder.durationText.getContext().getResources().getColor(song.getWatchTime() > 0 ? R.color.white : R.color.materialGray);
        holder.durationText.setTextColor(color);

        // The selection state is read from the song at bind time, and the holder keeps a copy of
        // it.
        boolean isSelected = song.isSelected();
        holder.nameText.setTextColor(isSelected ? Color.GREEN : Color.WHITE);
        holder.playIcon.setVisibility(isSelected ? View.VISIBLE : View.INVISIBLE);
        holder.playIcon.setPlaying(isSelected && selectionMode);
        holder.setSelected(isSelected);

        MediaUtils.setThumbnail(holder.artImage, song);
        holder.nameText.setSelected(isSelected);

        holder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {

                // getAdapterPosition is read at click time, so a row that moved since its bind
                // still reports its current place. When a listener is set, the service is not
                // started.
                if (playlistListener != null) {
                    playlistListener.onSongClicked(holder.getAdapterPosition());
                    return;
                }

                Intent intent = new Intent(v.getContext(), BackgroundSoundService.class);
                intent.setAction("ACTION_PLAY");
                intent.putExtra("ARG_INDEX", holder.getAdapterPosition());
                v.getContext().startService(intent);
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View v) {
                // Each long press builds a new popup and replaces the stored one.
                popupMenu = new PopupMenu(v.getContext(), v, Gravity.END);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        // Items are matched by their title text, so the strings added below must
                        // equal these cases.
                        String s = item.getTitle().toString();
                        switch (s) {
                            case "Remove":
                                removeSongAt(v.getContext(), holder.getAdapterPosition(), false);
                                break;
                            case "Delete":
                                removeSongAt(v.getContext(), holder.getAdapterPosition(), true);
                                break;
                            case "Share":
                                MediaUtils.shareTrack(holder.itemView.getContext(), song);
                                break;
                            default:
                                return false;
                        }

                        return true;
                    }
                });
                popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                    @Override
                    public void onDismiss(PopupMenu menu) {
                        // Cleared so that dismissPopup does not act on a menu that is already
                        // closed.
                        popupMenu = null;
                    }
                });
                popupMenu.getMenu().add("Share");
                // Uses the selection captured at bind time, so the selected row offers only Share.
                if (!isSelected) {
                    popupMenu.getMenu().add("Remove");
                    popupMenu.getMenu().add("Delete");
                }

                popupMenu.show();
                return true;
            }
        });
    }

    /**
     * An empty list leaves the current songs in place, because clearing happens only when new
     * songs arrive; the view is still notified.
     */
    public void setSongs(ArrayList<Song> songs) {
        if (!songs.isEmpty())
            this.songs.clear();
        this.songs.addAll(songs);
        notifyDataSetChanged();
    }

    /**
     * No notify here, so the change shows only when rows are bound again.
     */
    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
    }

    public PlaylistViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.play_list_item_view, parent, false);
        return new PlaylistViewHolder(view);
    }

    /**
     * Any exception from dismissing is printed and swallowed.
     */
    public void dismissPopup() {
        try {
            if (popupMenu != null) {
                popupMenu.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateSong(int position) {
        notifyItemChanged(position);
    }

    /**
     * Only notifies the view; the song list is not reordered here, so it must already be in the
     * new order. Example: from 4 to 1 rebinds four rows, positions 1 to 4.
     */
    public void moveSong(int from, int to) {
        notifyItemMoved(from, to);
        // Every row between the two places has a new number. With a payload the rows are bound
        // again in place, the dragged one too.
        notifyItemRangeChanged(Math.min(from, to), Math.abs(to - from) + 1, "position");
    }

    public Song getSong(int index) {
        return songs.get(index);
    }

    /**
     * Returns the adapter's own list, so changes made through it need a matching notify call.
     */
    public ArrayList<Song> getSongs() {
        return songs;
    }

    /**
     * Holds the row views; the selected flag mirrors the song's state at its last bind.
     */
    public class PlaylistViewHolder extends RecyclerView.ViewHolder{

        private final ImageView artImage;
        private final TextView nameText;
        private final TextView subDetailsText;
        private final TextView durationText;
        private final DemoEqualizerView playIcon;
        private boolean selected;

        PlaylistViewHolder(final View itemView) {
            super(itemView);
            artImage = itemView.findViewById(R.id.artImageView);
            nameText = itemView.findViewById(R.id.trackName);
            subDetailsText = itemView.findViewById(R.id.trackSubDetails);
            durationText = itemView.findViewById(R.id.trackDuration);
            playIcon = itemView.findViewById(R.id.playIcon);
        }

          private void setSelected( boolean selected) {
            this.selected = selected;
        }

         public boolean isSelected() {
            return this.selected;
        }
    }
}
