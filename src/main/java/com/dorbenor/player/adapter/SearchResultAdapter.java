/*
 * Lists songs for one sort category, either as single songs or, when grouped, as group rows whose
 * children are played or queued together. A tap starts BackgroundSoundService with a whole queue
 * and an index. A long press offers adding to the play queue through MainActivity and sharing. A
 * text filter builds a narrower list from allSongs on a worker thread and swaps it in as
 * visibleSongs on the main thread.
 */
package com.dorbenor.player.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorbenor.player.R;
import com.dorbenor.player.activity.MainActivity;
import com.dorbenor.player.model.Song;
import com.dorbenor.player.services.BackgroundSoundService;
import com.dorbenor.player.util.MediaUtils;
import com.dorbenor.player.util.SortCriteria;

import java.util.ArrayList;

public class SearchResultAdapter extends RecyclerView.Adapter<SearchResultAdapter.SongViewHolder> implements Filterable {
    private final Activity activity;
    private final SortCriteria category;

    private ArrayList<Song> allSongs = new ArrayList<>();
    /**
     * Starts as the same list object as allSongs, so addSongs and clearSongs also fill or empty
     * allSongs until a filter publishes a separate list. After such a filter, those calls change
     * only the filtered list.
     */
    private ArrayList<Song> visibleSongs = allSongs;
    private final boolean grouped;

    /**
     * Sends the full queue and start index as extras on an ACTION_PLAY intent.
     */
    private PlayCallback playCallback=new PlayCallback() {
        @Override
        public void play(Context context, int index,  ArrayList<Song> songs) {
            Intent intent =new Intent(context, BackgroundSoundService.class);
            intent.setAction("ACTION_PLAY");
            intent.putExtra("ARG_QUEUE", songs);
            intent.putExtra("ARG_INDEX", index);
            context.startService(intent);
        }
    };

    public SearchResultAdapter( Activity activity, SortCriteria category, boolean grouped) {
        this.category = category;
        this.grouped = grouped;
        this.activity=activity;
    }

    /**
     * A result of -2 shows someError and any other negative result shows addedToPlayList. A
     * non-negative i shows alreadyExist with i+1, so an i of 4 is reported as 5.
     */
    private void addToPlaylist(MainActivity activity, ArrayList<Song> songs) {
        int i= activity.addToQueue(songs);
        String message="";
        if(i<0){
            message=activity.getString(i==-2?R.string.someError:R.string.addedToPlayList);
        }else {
            message= activity.getString(R.string.alreadyExist)+" "+(i+1);
        }

        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }


    @Override
    public int getItemCount() {
        return visibleSongs.size();
    }

    @Override
    public SongViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(SongViewHolder holder, int position) {
        bindSong(holder, position);
    }

