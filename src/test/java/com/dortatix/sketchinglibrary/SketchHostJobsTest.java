/*
 * Drives the drawing library's example activity under Robolectric's native graphics through what a
 * host and its user do with the VectorDrawableView found as exampleSketch: save and load by name,
 * autosave, thumbnail frames, reading old Kryo formats, backup export and import, PNG and PDF
 * export, the background grid, printing and sending strokes to another app. Each test calls start
 * first, and every call replaces controller, a and v, so a second call stands for a fresh launch
 * or for the receiving app. stroke feeds finger gestures to v. saved waits for the writes queued
 * on VectorData.saveExecutor, so it must run before any check on the files.
 */
package com.dortatix.sketchinglibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.view.MotionEvent;

import androidx.appcompat.app.AlertDialog;

import com.dortatix.sketchinglibrary.data.PenStroke;
import com.dortatix.sketchinglibrary.data.ScreenLayout;
import com.dortatix.sketchinglibrary.data.VectorData;
import com.dortatix.sketchinglibrary.data.old.Layer1;
import com.dortatix.sketchinglibrary.data.old.Stroke1;
import com.dortatix.sketchinglibrary.data.old.StrokePoint1;
import com.dortatix.sketchinglibrary.example.ExampleActivity;
import com.dortatix.sketchonpdfs.TestDocs;
import com.dortatix.stubs.ShadowPrintManager;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Output;
import com.lowagie.text.pdf.PRStream;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/** The library example's VectorDrawableView as a host and its user use its file, export, print, backup and exchange jobs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SketchHostJobsTest {
    /**
     * The Robolectric application, used for the files and cache folders, the package manager, the
     * content resolver and the recorded broadcasts.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set again by each call to start, so after a second start the fields no longer reach the
     * first host.
     */
    private ActivityController<ExampleActivity> controller;
    private ExampleActivity a;
    private VectorDrawableView v;

    /** The example created; the host's part before it shows runs, then it is resumed and shown. */
    private void start(Runnable beforeShown) {
        // Only created, not started, so the layout is inflated and v can be found before the
        // host's setup runs.
        controller = Robolectric.buildActivity(ExampleActivity.class).create();
        a = controller.get();
        v = a.findViewById(R.id.exampleSketch);
        // Host setup such as preloadByName, preloadLast, giveANewName or DEBUGautoSave runs here,
        // after the view exists but before onStart and onResume reach it.
        beforeShown.run();
        controller.start().resume().visible();
        // Runs the main-thread work queued by the lifecycle, such as layout and posted loading,
        // before the test goes on.
        ShadowLooper.idleMainLooper();
    }

    private String path(String name) {
        // Sketches live under filesDir/sketches; path("") gives that folder itself, which the
        // backup test uses as the source folder.
        return new File(app.getFilesDir(), "sketches/" + name).getPath();
    }

    /** A finger stroke on the view from (x1, y1) to (x2, y2). */
    private void stroke(float x1, float y1, float x2, float y2) {
        // All events share one down time t; each move is 20 ms after the last, and the up comes at
        // t + 220.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        // Ten evenly spaced moves end at the target; for (100, 300) to (500, 500), move 5 lands on
        // (300, 400).
        for (int i = 1; i <= 10; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x2, y2, 0));
        // Lets the view finish any work it posted while handling the gesture.
        ShadowLooper.idleMainLooper();
    }

    private static void saved() throws Exception {
        // Waits for an empty task on the save executor; the tests rely on this to know that a save
        // queued before it has finished writing.
        VectorData.saveExecutor.submit(() -> { }).get();
    }

    private static File vector(String path) {
        // The .vector file name that VectorData derives from a sketch path, used to check that a
        // save did or did not write.
        return new File(VectorData.getVectorFilename(path));
    }

    /** Pictures and Download inside the external storage, as on a device (Robolectric keeps them apart). */
    private static File publicDir(String type) {
        // Puts the public directories under the external storage root, so Pictures and Download
        // resolve beneath it.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        return Environment.getExternalStoragePublicDirectory(type);
    }

    /** Taps the snackbar's Open and gives the view intent handed to the chooser, checked for the provider and grants. */
    private Intent openFromSnackbar() {
        // The Open action of the snackbar shown after the export.
        a.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        // The started activity is a chooser; the view intent it offers sits in its EXTRA_INTENT.
        Intent view = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("com.dortatix.sketchonpdfs.provider", view.getData().getAuthority());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION;
        // Masking with the two flags checks that both are set while allowing other flags.
        assertEquals(flags, view.getFlags() & flags);
        return view;
    }

    @Test
    public void sketchSavedWithItsThumbnailComesBackAsTheLastDrawingAndByName() throws Exception {
        start(() -> { });
        // The name is set before drawing so that save writes to path("first").
        v.giveANewName(path("first"));
        stroke(100, 300, 500, 500);
        assertTrue(v.save());
        saved();
        assertTrue(vector(path("first")).exists());
        Bitmap thumb = BitmapFactory.decodeFile(path("first") + VectorData.SUFFIX_THUMB);
        // 202 comes from 360 × 720 / 1280 = 202.5 on this 720 × 1280 px screen.
        assertEquals(360, thumb.getHeight()); // half the smaller screen side, the screen's aspect
        assertEquals(202, thumb.getWidth());
        // The first host is torn down completely so the next start acts as a new launch of the
        // app.
        controller.pause().stop().destroy();

        // The supplier gives the name for a fresh sketch; the assertions show that the last saved
        // sketch, first, is opened instead.
        start(() -> v.preloadLast(() -> path("new")));
        assertEquals(path("first"), v.getDrawingNameFull());
        assertFalse(v.isEmpty());
        // A name with no file behind it loads as an empty sketch that takes that name.
        v.load(path("other"));
        assertEquals("other", v.getDrawingName());
        assertTrue(v.isEmpty());
        boolean[] after = {false};
        // The one-element array lets the lambda record that load2 ran its callback; the check
        // needs both the callback and the loaded strokes.
        v.load2(path("first"), () -> after[0] = true);
        assertTrue(after[0] && !v.isEmpty());
    }

    @Test
    public void saveSkipsANewEmptySketchButRewritesOneEmptiedByTheUser() throws Exception {
        // The name has no file yet, so the sketch starts new and empty.
        start(() -> v.preloadByName(path("e")));
        v.save();
        saved();
        // An empty sketch that was never saved writes neither the vector file nor anything
        // file_exists reports.
        assertFalse(vector(path("e")).exists() || v.file_exists());
        stroke(100, 300, 500, 500);
        v.save();
        saved();
        assertTrue(v.file_exists());
        // Undo removes the only stroke; the file now exists, so the next save rewrites it empty
        // instead of skipping it.
        a.findViewById(R.id.btn_undo).performClick();
        v.save();
        saved();
        // Reading the file back through VectorData directly shows the empty state reached the
        // disk.
        assertTrue(new VectorData(path("e"), true).isEmpty());
    }

    @Test
    public void autosaveWritesTheSketchEveryMinuteWhileTheHostIsResumed() throws Exception {
        start(() -> {
            // Set before the host is resumed, since autosave is timed from the resumed state.
            v.DEBUGautoSave = true;
            v.giveANewName(path("auto"));
        });
        stroke(100, 300, 500, 500);
        // One minute of main-looper time fires the autosave once.
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
        saved();
        // Deleting proves the autosave wrote the file and clears it, so the check below sees only
        // new writes.
        assertTrue(vector(path("auto")).delete());
        controller.pause();
        // Two minutes pass while paused, and the check below expects no file at all.
        ShadowLooper.idleMainLooper(2, TimeUnit.MINUTES);
        saved();
        assertFalse(vector(path("auto")).exists());
    }

    @Test
    public void thumbnailFrameIsSetFromASelectionRestoredAndCleared() throws Exception {
        start(() -> v.giveANewName(path("framed")));
        stroke(100, 300, 400, 500);
        // A second stroke far below the first, outside the selection drawn next.
        stroke(200, 900, 600, 1000);
        a.findViewById(R.id.toolSelection).performClick();
        // With the selection tool active the drag covers x 50 to 500 and y 250 to 550, around the
        // first stroke only.
        stroke(50, 250, 500, 550);
        // With strokes selected the toggle sets the thumbnail frame from them and clears the
        // selection.
        v.thumbnailToggle();
        assertTrue(v.thumbnailIsSet() && !v.anyStrokesSelected());
        v.save();
        Bitmap thumb = BitmapFactory.decodeFile(path("framed") + VectorData.SUFFIX_THUMB);
        // The frame's aspect is 450 / 300 = 1.5, the width and height of the selection drag.
        assertEquals(450f / 300, (float) thumb.getWidth() / thumb.getHeight(), 0.01); // the frame's aspect

        // The second toggle gives the frame's stroke back as the selection.
        v.thumbnailToggle();
        assertEquals(1, v.getStrokesSelected().size());
        // With no selection the toggle asks before clearing the frame; OK confirms.
        v.thumbnailToggle();
        TestDocs.press(TestDocs.OK);
        assertFalse(v.thumbnailIsSet());
    }

    @Test
    public void legacyFormats0001And0002AreReadThroughKryo4() throws Exception {
        start(() -> { });
        // Fixed registration ids 10 to 14 with references off; load is expected to read files
        // written with exactly these settings.
        Kryo kryo = new Kryo();
        kryo.register(ArrayList.class, 10);
        kryo.register(Stroke1.class, new Stroke1.StrokeSerializer(), 11);
        kryo.register(StrokePoint1.class, new StrokePoint1.StrokePointSerializer(), 12);
        kryo.register(byte[].class, 13);
        kryo.register(Layer1.class, new Layer1.LayerSerializer(), 14);
        kryo.setReferences(false);
        // One stroke, width 3, with two points at x 0 and x 10, y 5, pressure 0.5.
        Stroke1 stroke = new Stroke1();
        stroke.w = 3;
        stroke.c = 0xFF0000FF;
        for (int i = 0; i < 2; i++) {
            StrokePoint1 p = new StrokePoint1();
            p.p = 0.5f;
            p.x = 10 * i;
            p.y = 5;
            stroke.points.add(p);
        }
        Layer1 layer = new Layer1();
        layer.strokes.add(stroke);
        // Format 0001 stores a list of strokes: here the same stroke twice.
        List<Object> v1 = new ArrayList<>(Arrays.asList(stroke, stroke));
        // Format 0002 stores a list of layers: three, each holding the one stroke.
        List<Object> v2 = new ArrayList<>(Arrays.asList(layer, layer, layer));
        // Each row holds the format tag, the payload, the layer count expected after loading and
        // the object count expected in the first layer: 0001 gives 1 layer of 2, 0002 gives 3
        // layers of 1.
        for (Object[] format : new Object[][]{{"0001", v1, 1, 2}, {"0002", v2, 3, 1}}) {
            String name = path("old" + format[0]);
            // The sketches folder may not exist yet in this test, since nothing has been saved.
            vector(name).getParentFile().mkdirs();
            try (Output out = new Output(new FileOutputStream(vector(name)))) {
                // The header is a 128-byte array starting with "VectorData" and the format tag,
                // then the ScreenLayout bytes, with zeros after them, written as one byte[] object
                // before the payload.
                kryo.writeObject(out, ByteBuffer.allocate(128).put(("VectorData" + format[0]).getBytes())
                        .put(new ScreenLayout().toBytes()).array());
                kryo.writeObject(out, format[1]);
            }
            v.load(name);
            assertEquals(format[2], v.vd.vectorData.size());
            assertEquals(format[3], v.vd.firstLayer().objects.size());
            PenStroke first = (PenStroke) v.vd.firstLayer().objects.get(0);
            assertEquals(0xFF0000FF, first.color);
            // The second point's x of 10 was stored unscaled and comes back multiplied by
            // Utils.density.
            assertEquals(10 * Utils.density, first.getPointX(1), 0); // stored unscaled
        }
    }

    @Test
    public void backupZipImportedIntoAnEmptyFolderGivesBackTheSameSketches() throws Exception {
        start(() -> v.giveANewName(path("a")));
        stroke(100, 300, 500, 500);
        v.save();
        // clear starts a new sketch named b after a was saved, so the folder ends up with two
        // sketches of one and two strokes.
        v.clear(path("b"));
        stroke(100, 300, 500, 500);
        stroke(100, 900, 500, 700);
        v.save();
        saved();
        File zip = new File(app.getCacheDir(), "backup.zip");
        StringBuilder message = new StringBuilder();
        // The scope takes each sketch's vector, layout and thumbnail; message collects the text
        // the export reports.
        assertTrue(VectorData.exportSketches(Arrays.asList("a", "b"), path(""), zip.getPath(), VectorData.SCOPE2_VECTOR_LAYOUT_THUMB, message));
        File restored = new File(app.getFilesDir(), "restored");
        restored.mkdirs();
        // A vector and a thumbnail for each of the two sketches.
        String[] files = {"a.vector", "a_thumb.png", "b.vector", "b_thumb.png"};
        // The first pass goes into the empty folder without overwrite; the second pass, with
        // overwrite, must replace the one-byte a.vector left by the first.
        for (boolean overwrite : new boolean[]{false, true}) {
            message.setLength(0);
            VectorData.importBackup(Uri.fromFile(zip), overwrite, restored.getPath(), a, VectorData.SCOPE2_VECTOR_LAYOUT_THUMB, message);
            assertEquals("Import completed (4 / 4)", message.toString());
            for (String f : files)
                assertArrayEquals(Files.readAllBytes(new File(path(""), f).toPath()), Files.readAllBytes(new File(restored, f).toPath()));
            // Spoils a.vector so that only an overwriting import can pass the comparison in the
            // next pass.
            Files.write(new File(restored, "a.vector").toPath(), new byte[]{1});
        }
        message.setLength(0);
        VectorData.importBackup(Uri.fromFile(zip), false, restored.getPath(), a, VectorData.SCOPE2_VECTOR_LAYOUT_THUMB, message);
        // Without overwrite the existing a.vector stops the import and is named in the message.
        assertTrue(message.toString().startsWith("File /a.vector exists"));
        // The existing one-byte file is left as it was.
        assertArrayEquals(new byte[]{1}, Files.readAllBytes(new File(restored, "a.vector").toPath()));
    }

    @Test
    public void savePngWritesTheScreenAndOpensItThroughTheProvider() throws Exception {
        // Set before the host starts so the export resolves the Pictures folder under external
        // storage.
        File pictures = publicDir(Environment.DIRECTORY_PICTURES);
        start(() -> { });
        stroke(100, 300, 500, 500);
        v.savePNG();
        ShadowLooper.idleMainLooper();
        File[] pngs = pictures.listFiles();
        // Exactly one file was written into the otherwise empty folder.
        assertEquals(1, pngs.length);
        Bitmap png = BitmapFactory.decodeFile(pngs[0].getPath());
        // The PNG is the view's size, compared as one "w x h" string so a failure shows both
        // sides.
        assertEquals(v.getWidth() + "x" + v.getHeight(), png.getWidth() + "x" + png.getHeight());
        // Pixel (10, 10) lies away from the stroke, which starts at (100, 300).
        assertEquals("the sketch's background", v.vd.layout.backgroundColor, png.getPixel(10, 10));
        assertEquals(Uri.fromFile(pngs[0]), shadowOf(app).getBroadcastIntents().get(0).getData()); // gallery scan
        Intent view = openFromSnackbar();
        assertEquals("image/*", view.getType());
        // The file is read back through the provider URI of the view intent, as the viewing app
        // would read it.
        try (InputStream in = app.getContentResolver().openInputStream(view.getData())) {
            assertEquals(png.getWidth(), BitmapFactory.decodeStream(in).getWidth());
        }
    }

    @Test
    public void savePdfWritesOnePageOfTheScreenAndOpensItThroughTheProvider() throws Exception {
        // Set before the host starts, as for the PNG export.
        File downloads = publicDir(Environment.DIRECTORY_DOWNLOADS);
        start(() -> { });
        stroke(100, 300, 500, 500);
        v.savePDF();
        ShadowLooper.idleMainLooper();
        File[] pdfs = downloads.listFiles();
        assertEquals(1, pdfs.length);
        PdfReader reader = new PdfReader(pdfs[0].getPath());
        assertEquals(1, reader.getNumberOfPages());
        // The page is the view's size, with one point per pixel.
        assertEquals(v.getWidth(), reader.getPageSize(1).getWidth(), 0);
        assertEquals(v.getHeight(), reader.getPageSize(1).getHeight(), 0);
        Intent view = openFromSnackbar();
        assertEquals("application/pdf", view.getType());
        try (InputStream in = app.getContentResolver().openInputStream(view.getData())) {
            assertEquals(1, new PdfReader(in).getNumberOfPages());
        }
    }

    @Test
    public void savePdfOrPngThatCannotBeWrittenIsNotReportedAsSaved() throws Exception {
        File downloads = publicDir(Environment.DIRECTORY_DOWNLOADS), pictures = publicDir(Environment.DIRECTORY_PICTURES);
        start(() -> { });
        // The exports name files by their time to the second, and the PDF name uses a two-digit
        // year where the PNG name uses four; folders taken at each name for the next five seconds
        // make every write fail.
        for (int s = 0; s < 5; s++) { // a folder in the place of the file saved in the next seconds
            Date at = new Date(System.currentTimeMillis() + s * 1000);
            new File(downloads, new SimpleDateFormat("yy-MM-dd_HH-mm-ss", Locale.ROOT).format(at) + ".pdf").mkdirs();
            new File(pictures, new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.ROOT).format(at) + ".png").mkdirs();
        }
        v.savePDF();
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(" not saved"));
        v.savePNG();
        ShadowLooper.idleMainLooper();
        assertEquals("Image not saved", ShadowToast.getTextOfLatestToast());
        // A failed export shows no snackbar with an Open action.
        assertNull(a.findViewById(com.google.android.material.R.id.snackbar_action));
    }

    @Test
    public void pairedLinesGridDrawsThePartnerOfTheFirstBaseLine() {
        // No activity is needed; the static grid drawer draws into a plain 50 × 300 bitmap.
        Bitmap grid = Bitmap.createBitmap(50, 300, Bitmap.Config.ARGB_8888);
        VectorDrawableView.drawBackgroundGrid(new Canvas(grid), 0, 0, 1, new Rect(0, 0, 50, 300), 8, 50, 1280, app, new Paint(), false);
        // steps of 5 mm (63 px at 320 dpi); base lines every four steps from the origin at y 640
        assertEquals(Color.BLACK, grid.getPixel(25, 136));
        // Rows 136 = 640 − 8 × 63 and 199 = 136 + 63 follow from the comment above; the other base
        // lines at 388 and 640 lie outside the 300 px bitmap.
        assertEquals("one step below it", Color.BLACK, grid.getPixel(25, 199));
    }

    /** Does the print framework's part for the job the view handed to PrintManager; gives the printed page's RGB bytes. */
    private byte[] printedPage(ShadowPrintManager printManager) throws Exception {
        // A4 at 300 dpi, in color and without margins.
        PrintAttributes attributes = new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(new PrintAttributes.Resolution("r", "r", 300, 300))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS).setColorMode(PrintAttributes.COLOR_MODE_COLOR).build();
        // One-element arrays let the callbacks hand their results out; the check after each call
        // relies on the adapter calling back before it returns.
        PrintDocumentInfo[] info = {null};
        printManager.adapter.onLayout(null, attributes, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo i, boolean changed) {
                info[0] = i;
            }
        }, null);
        assertEquals(1, info[0].getPageCount());
        File out = new File(app.getCacheDir(), "printed.pdf");
        PageRange[][] written = {null};
        // The cache file is created and opened read-write for the adapter to write the PDF into.
        try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE)) {
            printManager.adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, fd, new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
                @Override
                public void onWriteFinished(PageRange[] pages) {
                    written[0] = pages;
                }
            });
        }
        // The adapter must report that it wrote all pages.
        assertArrayEquals(new PageRange[]{PageRange.ALL_PAGES}, written[0]);
        PdfReader reader = new PdfReader(out.getPath());
        assertEquals(1, reader.getNumberOfPages());
        PdfDictionary images = reader.getPageN(1).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT);
        // The first XObject in page 1's resources is taken as the page image, and its decoded
        // stream bytes are returned.
        return PdfReader.getStreamBytes((PRStream) PdfReader.getPdfObject(images.get(images.getKeys().iterator().next())));
    }

    @Test
    public void printOnABlackBackgroundOffersToInvertOrToKeepTheColors() throws Exception {
        // The night qualifier is applied before start, so the sketch gets the black background
        // this test prints.
        RuntimeEnvironment.setQualifiers("+night");
        start(() -> v.giveANewName(path("dark")));
        // A white pen of width 8, drawn in the next line as a level stroke at y 640 from x 100 to
        // 600.
        v.setPen(new PenState(Color.WHITE, 8, 0));
        stroke(100, 640, 600, 640);
        ShadowPrintManager printManager = Shadow.extract(a.getSystemService(Context.PRINT_SERVICE));
        float scale = 841f / 1280; // the screen fitted to an A4 page of 595 x 841 points
        // The byte of the stroke's middle, x 350, in an image 595 pixels wide with 3 bytes each:
        // row (int) 420.5 = 420, column (int) 229.96 = 229, offset (420 × 595 + 229) × 3 = 750387.
        int stroke = ((int) (640 * scale) * 595 + (int) (350 * scale)) * 3;
        for (int choice : new int[]{0, 3}) { // "Invert all colors", "Keep background and strokes colors as is"
            // Each pass prints again, answering the color dialog with another item.
            v.doPrint();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, choice, choice);
            // The job name is "VD_" followed by the sketch name.
            assertEquals("VD_dark", printManager.jobName);
            byte[] page = printedPage(printManager);
            assertEquals(choice == 0 ? 0xFF : 0x00, page[0] & 0xFF); // paper white, or the sketch's black
            assertEquals(choice == 0 ? 0x00 : 0xFF, page[stroke] & 0xFF); // the white stroke black, or kept
        }
    }

    @Test
    public void strokesSentToAnotherAppGoToItsClipboardAndPaste() throws Exception {
        // Installs a package under the receiver's name so the view finds the other app.
        PackageInfo receiver = new PackageInfo();
        receiver.packageName = Utils.PACKAGE_VECTORD;
        shadowOf(app.getPackageManager()).installPackage(receiver);
        start(() -> { });
        stroke(100, 300, 500, 500);
        stroke(100, 900, 500, 700);
        // The view's serialized bytes hold both strokes.
        assertEquals(2, VectorData.extractStrokes(v.getBytes()).size());
        v.sendSelectedStrokes(Utils.PACKAGE_VECTORD, Utils.PACKAGE_MAINACTIVITY);
        Intent sent = shadowOf(a).getNextStartedActivity();
        // The target class is the package name followed by the activity suffix.
        assertEquals(Utils.PACKAGE_VECTORD + Utils.PACKAGE_MAINACTIVITY, sent.getComponent().getClassName());
        assertEquals(VectorData.STROKES_MIME_TYPE, sent.getType());

        // The second start replaces the fields, so v is now the receiving host's view.
        start(() -> { }); // the receiving host
        v.processIntent(sent);
        // The two strokes sent arrive at the receiver.
        assertEquals("2 strokes copied to the clipboard", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.btn_paste).performClick();
        // Pasted strokes come in selected.
        assertEquals(2, v.getStrokesSelected().size());
        // After deselecting they stay in the drawing.
        v.deselect();
        assertFalse(v.isEmpty());
    }
}
