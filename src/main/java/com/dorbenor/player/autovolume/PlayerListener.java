package com.dorbenor.player.autovolume;

import com.dorbenor.player.model.Song;

import java.util.ArrayList;

/**
 * Callbacks for player events: playback state, queue, song and time changes.
 */
public interface PlayerListener {

    void onPlay();

    void onQueueChanged(ArrayList<Song> songs, int position);

    void onTitleChanged(String title);

    void onSongChanged(Song song, int songRating);

    void onPlayStateChanged(boolean isPlaying);

    void onSeek(int allPlayedDuration);

    void onTimeUpdate(long current, long duration);

    void onPause();

    void onStop();

    void onComplete();
}
