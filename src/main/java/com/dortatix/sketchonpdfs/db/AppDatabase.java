/*
 * Room database with one Doc table, reached through a lazily built process-wide instance whose
 * DocDAO runs all queries; Date columns pass through Converters.
 */
package com.dortatix.sketchonpdfs.db;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverter;
import androidx.room.TypeConverters;

import java.util.Date;

@Database(entities = {Doc.class}, version = 1, exportSchema = false)
@TypeConverters(AppDatabase.Converters.class)
public abstract class AppDatabase extends RoomDatabase {
    private static AppDatabase instance;

    public abstract DocDAO docDAO();

    // Synchronized so simultaneous first calls build a single instance; the application context
    // keeps the database from holding on to an activity.
    public static synchronized AppDatabase getAppDatabase(Context context) {
        if (instance == null) {
            instance = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, "docs.db").build();
        }
        return instance;
    }

    /**
     * Stores dates as milliseconds since the epoch.
     */
    public static class Converters {
        @TypeConverter
        public static Date toDate(Long time) {
            // Null stays null in both directions, so an unset date reads back as null.
            return time == null ? null : new Date(time);
        }

        @TypeConverter
        public static Long toTime(Date date) {
            return date == null ? null : date.getTime();
        }
    }
}
