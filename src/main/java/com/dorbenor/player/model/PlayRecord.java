/*
 * Play record keyed by a name that equals compares against a Song's path, so records and songs
 * match in either direction. recordPlay stamps the last play in epoch seconds and counts plays.
 */
package com.dorbenor.player.model;

public class PlayRecord {

    private String name;
    private int playCount;
    private long lastPlayed;
    private long timestamp;

    public PlayRecord(String name, long timestamp) {

        this.name = name;
        this.timestamp = timestamp;
    }

    public String getName() {
        return this.name;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public void recordPlay() {
        this.lastPlayed = System.currentTimeMillis() / 1000;
        this.playCount += 1;
    }

    /**
     * A null name falls back to identity.
     */
    @Override
    public boolean equals(Object object) {

        if (object instanceof Song) {

            Song song = (Song) object;
            if (this.name != null) {
                return this.name.equals(song.getPath());
            }
        } else if (object instanceof PlayRecord) {

            PlayRecord record = (PlayRecord) object;

            if (this.name != null) {
                return this.name.equals(record.getName());
            }
        }

        return super.equals(object);
    }
}