    public void bindSong(final SongViewHolder holder, final int position) {

        final Song song = visibleSongs.get(position);
        holder.nameText.setText(song.getTitle());
        String trackSubDetails = MediaUtils.getSortLabel(song, category);
        holder.subDetailsText.setText(trackSubDetails);

        // A grouped row shows the sort label as its name, clears the sub-details and shows the
        // child count. An ungrouped row shows its place, for example "3." at position 2.
        if (grouped) {
            holder.nameText.setText(trackSubDetails);
            holder.subDetailsText.setText("");
            holder.serialText.setText(String.format("%s", String.valueOf(song.getChildCount())));
        } else {
            holder.serialText.setText(String.format("%s.", String.valueOf(position + 1)));
        }
        holder.durationText.setText(MediaUtils.formatDuration(song.getDuration()));
        MediaUtils.setThumbnail(holder.artImage, song);
        holder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                if (playCallback != null) {
                    // A group plays its own children from the first one; a single song plays the
                    // whole visible list from the tapped row.
                    playCallback.play(v.getContext(),grouped?0:holder.getAdapterPosition(),grouped? song.getChildren():getSongs());
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View v) {
                // Titles are matched as text in the listener below, so they must equal the strings
                // added to the menu.
                PopupMenu popupMenu = new PopupMenu(v.getContext(), v, Gravity.END);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        String s = item.getTitle().toString();
                        switch (s) {
                            case "Add to play list":
                                // Nothing is queued when the host activity is not a MainActivity.
                                // A song without children is wrapped in a one-item list; otherwise
                                // all its children are queued.
                                if (activity instanceof MainActivity) {
                                    if(song.getChildCount()==0){
                                        ArrayList<Song> songs=new ArrayList<>();
                                        songs.add(song);
                                        addToPlaylist((MainActivity) activity, songs);
                                    }else {
                                        addToPlaylist((MainActivity) activity, song.getChildren());
                                    }
                                } break;
                            case "Share":
                                MediaUtils.shareTrack(holder.itemView.getContext(), song);
                                break;
                            default:
                                return false;
                        }

                        return true;
                    }
                });
                popupMenu.getMenu().add("Add to play list");
                popupMenu.getMenu().add("Share");
                popupMenu.show();
                return true;
            }
        });
    }

    /**
     * Adds to the visible list, which is allSongs itself until a filter has published another
     * list.
     */
    public void addSongs(ArrayList<Song> songs) {
        visibleSongs.addAll(songs);
        notifyDataSetChanged();
    }

    public SongViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_view, parent, false);
        return new SongViewHolder(view);
    }

    public void clearSongs() {
        visibleSongs.clear();
        notifyDataSetChanged();
    }

    /**
     * Returns the live visible list, which is also the queue handed to playback on a tap.
     */
    public ArrayList<Song> getSongs() {
        return visibleSongs;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {

            @Override
            protected FilterResults performFiltering(final CharSequence constraint) {
                // Query and texts are both lowercased, so matching ignores case.
                String searchString = constraint.toString().toLowerCase();
                // The shown list is only replaced in publishResults, on the main thread.
                final FilterResults filterResults = new FilterResults();

                // An empty query restores the full list.
                if (searchString.isEmpty()) {
                    filterResults.values = allSongs;
                } else {
                    ArrayList<Song> tempFilteredList = new ArrayList<>();

                    for (Song song : allSongs) {

                        // An exception from any one song, such as a missing text, is printed and
                        // only that song is left out.
                        try {
                            // keep the song when any of its texts contains the query
                            if (song.getTitle().toLowerCase().contains(searchString) ||

                                    song.getTrackTitle().toLowerCase().contains(searchString) ||
                                    song.getArtist().toLowerCase().contains(searchString) ||
                                    song.getRawTitle().toLowerCase().contains(searchString) ||
                                    song.getLabel().toLowerCase().contains(searchString) ||
                                    // The artist is kept in album; a video may have none.
                                    (song.getAlbum() != null && song.getAlbum().toLowerCase().contains(searchString))) {

                                tempFilteredList.add(song);
                            }
                        } catch (final Exception e) {
                            e.printStackTrace();
                        }
                    }

                    filterResults.values = tempFilteredList;
                }

                return filterResults;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(final CharSequence constraint, final FilterResults results) {
                // A null result falls back to the full list.
                visibleSongs = (ArrayList<Song>) results.values;

                if (visibleSongs == null) visibleSongs = allSongs;

                notifyDataSetChanged();

            }
        };
    }

    /**
     * Starts playback of the given queue from the given index.
     */
    public interface PlayCallback {
        void play(Context context,int index, ArrayList<Song> songs);
    }


    /**
     * Holds the row views inflated from item_view.
     */
    class SongViewHolder extends RecyclerView.ViewHolder{

        private final ImageView artImage;
        private final TextView serialText;
        private final TextView nameText;
        private final TextView subDetailsText;
        private final TextView durationText;

        SongViewHolder(final View view) {
            super(view);
            artImage = view.findViewById(R.id.artImageView);
            serialText = view.findViewById(R.id.txtSno);
            nameText = view.findViewById(R.id.txtName);
            subDetailsText = view.findViewById(R.id.trackSubDetails);
            durationText = view.findViewById(R.id.trackDuration);
        }
    }
}
