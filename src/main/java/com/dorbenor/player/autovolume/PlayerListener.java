/*
 * Callbacks that tell a listener about playback state, queue and position, title, current song,
 * auto mode, elapsed and remaining time, and a refused change.
 */
package com.dorbenor.player.autovolume;

import com.dorbenor.player.model.Song;

import java.util.ArrayList;

public interface PlayerListener {

    void onPaused();

    void onQueueChanged(ArrayList<Song> songs, int position);

    void onTitleChanged(String title);

    void onSongChanged(Song song, int index);

    void onAutoModeChanged(boolean active);

    void onTrackStarted(int index);

    void onTimeUpdate(long current, long remaining);

    void onStopped();

    void onPlaying();

    void onChangeRefused();
}
