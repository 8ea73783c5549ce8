package com.dorbenor.player.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorbenor.player.R;
import com.dorbenor.player.adapter.SearchResultAdapter;
import com.dorbenor.player.autovolume.TaskCallback;
import com.dorbenor.player.autovolume.TaskHelper;
import com.dorbenor.player.model.Song;
import com.dorbenor.player.util.MediaUtils;
import com.dorbenor.player.util.SortCriteria;

import java.util.ArrayList;

/**
 * This fragment shows all songs in the device as a list, sorted and optionally grouped
 */
public class LibraryFragment extends Fragment {
    /**
     * Index into SortCriteria.values(), read from the "SHORT_BY" argument; an out-of-range value
     * throws when the view is created.
     */
    private int criteriaIndex;
    private boolean groupingEnabled;

    private SearchResultAdapter adapter;
    private RecyclerView recyclerView;

    private View progressBar;
    // The newest load; an earlier one that ends after it adds nothing.
    private TaskCallback latestLoad;

    public LibraryFragment() {
        // Required empty public constructor
    }

    /**
     * Arguments go into a Bundle so they are read back in onCreate() under the same keys, "SHORT_BY" and
     * "IS_GROUPING_ENABLE".
     */
    public static LibraryFragment newInstance(int criteriaIndex, boolean enableGrouping) {
        LibraryFragment fragment = new LibraryFragment();
        Bundle args = new Bundle();
        args.putInt("SHORT_BY", criteriaIndex);
        args.putBoolean("IS_GROUPING_ENABLE", enableGrouping);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Clears the adapter before loading, so the list stays empty until the background load reports
     * success.
     */
    private void loadSongs(SortCriteria criteria) {
        if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
        adapter.clearSongs();

        // Load songs in background asynchronously
        MediaUtils.loadGroupedTracksAsync(getActivity(), criteria, groupingEnabled, latestLoad = new TaskCallback() {
            @Override
            public Object getResult() {
                return TaskHelper.getResult(this);
            }

            @Override
            public void setResult(Object o) {
                TaskHelper.setResult(this, o);
            }

            @Override
            public void onComplete(boolean success) {
                if (this != latestLoad) {
                    return;
                }
                // On failure the list stays cleared; the progress bar is still hidden below.
                if (success) {
                    // The result comes from the holder shared by every TaskCallback; the load set
                    // it on this thread just before.
                    ArrayList<Song> result = (ArrayList<Song>) getResult();

                    // Update the adapter and update
                    if (adapter != null && !isDetached()) {
                        adapter.addSongs(result);
                    }
                }

                // Hide progress bar
                if (progressBar != null) progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onProgressUpdate() {
                TaskHelper.reportProgress(this);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_library, container, false);

        // Prepare RecyclerView
        recyclerView = view.findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        // Initialize adapter
        SortCriteria criteria = SortCriteria.values()[criteriaIndex];
        adapter = new SearchResultAdapter(getActivity(), criteria, groupingEnabled);
        recyclerView.setAdapter(adapter);

        // Load from background thread
        progressBar = view.findViewById(R.id.progressBar);
        loadSongs(criteria);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            criteriaIndex = getArguments().getInt("SHORT_BY");
            groupingEnabled = getArguments().getBoolean("IS_GROUPING_ENABLE");
        }
    }

    public void filter(String value) {
        if (adapter != null) {
            adapter.getFilter().filter(value);
        }
    }

    public void toggleSortOrder() {
        // Reverse the sort direction and reload
        SortCriteria sortCriteria = SortCriteria.values()[criteriaIndex];
        sortCriteria.setAscending(!sortCriteria.isAscending());
        loadSongs(sortCriteria);
    }
}
