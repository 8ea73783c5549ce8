package com.dorbenor.player.util;

import java.util.ArrayList;

import com.dorbenor.player.autovolume.TaskCallback;
import com.dorbenor.player.model.Song;

/**
 * Contract for a playback queue, which owns the track list, the current index and position, and
 * the transport controls.
 */
public interface PlaybackQueue {

    public ArrayList<Song> getTracks();
    public int getCurrentIndex();
    public Song getCurrentTrack();
    public long getPosition();

    public boolean removeAt(int index);
    public boolean isPlaying();
    public boolean fastForward();
    public boolean rewind();

    /**
     * Position is in milliseconds.
     */
    public boolean seekTo(long msec);

    public int addTracks (ArrayList<Song> tracks);

    public boolean moveTrack (int source, int dest);

    public boolean next (TaskCallback callback);
    public boolean play (TaskCallback callback);
    public boolean pause (TaskCallback callback);
    public boolean playAt (int location, TaskCallback callback);
    public boolean previous (TaskCallback callback);

    void stop(TaskCallback callback);
}
