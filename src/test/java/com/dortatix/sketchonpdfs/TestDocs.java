package com.dortatix.sketchonpdfs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.lowagie.text.Document;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Test helpers: PDFs handed in as another app would, and waiting for the app's background work. */
public class TestDocs {

    /** Writes a PDF of the given number of A4 pages. */
    public static File pdf(File file, int pages) throws Exception {
        // The stream below fails if the folder does not exist.
        file.getParentFile().mkdirs();
        Document document = new Document(PageSize.A4);
        // The writer is attached before open, so the pages go into this file.
        PdfWriter.getInstance(document, new FileOutputStream(file));
        document.open();
        for (int i = 1; i <= pages; i++) {
            // The document starts with a page, so a new page is added only from the second on.
            // With pages = 3 this gives 3 pages.
            if (i > 1) document.newPage();
            document.add(new Paragraph("Page " + i));
        }
        // Closing writes out the PDF and closes the stream.
        document.close();
        return file;
    }

    /** A content URI for a copy of the file, as a sending app hands it out. */
    public static Uri contentUri(Context context, File pdf) throws Exception {
        File shared = new File(context.getCacheDir(), "sent/" + pdf.getName());
        shared.getParentFile().mkdirs();
        // Replacing lets a test that opens a second document overwrite the earlier copy.
        Files.copy(pdf.toPath(), shared.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // The authority must match a FileProvider declared for the app, and a root of that
        // provider must cover the file. Otherwise getUriForFile throws IllegalArgumentException.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".stdfileprovider", shared);
    }

    public static Intent viewIntent(Uri uri) {
        return new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/pdf");
    }

    /** Runs the main looper (its clock too) and waits for background work until the condition holds (10 s at most). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each round moves the looper clock 50 ms and sleeps 50 ms so background threads can run.
        // 200 rounds make at most 10 s.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        // One more idle runs work posted by the last background step before the final check.
        ShadowLooper.idleMainLooper();
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }

    /** True once the page label shows a page of an open document ("2 / 3", not "0 / 0" while it opens). */
    public static boolean pageShown(TextView label) {
        // The first digit must be 1 to 9, so "0 / 0" fails while "12 / 40" matches.
        return label.getText().toString().matches("[1-9]\\d* / \\d+");
    }

    /** A touch event with one pointer per x, y pair (pointer ids 0, 1, ...), all of the given tool type. */
    public static MotionEvent motion(long downTime, long eventTime, int action, int tool, int buttons, float... xy) {
        // An odd number of values drops the last one.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = tool;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
        }
        // The arguments after the coords are meta state 0, the buttons, x and y precision 1, then
        // device, edge flags, source and flags all 0.
        return MotionEvent.obtain(downTime, eventTime, action, n, props, coords, 0, buttons, 1, 1, 0, 0, 0, 0);
    }

    /** Presses a button of the dialog shown last. */
    public static void press(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(which).performClick();
        // This runs the work the click posts, such as the dialog's dismissal.
        ShadowLooper.idleMainLooper();
    }

    public static final int OK = DialogInterface.BUTTON_POSITIVE;
}
