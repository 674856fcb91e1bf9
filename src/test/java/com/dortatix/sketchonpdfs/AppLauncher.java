package com.dortatix.sketchonpdfs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dortatix.sketchonpdfs.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start, not a test (its name matches none of surefire's patterns): runs MainActivity under
 * Robolectric, prints what the screen shows and saves a screenshot.
 *   mvn -q test -Dtest=AppLauncher [-Dpdf=file.pdf] [-Dapp.screenshot=target/main.png]
 * With -Dpdf the PDF is handed to the app as another app would (ACTION_VIEW) and the import confirmed;
 * without it the app starts as on a first start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {
    @Test
    public void run() throws Exception {
        // Null without -Dpdf: the app starts with no intent, as from the launcher on a first
        // start.
        String pdf = System.getProperty("pdf");
        ActivityController<MainActivity> controller = pdf == null
                ? Robolectric.buildActivity(MainActivity.class)
                : Robolectric.buildActivity(MainActivity.class,
                        TestDocs.viewIntent(TestDocs.contentUri(RuntimeEnvironment.getApplication(), new File(pdf))));
        MainActivity activity = controller.setup().visible().get();
        // Confirms the import dialog shown for the handed-in PDF.
        if (pdf != null) TestDocs.press(TestDocs.OK);
        TextView tvPage = activity.findViewById(R.id.tvPage);
        // The label is read only once a page is shown.
        TestDocs.waitFor(() -> TestDocs.pageShown(tvPage));
        Thread.sleep(500);
        TestDocs.waitFor(() -> true);
        System.out.println("[AppLauncher] page label '" + tvPage.getText() + "'");
        show(activity.getWindow().getDecorView(), System.getProperty("app.screenshot", "target/screenshots/MainActivity.png"));
    }

    /** Prints the view tree and saves a screenshot of it. */
    static void show(View root, String shot) throws Exception {
        dump(root, "  ");
        // root must be laid out, since Bitmap.createBitmap throws for a zero width or height.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File f = new File(shot);
        // shot needs a parent folder; a bare file name gives a null parent.
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            // PNG is lossless and ignores the quality value.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot " + f.getAbsolutePath() + " " + bmp.getWidth() + "x" + bmp.getHeight());
    }

    private static void dump(View v, String indent) {
        // Views that are not VISIBLE are skipped with their whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        String id = v.getId() == View.NO_ID ? "" : " #" + safeName(v);
        String text = v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : "";
        System.out.println(indent + v.getClass().getSimpleName() + id + text
                + " [" + v.getLeft() + "," + v.getTop() + " " + v.getWidth() + "x" + v.getHeight() + "]");
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
        }
    }

    /**
     * getResourceEntryName throws Resources.NotFoundException for IDs that do not come from
     * resources, such as generated ones; those print as hex.
     */
    private static String safeName(View v) {
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return Integer.toHexString(v.getId());
        }
    }
}
