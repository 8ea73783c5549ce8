/*
 * Shows the play queue in a RecyclerView whose rows can be dragged to reorder and swiped to
 * remove, through an ItemTouchCallback that reports back here. The host activity, taken as the
 * listener in onCreate, receives the fragment through attachPlayList once the views exist and then
 * feeds it songs and selection changes. Moves are applied to the adapter's list and then reported
 * to the host. currentSong tracks the highlighted row so that it can be moved or refreshed.
 */
package com.dorbenor.player.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorbenor.player.R;
import com.dorbenor.player.adapter.PlaylistAdapter;
import com.dorbenor.player.autovolume.ItemTouchCallback;
import com.dorbenor.player.model.Song;

import java.util.ArrayList;
import java.util.Collections;

/**
 * This fragment shows the queued songs as a list that can be reordered and swiped
 */
public class PlayListFragment extends Fragment implements ItemTouchCallback.ItemMoveListener {

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private PlaylistAdapter adapter;
    private PlayListListener listener;
    private Song currentSong;
    private int currentPosition;

    /**
     * Required empty public constructor
     */
    public PlayListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_play_list, container, false);

        // Prepare recycler view
        recyclerView = view.findViewById(R.id.recyclerView);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        // Initialize playlist adapter
        adapter = new PlaylistAdapter(listener);
        recyclerView.setAdapter(adapter);
        // This fragment is the ItemMoveListener, so drags and swipes arrive at onItemMove and
        // onItemDismiss.
        ItemTouchCallback swipeCallback = new ItemTouchCallback(this);
        ItemTouchHelper touchHelper = new ItemTouchHelper(swipeCallback);
        touchHelper.attachToRecyclerView(recyclerView);

        // Register with the listener
        if (listener != null) {
            listener.attachPlayList(this);
        }
        return view;
    }

    /**
     * The song argument is not used, and the row is looked up by index instead. Returns the newly
     * selected song, or null, with the selection unchanged, when the adapter returns no song for
     * that index.
     */
    public Song selectSong(Song song, int index) {

        // Look up the song at the given position
        Song newSong = adapter.getSong(index);
        if (newSong != null) {
            // The old row is unmarked only when it holds a different song; reselecting the same
            // song just marks it again and refreshes its row.
            boolean unselect = currentSong != null && !currentSong.equals(newSong);
            if (unselect) {
                // Unselect current
                currentSong.setSelected(false);
                int position = adapter.indexOf(currentSong);
                // A negative index means the old song was not found, so there is no row to
                // refresh.
                if (position > -1) adapter.updateSong(position);
            }

            // Update the new song
            currentSong = newSong;
            currentPosition = index;
            currentSong.setSelected(true);
            adapter.updateSong(index);

            layoutManager.scrollToPosition(index);

            return currentSong;
        }

        return null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActivity() instanceof PlayListListener) {
            listener = (PlayListListener) getActivity();
        }
    }

    public void setSongs(ArrayList<Song> songs) {
        if (adapter != null) {
            adapter.setSongs(songs);
        }
    }

    public void setSelectionMode(boolean enable) {
        if (adapter != null) {
            adapter.setSelectionMode(enable);
            // Refreshes the current row, wherever moves and removals have put it, so its look
            // matches the new selection mode.
            if (currentSong != null) adapter.updateSong(adapter.indexOf(currentSong));
        }
    }

    @Override
    public void onItemMove(int from, int to) {
        // Adjacent swaps walk the dragged song to its target and shift the songs in between by
        // one. For example, moving from 1 to 3 swaps (1,2) and then (2,3), so A,B,C,D becomes
        // A,C,D,B.
        if (from < to) {
            for (int i = from; i < to; i++) {
                Collections.swap(adapter.getSongs(), i, i + 1);
            }
        } else {
            for (int i = from; i > to; i--) {
                Collections.swap(adapter.getSongs(), i, i - 1);
            }
        }

        // Notify adapter of move
        adapter.moveSong(from, to);

        adapter.dismissPopup();

        // Notify listeners
        if (listener != null) {
            listener.onSongMoved(from, to);
        }
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    @Override
    public void onItemDismiss(int position) {
        // Removal is handed to the adapter with false as its last argument; onSongRemoved is not
        // called from here.
        adapter.removeSongAt(getContext(), position, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (listener != null) {
            listener.attachPlayList(null);
        }
        listener = null;
    }

    public interface PlayListListener {
        boolean onSongMoved(int from, int to);

        void onSongClicked(int position);

        void attachPlayList(PlayListFragment fragment);

        void attachGraph(GraphFragment fragment);

        void attachImage(ImageFragment fragment);

        boolean onSongRemoved(int position);
    }
}
