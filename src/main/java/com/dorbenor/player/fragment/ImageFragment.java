/*
 * Shows album art for the current song. onCreateView inflates the image view, calls setThumbnail
 * with a null song before any song is known, and registers with the host through attachImage so
 * the host can call showArt. onDetach unregisters the fragment and drops the image view reference.
 */
package com.dorbenor.player.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dorbenor.player.R;
import com.dorbenor.player.model.Song;
import com.dorbenor.player.util.MediaUtils;

public class ImageFragment extends Fragment {
    private String argument1;
    private String argument2;

    private PlayListFragment.PlayListListener listener;
    private ImageView artImageView;

    public ImageFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_player_image, container, false);

        //Initialize art image view and thumbnail
        artImageView = view.findViewById(R.id.artImageView);
        MediaUtils.setThumbnail(artImageView, null);

        // Register with the listener
        if (listener != null) {
            listener.attachImage(this);
        }

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is set only when the host activity implements PlayListListener.
        if (context instanceof PlayListFragment.PlayListListener) {
            listener = (PlayListFragment.PlayListListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            argument1 = getArguments().getString("param1");
            argument2 = getArguments().getString("param2");
        }
    }

    public void showArt(Song song) {
        // The host may call this before the view exists or after onDetach has cleared
        // artImageView; both cases, and a null song, leave the image unchanged.
        if (song != null && artImageView != null) {
            MediaUtils.setThumbnail(artImageView, song);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (listener != null) {
            listener.attachImage(null);
        }
        listener = null;
        artImageView = null;
    }
}
