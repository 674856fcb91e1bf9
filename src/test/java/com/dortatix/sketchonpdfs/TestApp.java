package com.dortatix.sketchonpdfs;

import androidx.core.content.FileProvider;

import com.dortatix.sketchonpdfs.db.AppDatabase;

import butterknife.internal.DebouncingOnClickListener;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * The app as the tests start it (robolectric.properties): Robolectric keeps static fields from one test
 * to the next, so the database and the file-provider roots of an earlier test are forgotten first, and
 * ButterKnife's click debouncing (re-enabled by a message that the looper reset drops) is on again.
 */
public class TestApp extends SketchOnPdfsApp {
    @Override
    public void onCreate() {
        try {
            Field db = AppDatabase.class.getDeclaredField("instance");
            db.setAccessible(true);
            db.set(null, null);
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
            Field enabled = DebouncingOnClickListener.class.getDeclaredField("enabled");
            enabled.setAccessible(true);
            enabled.set(null, true);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        super.onCreate();
    }
}
