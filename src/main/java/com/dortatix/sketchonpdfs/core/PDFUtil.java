/*
 * Defines a PDF rendering backend and picks an implementation by Android API level: below 28 one
 * subclass is used, otherwise the other. All page opening and rendering go through one
 * single-thread executor, so those tasks run one at a time in submission order. Subclasses are
 * expected to set filename and pageCount in openDoc, which getPageCount and getSketchName read.
 */
package com.dortatix.sketchonpdfs.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;

import com.dortatix.sketchonpdfs.Utils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public abstract class PDFUtil {

    /**
     * A single thread, so backend work never overlaps and queued tasks keep their order.
     */
    protected final ExecutorService executor = Executors.newSingleThreadExecutor();
    protected final Object lockObj = new Object();
    protected String filename;
    protected int pageCount;

    public static PDFUtil create() {
        Utils.logCrashlytics("PDFUtil create " + getVersion());
        return useOwnLibrary() ? new PDFUtilOwnLib() : new PDFUtilSysLib();
    }

    public static String getVersion() {
        return useOwnLibrary() ? "own" : "system";
    }

    private static boolean useOwnLibrary() {
        return Build.VERSION.SDK_INT < 28;
    }

    public abstract void openDoc(Uri importUri, Context context) throws IOException;

    public abstract Bitmap openPage(int index, PageDetailsCallback callback);

    public int getPageCount() {
        return pageCount;
    }

    public String getSketchName(int index) {
        // For filename "a.pdf", index 2 gives "a.pdf_2", and any negative index gives "a.pdf".
        return index < 0 ? filename : filename + "_" + index;
    }

    /**
     * The returned Future lets callers wait for or cancel the queued task.
     */
    public Future<?> startAsyncAction(Runnable runnable) {
        return executor.submit(runnable);
    }

    public abstract Bitmap render(Matrix matrix, int rectWidth, int rectHeight, int pageIndex);

    public abstract FirstPage renderFirstPage(File importFile, int maxSize, float maxAspect) throws IOException;

    public static class FirstPage {
        public Bitmap bitmap;
        public int pageCount;
    }

    /**
     * Reports a page's size in points and the matrix to prepend when rendering it.
     */
    interface PageDetailsCallback {
        void loaded(float widthOfPage, float heightOfPage, Matrix preMatrix);
    }


}
