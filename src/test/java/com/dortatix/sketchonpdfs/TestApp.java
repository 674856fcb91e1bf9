package com.dortatix.sketchonpdfs;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.FileProvider;
import androidx.lifecycle.ViewModelProvider;

import com.dortatix.sketchonpdfs.db.AppDatabase;

import org.robolectric.util.ReflectionHelpers;

import java.util.Collection;
import java.util.HashMap;

import butterknife.internal.DebouncingOnClickListener;

/**
 * The app as the tests start it (robolectric.properties). Robolectric keeps static fields from one test
 * to the next: the database, the view-model factory (holding the earlier app), the file-provider roots,
 * the night mode and the activities of an earlier test are forgotten first, and ButterKnife's click debouncing
 * (re-enabled by a message that the looper reset drops) is on again.
 */
public class TestApp extends SketchOnPdfsApp {
    @Override
    public void onCreate() {
        // Each static field is reset before super.onCreate, so the app builds these anew for this
        // test.
        ReflectionHelpers.setStaticField(AppDatabase.class, "instance", null);
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory.class, "_instance", null);
        // An empty map replaces the file-provider roots cached by the earlier test's app.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        ReflectionHelpers.setStaticField(DebouncingOnClickListener.class, "enabled", true);
        ReflectionHelpers.setStaticField(AppCompatDelegate.class, "sDefaultNightMode", AppCompatDelegate.MODE_NIGHT_UNSPECIFIED);
        // The collection is cleared in place rather than replaced.
        ReflectionHelpers.<Collection<?>>getStaticField(AppCompatDelegate.class, "sActivityDelegates").clear();
        super.onCreate();
    }
}
