/*
 * Media item identified by its file path, holding tag fields plus in-memory state such as
 * children, selection and playback progress. The File and the title are derived lazily from the
 * path. getLabel and getDisplayName each pick the first non-empty of several names. Equality
 * follows the path, so two Songs with the same path match, and a Song also matches a PlayRecord
 * whose name is that path.
 */
package com.dorbenor.player.model;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

public class Song implements Serializable, Cloneable {

    private String path;
    private String title;
    private String displayName;
    private boolean hidden;
    private transient File file;
    /**
     * Children and selection are transient, so they are lost on serialization. watchTime and
     * finished are also transient.
     */
    private transient ArrayList<Song> children;
    private transient boolean selected;

    private long mediaId;
    private String artist;
    private String album;
    private String trackTitle;
    private String genre;
    private long duration;
    /**
     * volatile, so a value written on one thread is seen by readers on another.
     */
    private transient volatile long watchTime;
    private transient volatile boolean finished;

    /**
     * Falls back to the file name, extension included, and caches it; returns null when neither a
     * title nor a path was set.
     */
    public String getTitle() {
        if (this.title == null && this.getFile() != null) {
            this.title = this.getFile().getName();
        }

        return this.title;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    /**
     * Cuts the name from its last dot, so "Track.mp3" becomes "Track"; null becomes an empty
     * string.
     */
    public void setTitle(String title) {

        if (title == null) {
            title = "";
        }

        if (title.contains(".")) {
            this.title = title.replace(title.substring(title.lastIndexOf(".")), "");
        } else {
            this.title = title;
        }
    }

    public void setChildren(ArrayList<Song> children) {
        this.children = children;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public long getDuration() {
        return this.duration;
    }

    public void setMediaId(long mediaId) {
        this.mediaId = mediaId;
    }

    public long getMediaId() {
        return this.mediaId;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    /**
     * file is transient, so after deserialization it is rebuilt here from the path.
     */
    public File getFile() {

        if (this.file == null && this.path != null) {
            this.file = new File(path);
        }

        return this.file;
    }

    public void setWatchTime(long watchTime) {
        this.watchTime = watchTime;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }


    /**
     * Object.clone copies fields shallowly, so the clone shares the children list.
     */
    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }

        return null;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public boolean isSelected() {
        return this.selected;
    }

    public String getRawTitle() {
        return this.title;
    }

    public void setDisplayName(String displayName) {

        if (displayName == null) {
            displayName = "";
        }

        if (displayName.contains(".")) {
            this.displayName = displayName.replace(displayName.substring(displayName.lastIndexOf(".")), "");
        } else {
            this.displayName = displayName;
        }
    }

    /**
     * Songs match by path; if the other Song's path is null, identity decides.
     */
    @Override
    public boolean equals(Object object) {

        if (object instanceof Song) {

            Song song = (Song) object;
            if (song.getPath() != null) {
                return song.getPath().equals(this.getPath());
            }
        } else if (object instanceof PlayRecord) {

            PlayRecord record = (PlayRecord) object;

            if (this.getPath() != null) {
                return this.getPath().equals(record.getName());
            }
        }

        return super.equals(object);
    }

    public String getAlbum() {
        return this.album;
    }

    public void setArtist(String artist) {

        if (artist == null) {
            artist = "";
        }

        this.artist = artist;
    }

    public String getPath() {
        return this.path;
    }

    public void setTrackTitle(String trackTitle) {

        if (trackTitle == null) {
            trackTitle = "";
        }

        this.trackTitle = trackTitle;
    }

    public String getGenre() {
        return this.genre;
    }

    /**
     * A null or empty display name falls back to getTitle, which may derive the name from the
     * file.
     */
    public String getDisplayName() {

        if (this.displayName != null && !this.displayName.isEmpty()) {
            return this.displayName;
        }

        return this.getTitle();
    }

    public String getArtist() {
        return this.artist;
    }

    public String getTrackTitle() {
        return this.trackTitle;
    }

    /**
     * Takes the first non-empty of track title, artist and album; if there is none, or the pick is
     * "<unknown>", the raw title is used. For example, an empty track title with the artist
     * "<unknown>" gives the raw title. Returns "" rather than null.
     */
    public String getLabel() {

        String label = this.getTrackTitle();

        if (label == null || label.isEmpty()) {
            label = this.getArtist();
        }

        if (label == null || label.isEmpty()) {
            label = this.getAlbum();
        }

        if (label == null || label.isEmpty() || label.equals("<unknown>")) {
            label = this.getRawTitle();
        }

        return (label != null && !label.isEmpty()) ? label : "";
    }

    public long getWatchTime() {
        return this.watchTime;
    }

    public boolean isFinished() {
        return this.finished;
    }

    public ArrayList<Song> getChildren() {
        return this.children;
    }

    /**
     * Returns 0 when no children list is set, which includes after deserialization.
     */
    public int getChildCount() {

        if (this.children != null) {
            return this.children.size();
        }

        return 0;
    }

    public boolean isHidden() {
        return this.hidden;
    }
}
