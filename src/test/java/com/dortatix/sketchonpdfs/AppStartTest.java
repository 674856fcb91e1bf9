/*
 * Starts MainActivity under Robolectric and checks the page label tvPage, shown as "page / count",
 * on a first start, after a PDF is handed in by ACTION_VIEW and after a later start. openViaView
 * builds the activity with a content-URI view intent, waits for the help sheet that a first start
 * opens, confirms the import dialog with OK and waits for the three-page document to show.
 * TestDocs supplies the PDFs, the waiting and the dialog presses.
 */
package com.dortatix.sketchonpdfs;

import android.widget.TextView;

import com.dortatix.sketchonpdfs.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartTest {

    private static TextView pageLabel(MainActivity activity) {
        return activity.findViewById(R.id.tvPage);
    }

    /**
     * Returns the controller still running, so a test can go on with it or destroy it.
     */
    private static ActivityController<MainActivity> openViaView(File pdf) throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                TestDocs.viewIntent(TestDocs.contentUri(RuntimeEnvironment.getApplication(), pdf))).setup();
        // on a first start the help sheet opens behind the import dialog, before the user confirms
        TestDocs.waitFor(() -> TestDocs.pageShown(pageLabel(controller.get())));
        TestDocs.press(TestDocs.OK);
        // Waiting for " / 3" tells the imported three-page PDF from the help sheet shown before
        // it.
        TestDocs.waitFor(() -> pageLabel(controller.get()).getText().toString().endsWith(" / 3"));
        return controller;
    }

    @Test
    public void firstStartOpensTheImportedHelpSheet() throws Exception {
        // No intent, so this is a first start and the help sheet is imported.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestDocs.waitFor(() -> TestDocs.pageShown(pageLabel(activity)));
        // The import folder holds exactly one file, the help sheet.
        File[] imported = new File(Utils.importDir).listFiles();
        assertEquals(1, imported.length);
        // The page count is read from the imported file itself, so the check holds whatever its
        // length.
        int pages = new com.lowagie.text.pdf.PdfReader(imported[0].getPath()).getNumberOfPages();
        assertEquals("1 / " + pages, pageLabel(activity).getText().toString());
    }

    @Test
    public void pdfHandedInByViewIntentIsImportedAndOpened() throws Exception {
        File pdf = TestDocs.pdf(new File(RuntimeEnvironment.getApplication().getCacheDir(), "in/three.pdf"), 3);
        MainActivity activity = openViaView(pdf).get();
        assertEquals("1 / 3", pageLabel(activity).getText().toString());
        assertTrue(new File(Utils.importDir, "three.pdf").exists());
    }

    @Test
    public void startedAgainResumesTheLastDocumentAtItsPage() throws Exception {
        File pdf = TestDocs.pdf(new File(RuntimeEnvironment.getApplication().getCacheDir(), "in/three.pdf"), 3);
        ActivityController<MainActivity> first = openViaView(pdf);
        // Moves to the next page before the activity is destroyed.
        first.get().findViewById(R.id.btnDown).performClick();
        // Waits until the label no longer starts with "1 ", so the page change has shown.
        TestDocs.waitFor(() -> !pageLabel(first.get()).getText().toString().startsWith("1 "));
        String page = pageLabel(first.get()).getText().toString();
        // Destroyed fully so the next build starts the app again without any intent.
        first.pause().stop().destroy();

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestDocs.waitFor(() -> TestDocs.pageShown(pageLabel(again)));
        // The later start resumes at the same page label.
        assertEquals(page, pageLabel(again).getText().toString());
    }
}
