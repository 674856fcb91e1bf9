/*
 * Room queries on the Doc table, keyed by row id or by file name, plus LiveData lists with the
 * most recently opened first, which Room re-emits when the table changes.
 */
package com.dortatix.sketchonpdfs.db;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.Date;
import java.util.List;

@Dao
public interface DocDAO {
    /**
     * Returns null when no row matches; LIMIT 1 without ORDER BY leaves it to SQLite which row
     * comes back if several share the filename.
     */
    @Query("SELECT * FROM Doc WHERE filename = :filename LIMIT 1")
    Doc load(String filename);

    @Query("SELECT * FROM Doc WHERE id = :id")
    Doc load(long id);

    /**
     * Returns the row id generated for the new Doc.
     */
    @Insert
    long save(Doc doc);

    @Query("UPDATE Doc SET lastOpened = :date WHERE id = :id")
    void updateLastOpened(long id, Date date);

    @Query("DELETE FROM Doc WHERE id = :id")
    void delete(long id);

    @Query("UPDATE Doc SET pageIndex = :pageIndex, x = :x, y = :y, zoom = :zoom WHERE id = :id")
    void updatePosition(long id, int pageIndex, float x, float y, float zoom);

    // Never opened docs (lastOpened NULL) come last.
    @Query("SELECT * FROM Doc ORDER BY lastOpened DESC")
    LiveData<List<Doc>> loadAllSorted();

    /**
     * The argument sits between wildcards, so an empty string matches every document.
     */
    @Query("SELECT * FROM Doc WHERE filename LIKE '%' || :s || '%' ORDER BY lastOpened DESC")
    LiveData<List<Doc>> loadBySubstring(String s);

    @Query("SELECT * FROM Doc")
    List<Doc> loadList();

    @Query("SELECT * FROM Doc WHERE filename = :filename")
    List<Doc> loadList(String filename);
}
