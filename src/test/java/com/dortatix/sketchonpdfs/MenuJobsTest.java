/*
 * Uses MainActivity's menu popup, dialogs and pickers as a user does and checks the intents
 * started, the files written and the texts shown. open builds the activity with a handed-in intent
 * and confirms its import; launch marks the first start as done so no help sheet opens; restart
 * destroys the activity and launches again. Each of them replaces controller and a, which the
 * helpers read. menu finds the popup's list and clicks an item by title. stroke draws on view1,
 * and hasPaths checks an exported PDF for drawn lines.
 */
package com.dortatix.sketchonpdfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.PreferenceManager;


import com.dortatix.sketchonpdfs.ui.MainActivity;
import com.lowagie.text.pdf.PdfReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;

/** The menu's and dialogs' jobs of MainActivity, used as a user does. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MenuJobsTest {
    /**
     * The Robolectric application, used for folders, preferences, the package manager and the
     * content resolver.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity a;

    /** MainActivity with a 3-page PDF handed in by another app, imported and shown. */
    private MainActivity open(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class, intent);
        a = controller.setup().visible().get();
        // An intent with an action brings the import dialog, which is confirmed before the first
        // page of the three-page document is awaited.
        if (intent.getAction() != null) {
            TestDocs.press(TestDocs.OK);
            waitLabel("1 / 3");
        }
        return a;
    }

    private Uri sentPdf() throws Exception {
        // A three-page PDF written under files/in/doc.pdf and handed out as a content URI.
        return TestDocs.contentUri(app, TestDocs.pdf(new File(app.getFilesDir(), "in/doc.pdf"), 3));
    }

    private void waitLabel(String text) throws Exception {
        TextView tvPage = a.findViewById(R.id.tvPage);
        // Waits until the page label equals the text exactly.
        TestDocs.waitFor(() -> tvPage.getText().toString().equals(text));
    }

    /** Clicks btnMenu2 and then the item with this title in the popup it shows. */
    private void menu(int title) {
        a.findViewById(R.id.btnMenu2).performClick();
        ShadowLooper.idleMainLooper();
        // The popup's list is found by searching the view tree of the latest popup window.
        ListView list = listIn(shadowOf(app).getLatestPopupWindow().getContentView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Titles are compared with the resolved string; every matching item is clicked, as the
            // loop does not stop at the first.
            if (((MenuItem) list.getAdapter().getItem(i)).getTitle().toString().equals(a.getString(title))) {
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * Depth-first search that returns the first ListView found, or null when the tree has none.
     */
    private static ListView listIn(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = listIn(((ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }

    /** A finger stroke across the middle of view1. */
    private void stroke() {
        View v = a.findViewById(R.id.view1);
        long t = SystemClock.uptimeMillis();
        // Starts a quarter across and a third down; each move goes 20 px right and 10 px down,
        // ending 200 px right and 100 px below the start.
        float x = v.getWidth() / 4f, y = v.getHeight() / 3f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x + i * 20, y + i * 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x + 200, y + 100, 0));
        ShadowLooper.idleMainLooper();
    }

    /** Whether a page of the PDF carries filled paths (the exported strokes). */
    private static boolean hasPaths(InputStream in) throws Exception {
        PdfReader reader = new PdfReader(in);
        boolean paths = false;
        for (int p = 1; p <= reader.getNumberOfPages(); p++)
            paths |= new String(reader.getPageContent(p), "ISO-8859-1").contains(" l\n");
        // The export must still have all three pages.
        assertEquals(3, reader.getNumberOfPages());
        return paths;
    }

    private static String latestDialogText(int id) {
        TextView v = ShadowDialog.getLatestDialog().findViewById(id);
        return v.getText().toString();
    }

    private MainActivity restart() {
        controller.pause().stop().destroy();
        return launch();
    }

    /** MainActivity started from the launcher, not on a first start (no help sheet). */
    private MainActivity launch() {
        // Written with commit before the activity is built, so MainActivity finds it when it is
        // created.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("firstStartCompleted", true).commit();
        controller = Robolectric.buildActivity(MainActivity.class);
        return a = controller.setup().visible().get();
    }

    @Test
    public void shareSendsTheAnnotatedPdfThroughTheFileProvider() throws Exception {
        open(TestDocs.viewIntent(sentPdf()));
        stroke();
        menu(R.string.menu_share);
        // The started activity is a chooser, with the send intent in its EXTRA_INTENT.
        TestDocs.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is served by the app's file provider, and reading it gives the annotated PDF.
        assertEquals("com.dortatix.sketchonpdfs.stdfileprovider", uri.getAuthority());
        assertTrue(hasPaths(app.getContentResolver().openInputStream(uri)));
    }

    @Test
    public void helpOpensTheQuickHelpSheet() throws Exception {
        launch();
        menu(R.string.menu_help);
        TextView tvPage = a.findViewById(R.id.tvPage);
        // The help sheet shows as "1 / N" for any page count N from 1 up.
        TestDocs.waitFor(() -> tvPage.getText().toString().matches("1 / [1-9][0-9]*"));
        assertTrue(((TextView) a.findViewById(R.id.tvLoadingDoc)).getText().toString().contains("Quick Help Sheet"));
    }

    @Test
    public void infoShowsTheDocumentOrSaysThereIsNone() throws Exception {
        launch();
        menu(R.string.menu_info);
        // With no document open the info job only shows a toast.
        assertEquals(a.getString(R.string.dlg_info_msg_empty), ShadowToast.getTextOfLatestToast());
        // The PDF reaches the running activity as a new intent, so no restart is needed.
        controller.newIntent(TestDocs.viewIntent(sentPdf()));
        TestDocs.press(TestDocs.OK);
        waitLabel("1 / 3");
        stroke();
        // Pausing and resuming makes the app write the page's sketch, which the info dialog
        // counts.
        controller.pause().resume();
        // The sketch of page index 0 of doc.pdf is awaited in the root folder before the info is
        // read.
        TestDocs.waitFor(() -> new File(Utils.rootDir, "doc.pdf_0.vector").exists());
        menu(R.string.menu_info);
        assertEquals("doc.pdf", latestDialogText(R.id.tvInfoFilename));
        assertEquals("Folder: Imported", latestDialogText(R.id.tvInfoFolder));
        assertTrue(latestDialogText(R.id.tvInfoSize).matches("Size: [0-9.]+ KB"));
        assertEquals("Page 1 of 3, 1 with sketches", latestDialogText(R.id.tvInfoPages));
        assertTrue(((ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.ivInfoFrontpage)).getDrawable() != null);
    }

    @Test
    public void exportWritesTheAnnotatedPdfToTheCreatedDocument() throws Exception {
        // Registers an app for ACTION_CREATE_DOCUMENT of PDFs, so the export finds one and starts
        // it.
        ResolveInfo picker = new ResolveInfo();
        picker.activityInfo = new ActivityInfo();
        picker.activityInfo.packageName = "com.example.files";
        picker.activityInfo.name = "com.example.files.Create";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("application/pdf"), picker);
        open(TestDocs.viewIntent(sentPdf()));
        stroke();
        menu(R.string.menu_export);
        ShadowActivity.IntentForResult create = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.getAction());
        // The suggested title is doc_ followed by digits, underscores and dashes, then .pdf.
        assertTrue(create.intent.getStringExtra(Intent.EXTRA_TITLE).matches("doc_[0-9_-]+\\.pdf"));
        File out = new File(app.getFilesDir(), "out/exported.pdf");
        out.getParentFile().mkdirs();
        // The file URI stands for the document the picker created.
        shadowOf(a).receiveResult(create.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(out)));
        // Waits until the latest dialog has closed before the file is read.
        TestDocs.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(hasPaths(new FileInputStream(out)));
    }

    @Test
    public void exportWithoutAnAppForItOffersShare() throws Exception {
        open(TestDocs.viewIntent(sentPdf()));
        menu(R.string.menu_export);
        // With no app for creating a document, the export offers share instead; OK accepts.
        TestDocs.press(TestDocs.OK);
        TestDocs.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
    }

    @Test
    public void fullScreenHidesTheBarsAndSurvivesARestart() throws Exception {
        launch();
        menu(R.string.menu_fullscreen);
        // The mode is checked after a restart, so it must be kept across launches.
        restart();
        assertEquals(View.GONE, a.findViewById(R.id.headerButtons).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.footerButtons).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnExitFullscreen).getVisibility());
        a.findViewById(R.id.btnExitFullscreen).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.headerButtons).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.footerButtons).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.btnExitFullscreen).getVisibility());
    }

    @Test
    public void jumpToPageOpensTheChosenPage() throws Exception {
        open(TestDocs.viewIntent(sentPdf()));
        a.findViewById(R.id.tvPage).performLongClick();
        ((SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.sbPage)).setProgress(2);
        TestDocs.press(TestDocs.OK);
        waitLabel("3 / 3");
    }

    @Test
    public void filePickerImportsThePdfOrOpensItWhenAlreadyImported() throws Exception {
        launch();
        Uri uri = sentPdf();
        for (int i = 0; i < 2; i++) {
            // A long click on btnOpen starts a chooser for GET_CONTENT of PDFs with request code
            // 190.
            a.findViewById(R.id.btnOpen).performLongClick();
            ShadowActivity.IntentForResult chooser = shadowOf(a).getNextStartedActivityForResult();
            assertEquals(190, chooser.requestCode);
            Intent get = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
            assertEquals("application/pdf", get.getType());
            shadowOf(a).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(uri));
            // The first pick brings the import dialog; the second pick of the same URI only says
            // it is already imported.
            if (i == 0) TestDocs.press(TestDocs.OK);
            else assertEquals("Already imported", ShadowToast.getTextOfLatestToast());
            waitLabel("1 / 3");
        }
    }

    @Test
    public void filePickerImportsAPdfWhoseProviderGivesNoDetails() throws Exception {
        launch();
        // As the test's name says, the provider gives no details: only an input stream is
        // registered for the URI, yet the file is imported as report.pdf, the URI's last segment.
        Uri uri = Uri.parse("content://com.example.mail/attachments/report.pdf");
        shadowOf(app.getContentResolver()).registerInputStream(uri, new FileInputStream(TestDocs.pdf(new File(app.getFilesDir(), "in/r.pdf"), 3)));
        a.findViewById(R.id.btnOpen).performLongClick();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(uri));
        TestDocs.press(TestDocs.OK);
        waitLabel("1 / 3");
        assertTrue(Utils.getImportedFile("report.pdf").exists());
    }

    @Test
    public void sendImportsThePdfLikeView() throws Exception {
        Uri uri = sentPdf();
        Intent send = new Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, uri);
        // The stream is given both as the extra and as clip data.
        send.setClipData(ClipData.newRawUri("", uri));
        open(send);
        assertTrue(Utils.getImportedFile("doc.pdf").exists());
    }

    @Test
    public void missingFileDialogOpensAnotherReopensOrForgets() throws Exception {
        // Granted first, so btnOpen opens the document list instead of asking for the permission.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        open(TestDocs.viewIntent(sentPdf()));
        File f = Utils.getImportedFile("doc.pdf");
        byte[] bytes = Files.readAllBytes(f.toPath());
        f.delete(); // removed while the document list was shown
        a.findViewById(R.id.btnOpen).performClick();
        ShadowLooper.idleMainLooper();
        // Cancelling the list returns to the activity, which finds the open file missing and shows
        // the dialog.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(a.getString(R.string.dlg_fnf_msg, "Imported/doc.pdf"), latestDialogText(android.R.id.message));
        // The file is put back, so the negative button can reopen it.
        Files.write(f.toPath(), bytes);
        TestDocs.press(DialogInterface.BUTTON_NEGATIVE);
        waitLabel("1 / 3");
        f.delete(); // removed while the app was away
        // The restart finds the file missing again and shows the dialog without user action.
        restart();
        TestDocs.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        TestDocs.press(DialogInterface.BUTTON_POSITIVE);
        // The positive button starts the picker for another file with request code 157.
        assertEquals(157, shadowOf(a).getNextStartedActivityForResult().requestCode);
        restart();
        TestDocs.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // The neutral button forgets the document: the empty screen's open button shows.
        TestDocs.press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnOpen2).getVisibility());
        controller.pause();
        // After the pause the forgotten document's DocID is no longer in the preferences.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("DocID"));
    }

    @Test
    public void deniedStoragePermissionShowsTheNotice() throws Exception {
        // No permission is granted, so btnOpen asks for it with request code 11.
        launch();
        a.findViewById(R.id.btnOpen).performClick();
        assertEquals(11, shadowOf(a).getLastRequestedPermission().requestCode);
        // The denial is fed back the way the system would report it.
        a.onRequestPermissionsResult(11, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(a.getString(R.string.dlg_prmrejected_msg), latestDialogText(android.R.id.message));
    }
}
