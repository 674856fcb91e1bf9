package com.dortatix.sketchonpdfs.db;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.util.Date;

/**
 * A document known to the app: its file path, when it was last opened and the last view position.
 * A zoom of 0 means the position was never saved.
 */
@Entity
public class Doc {
    @PrimaryKey(autoGenerate = true)
    public long id;
    public String filename;
    /**
     * Stored through Converters as milliseconds and may be null.
     */
    public Date lastOpened;
    public int pageIndex;
    public float x;
    public float y;
    public float zoom;

    /**
     * Changes only this object; DocDAO.updatePosition is what writes the position.
     */
    public void updatePosition(int pageIndex, float x, float y, float zoom) {
        this.pageIndex = pageIndex;
        this.x = x;
        this.y = y;
        this.zoom = zoom;
    }
}
