/*
 * Robolectric tests that import PDFs into MainActivity through view intents, then click one of its
 * buttons to start ThumbsActivity for a result and act on the list or grid it shows. The helpers
 * must run in order: open, then showThumbs, then returnToMain. They share the MainActivity
 * controller, its page label, the recorded request, and the current ThumbsActivity with its
 * RecyclerView. Each test ends by waiting for the label or list state that the result should
 * produce.
 */
package com.dortatix.sketchonpdfs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.dortatix.sketchonpdfs.ui.MainActivity;
import com.dortatix.sketchonpdfs.ui.ThumbsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** The document list and the page thumbnails, reached from MainActivity's buttons. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ThumbsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> main;
    private TextView tvPage;
    private ShadowActivity.IntentForResult request;
    private ThumbsActivity thumbs;
    private RecyclerView rv;

    /** Each test has a fresh app and data folder, but these statics would still point at the last test's. */
    @Before
    public void setUp() {
        // Granted before open() builds MainActivity, so the activity already holds storage read
        // permission when it starts.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** MainActivity imports and opens each PDF as another app hands it in. */
    private void open(File... pdfs) throws Exception {
        for (File pdf : pdfs) {
            Intent view = TestDocs.viewIntent(TestDocs.contentUri(app, pdf));
            // The first PDF builds and shows MainActivity. Later PDFs reach the same instance
            // through newIntent, so every import goes through one activity.
            if (main == null) main = Robolectric.buildActivity(MainActivity.class, view).setup().visible();
            else main.newIntent(view);
            tvPage = main.get().findViewById(R.id.tvPage);
            TestDocs.press(TestDocs.OK);
            // The page count is read from the file with OpenPDF, so a two-page file waits for "1 /
            // 2" and the loop moves on only once this document is shown.
            int pages = new com.lowagie.text.pdf.PdfReader(pdf.getPath()).getNumberOfPages();
            TestDocs.waitFor(() -> tvPage.getText().toString().equals("1 / " + pages));
        }
    }

    /** Clicks the button and starts the ThumbsActivity that MainActivity asked for, with MainActivity behind it. */
    private void showThumbs(int button) throws Exception {
        main.get().findViewById(button).performClick();
        // Kept so returnToMain can hand the result back against the same intent that started
        // ThumbsActivity.
        request = shadowOf(main.get()).peekNextStartedActivityForResult();
        // MainActivity is paused and stopped as if ThumbsActivity covered it; returnToMain
        // restarts and resumes it.
        main.pause().stop();
        thumbs = Robolectric.buildActivity(ThumbsActivity.class, request.intent).setup().visible().get();
        rv = thumbs.findViewById(R.id.rvThumbs);
    }

    /** Hands ThumbsActivity's result back to MainActivity, which comes to the front again. */
    private void returnToMain() {
        assertTrue(thumbs.isFinishing());
        // Delivers the result code and intent that ThumbsActivity set before finishing to
        // MainActivity's result handling.
        shadowOf(main.get()).receiveResult(request.intent, shadowOf(thumbs).getResultCode(), shadowOf(thumbs).getResultIntent());
        main.restart().resume();
    }

    /** The shown list item whose title starts with the name, or null. */
    private View item(String name) {
        // Only attached child views are searched, so a row not yet laid out gives null; callers
        // poll with waitFor.
        for (int i = 0; i < rv.getChildCount(); i++) {
            View v = rv.getChildAt(i);
            if (((TextView) v.findViewById(R.id.tvDocTitle)).getText().toString().startsWith(name)) return v;
        }
        return null;
    }

    private File[] twoDocs() throws Exception {
        File dir = new File(app.getCacheDir(), "docs");
        // alpha has two pages and beta one, so the label "1 / 2" can only mean alpha is open.
        return new File[]{TestDocs.pdf(new File(dir, "alpha.pdf"), 2), TestDocs.pdf(new File(dir, "beta.pdf"), 1)};
    }

    @Test
    public void pickingAListedDocumentOpensIt() throws Exception {
        open(twoDocs());
        showThumbs(R.id.btnOpen);
        // The list fills asynchronously, so both rows are awaited before clicking.
        TestDocs.waitFor(() -> item("alpha.pdf") != null && item("beta.pdf") != null);
        item("alpha.pdf").findViewById(R.id.tvDocTitle).performClick();
        returnToMain();
        // beta was the last document opened, showing "1 / 1"; reaching "1 / 2" shows the pick
        // switched to alpha.
        TestDocs.waitFor(() -> tvPage.getText().toString().equals("1 / 2"));
    }

    @Test
    public void searchNarrowsTheList() throws Exception {
        open(twoDocs());
        RecyclerView.ViewHolder beta;
        synchronized (ReflectionHelpers.getField(SketchOnPdfsApp.util, "lockObj")) { // thumbnails wait to render
            showThumbs(R.id.btnOpen);
            TestDocs.waitFor(() -> item("beta.pdf") != null);
            // beta's holder is kept from before the search so it can be rebound below against the
            // filtered data.
            beta = rv.getChildViewHolder(item("beta.pdf"));
            ((EditText) thumbs.findViewById(R.id.etSearch)).setText("alph");
            TestDocs.waitFor(() -> rv.getChildCount() == 1 && item("alpha.pdf") != null);
        }
        View alpha = item("alpha.pdf"); // moved up a place while its thumbnail rendered
        // The page count showing marks alpha's row as rendered once the lock above is released.
        TestDocs.waitFor(() -> alpha.findViewById(R.id.tvDocPages).getVisibility() == View.VISIBLE);
        // beta's row, reused for its first place, shows what is there now
        rv.getAdapter().bindViewHolder(beta, 0);
        assertTrue(((TextView) beta.itemView.findViewById(R.id.tvDocTitle)).getText().toString().startsWith("alpha.pdf"));
    }

    @Test
    public void deletedDocumentStaysGoneFromTheList() throws Exception {
        open(twoDocs());
        // Taken before deleting, so the file can still be checked afterwards.
        File imported = Utils.getImportedFile("alpha.pdf");
        showThumbs(R.id.btnOpen);
        TestDocs.waitFor(() -> item("alpha.pdf") != null);
        item("alpha.pdf").findViewById(R.id.btnThumbMenu).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1); // Delete
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestDocs.waitFor(() -> item("alpha.pdf") == null);
        assertFalse(imported.exists());
        assertTrue(item("beta.pdf") != null);
        // back, and the list opened again still lacks it
        thumbs.onBackPressed();
        returnToMain();
        // A new ThumbsActivity loads the list afresh, so alpha missing here shows the delete
        // outlasted the old adapter.
        showThumbs(R.id.btnOpen);
        TestDocs.waitFor(() -> item("beta.pdf") != null);
        // Checked only after beta appears, so an empty, still-loading list cannot pass.
        assertTrue(item("alpha.pdf") == null);
    }

    @Test
    public void pagesGridOpensThePage() throws Exception {
        open(new File("src/test/resources/three-pages.pdf"));
        // The page label doubles as the button that opens the pages grid.
        showThumbs(R.id.tvPage);
        TestDocs.waitFor(() -> rv.getChildCount() == 3);
        // Child 2 is the third page, which the "3 / 3" label confirms.
        rv.getChildAt(2).findViewById(R.id.tvPageNum).performClick();
        returnToMain();
        TestDocs.waitFor(() -> tvPage.getText().toString().equals("3 / 3"));
    }
}
