/*
 * Maps each sort option to a display label and an ORDER BY fragment made of a column and a
 * direction. The direction is a mutable field on the enum constant, so every user of that constant
 * shares it.
 */
package com.dorbenor.player.util;

public enum SortCriteria {

    ALL("title COLLATE LOCALIZED ", "All"),
    ARTIST("artist COLLATE LOCALIZED ", "Artist"),
    TITLE("title COLLATE LOCALIZED ", "Title"),
    ALBUM("album COLLATE LOCALIZED ", "Album"),
    ADDED_DATE("date_added COLLATE LOCALIZED ", "Added"),
    DURATION("duration COLLATE LOCALIZED ", "Duration");

    private String sortColumn;
    private String label;
    private boolean ascending = true;

    SortCriteria(String sortColumn, String label) {
        this.sortColumn = sortColumn;
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public void setAscending(boolean ascending) {
        this.ascending = ascending;
    }

    public boolean isAscending() {
        return ascending;
    }

    public String getOrderClause() {
        // The column text ends in a space, so ARTIST in ascending order gives "artist COLLATE
        // LOCALIZED ASC".
        return sortColumn + (ascending ? "ASC" : "DESC");
    }
}
