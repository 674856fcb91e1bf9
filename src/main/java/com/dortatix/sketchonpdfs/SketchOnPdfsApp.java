package com.dortatix.sketchonpdfs;

import android.app.Application;

import com.dortatix.sketchonpdfs.core.PDFUtil;

import java.io.File;

/**
 * Holds the shared PDF renderer and sets up the sketch and import folders.
 */
public class SketchOnPdfsApp extends Application {
    public static PDFUtil util;

    @Override
    public void onCreate() {
        super.onCreate();
        // Created in Application.onCreate, so it exists before any activity runs.
        util = PDFUtil.create();
        Utils.rootDir = makeDir("sketches");
        Utils.importDir = makeDir("imported");
    }

    // Absolute path without a trailing separator, as Utils.isImported compares it with File.getParent().
    private String makeDir(String name) {
        File dir = new File(getFilesDir(), name);
        // Also creates missing parents; an existing folder is left as it is.
        dir.mkdirs();
        return dir.getAbsolutePath();
    }
}
