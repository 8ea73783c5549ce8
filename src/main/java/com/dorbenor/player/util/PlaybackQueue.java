package com.dorbenor.player.util;

import java.util.ArrayList;

import com.dorbenor.player.autovolume.TaskCallback;
import com.dorbenor.player.model.Song;

/**
 * Contract for a playback queue, which owns the track list, the current index and position, and
 * the registered callbacks.
 */
public interface PlaybackQueue {

    public ArrayList<Song> getTracks();
    public int getCurrentIndex();
    public Song getCurrentTrack();
    public long getPosition();

    public boolean playAt(int index);
    public boolean hasNext();
    public boolean isPlaying();
    public boolean isPaused();

    /**
     * Position is in milliseconds.
     */
    public boolean seekTo(long msec);

    public int addTracks (ArrayList<Song> tracks);

    public boolean moveTrack (int source, int dest);

    public boolean containsCallback (TaskCallback callback);
    public boolean addCallback (TaskCallback callback);
    public boolean removeCallback (TaskCallback callback);
    public boolean addCallbackAt (int location, TaskCallback callback);
    public boolean hasCallback (TaskCallback callback);

    void setCallback(TaskCallback listener);
}
