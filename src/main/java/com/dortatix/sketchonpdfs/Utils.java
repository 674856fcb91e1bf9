/*
 * Static helpers for the app: reading the name and size of documents behind content URIs and
 * copying them into the import folder, formatting byte counts and matrices as text, picking the
 * night mode from a preference, and debug logging. Paths for imports are built from the static
 * importDir, which this class only reads, so isImported, getImportedFile, importFile and
 * importHelpFile all depend on it holding the folder path. Two nested builders collect menu
 * entries through chainable add calls, and show() turns the entries added so far into an
 * AlertDialog. MenuBuilder shows a text list with optional icons, and MenuImgBuilder shows a grid
 * of image tiles, three to a row.
 */
package com.dortatix.sketchonpdfs;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Utils {
    /**
     * Log tag used for the import error messages below.
     */
    public static final String TAG = "MyApp";
    public static String rootDir;
    /**
     * Read through getImportFolder; nothing in this class assigns it.
     */
    public static String importDir;


    /**
     * Asks the content provider for DISPLAY_NAME only when the scheme is "content". For any other
     * scheme, or when the provider gives no row or a null name, the last segment of the URI path
     * is used instead.
     */
    public static String getFileName(Uri uri, Context context) {
        String result = null;
        if (uri.getScheme().equals("content")) {
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        }
        // Worked example: for the path "/storage/Docs/a.pdf", cut is 8 and the result is "a.pdf".
        // A path without '/' is returned whole.
        if (result == null) {
            result = uri.getPath();
            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }
        return result;
    }

    public static String getRootDir() {
        return rootDir;
    }

    /**
     * Looks up the framework boolean resource by name. getIdentifier returns 0 when no such
     * resource exists, and the id > 0 test then makes the result false without reading it.
     */
    public static boolean hasNavBar (Context context) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        return id > 0 && resources.getBoolean(id);
    }

    /**
     * converter for pt i.e. 72.0 points/inch to pixel
     * @return density / points rate
     */
    public static float pt2px() {
        // Worked example: with density 2.0 the result is 2.0 * 160 / 72, about 4.44.
        return com.dortatix.sketchinglibrary.Utils.density * 160.0F / 72.0F;
    }

    public static String bytesToStr(long size) {
        String res = "none";
        // Steps are powers of 1024, with one decimal under Locale.ROOT, so the decimal mark is
        // always '.'. For example, 1536 gives "1.5 KB" and 1023 gives "1023 Bytes". The long casts
        // on the two highest bounds are needed because 1024^4 no longer fits in an int. Negative
        // sizes fall into the Bytes branch, and sizes of 1024^5 or more print the raw number.
        if (size == 0)  res = "none";
        else if (size < 1024) res = String.format(Locale.ROOT, "%d Bytes", size);
        else if (size < 1024 * 1024) res = String.format(Locale.ROOT, "%.1f KB", ((float)size / 1024f));
        else if (size < 1024 * 1024 * 1024) res = String.format(Locale.ROOT, "%.1f MB", ((float)size / (1024f * 1024f)));
        else if (size < (long)1024 * 1024 * 1024 * 1024) res = String.format(Locale.ROOT, "%.1f GB", ((float)size / (1024f * 1024f * 1024f)));
        else if (size < (long)1024 * 1024 * 1024 * 1024 * 1024) res = String.format(Locale.ROOT, "%.1f TB", ((float)size / (1024f * 1024f * 1024f * 1024f)));
        else res = String.format(Locale.ROOT, "indefinite bytes [%d]", size);
        return res;
    }

    /**
     * Allocates byte arrays that start at the current free heap size and double on each pass, for
     * up to 19 passes. It logs the memory figures and pauses 100 ms between passes, so the heap is
     * driven toward exhaustion.
     */
    public static void DEBUGgenerateOOM() {
        // freeMemory returns a long; the cast keeps only its int value.
        int amount = (int) Runtime.getRuntime().freeMemory();
        Log.d("MyApp2", "=================> OOM test started.. max " + Utils.bytesToStr(Runtime.getRuntime().maxMemory()));
        for(int i = 1; i < 20; i++) {
            Log.d("MyApp2", "Iteration " + i + " free " + Utils.bytesToStr(Runtime.getRuntime().freeMemory()) +
                    " used " + Utils.bytesToStr(Runtime.getRuntime().totalMemory()) + " required " + Utils.bytesToStr(amount));
            (new byte[amount])[0] = 1;
            amount *= 2;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Imported files are shown as the importedFolder string followed by the bare file name. Any
     * other path is returned unchanged.
     */
    public static String printoutPDFFilename(String fileName, Context context) {
        File file = new File(fileName);
        if (isImported(file)) {
            return context.getString(R.string.importedFolder) + file.getName();
        }
        else return fileName;
    }

    /**
     * Compares the parent path string with importDir character by character. A path written
     * differently, for example with a trailing separator, does not match. A null file, or one
     * without a parent, gives false.
     */
    public static boolean isImported(File file) {
        boolean res = false;
        if (file != null && file.getParent() != null)
            res = file.getParent().equals(getImportFolder());
        return res;
    }

    /**
     * Reads DISPLAY_NAME and SIZE from the provider's first row; the size is reported as formatted
     * text, and a value strToInt cannot parse falls back to 0, shown as "none". Without a cursor or
     * a row, the name is getFileName's and the size "none".
     */
    public static String[] getFileDetails(Uri uri, Context context) {
        // A null resource is allowed in try-with-resources: close is skipped and the null check
        // below handles it.
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst())
                return new String[]{getFileName(uri, context), bytesToStr(0)};
            String name = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
            String size = bytesToStr(com.dortatix.sketchinglibrary.Utils.strToInt(cursor.getString(cursor.getColumnIndex(OpenableColumns.SIZE)), 0));
            return new String[]{name, size};
        }
    }

    /**
     * Only the last name component of the display name is used, so a name such as "../x/doc.pdf"
     * lands in the import folder as "doc.pdf". An existing file with that name is overwritten,
     * because FileOutputStream truncates it. On an IOException only a log line and an error toast
     * follow, and the callback is not called.
     */
    public static void importFile(Uri uri, Context context, FilenameCallback callback)  {
        String name = getFileDetails(uri, context)[0];
        try {
            String fileName = new File(name).getName();
            // These three names would not name a file inside the import folder, so they are
            // rejected before anything is opened.
            if (fileName.isEmpty() || ".".equals(fileName) || "..".equals(fileName))
                throw new IOException("Invalid file name \"" + name + "\"");
            File file = getImportedFile(fileName);
            InputStream is = context.getContentResolver().openInputStream(uri);
            copyFile(is, file.getAbsolutePath());
            // Runs only after copyFile has returned, so the callback sees a fully written file.
            callback.action(file.getAbsolutePath());
            Toast.makeText(context, "Imported \"" + name + "\"", Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            Log.e(TAG, "openDocFromOutside error " + e.toString());
            Toast.makeText(context, "Error on import document \"" + name + "\"", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the path only; the file is neither checked nor created.
     */
    @NonNull
    public static File getImportedFile(String name) {
        return new File(getImportFolder(), name);
    }

    /**
     * Copies the raw resource quick_help_sheet into the import folder under helpFileName only when
     * no file with that name exists. Later calls reuse the existing copy, even if it differs from
     * the resource. The callback gets the path, and on an IOException it is not called.
     */
    public static void importHelpFile(String helpFileName, Context context, FilenameCallback callback)  {
        // Joined by string concatenation with importDir, unlike getImportedFile, which uses the
        // File(parent, child) constructor.
        String helpFile = getImportFolder() + File.separator + helpFileName;
        try {
            File file = new File(helpFile);
            if (!file.exists()) {
                InputStream is = context.getResources().openRawResource(R.raw.quick_help_sheet);
                copyFile(is, helpFile);
            }
            callback.action(helpFile);
        } catch (IOException e) {
            Log.e(TAG, "importHelpFile error " + e.toString());
        }
    }

    /**
     * Closes both streams, also when the copy fails; the caller hands over ownership of the input
     * stream.
     */
    private static void copyFile(InputStream is, String targetPathName) throws IOException {
        try (InputStream in = is; OutputStream os = new FileOutputStream(targetPathName)) {
            byte[] buffer = new byte[1024];
            int bRead;
            // read returns -1 at the end of the stream, which ends the loop. Each chunk of up to
            // 1024 bytes is written as it was read.
            while((bRead = in.read(buffer)) > 0) {
                os.write(buffer, 0, bRead);
            }
        }
    }

    private static String getImportFolder() {
        return importDir;
    }

    public static String DEBUGPrintoutCallingFunction() {
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        StringBuilder sb = new StringBuilder();
        // Collects at most five frames, as "file:line/method" lines, and stops early when the
        // stack is shorter.
        for (int i = 4; i < 9; i++) { // 3 = this method, 4 its possible caller, 5 its possible "parent"
            if (i >= elements.length)
                break;
            sb.append(elements[i].getFileName());
            sb.append(":");
            sb.append(elements[i].getLineNumber());
            sb.append("/");
            sb.append(elements[i].getMethodName());
            sb.append("\n");
        }
        return sb.toString();
    }

    /**
     * Reads the matrix through getMatrixValues. DecimalFormat here uses the default locale, so the
     * decimal mark may be ',' rather than '.'.
     */
    public static String printMatrix(Matrix matrix) {
        if (matrix == null)
            return "[empty]";

        float[] values = getMatrixValues(matrix);

        // Only translation and X scale are tested. A matrix with zero translation and X scale 1
        // reports "[initial]" whatever its Y scale or skew.
        if (values[Matrix.MTRANS_X] == 0 && values[Matrix.MTRANS_Y] == 0 && values[Matrix.MSCALE_X] == 1)
            return "[initial]";

        DecimalFormat formatter = new DecimalFormat("###.##");
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        // Equal scales print as one percentage: scale 1.5 with translation (10.123, 20) gives
        // "[150% / 10.12, 20]". Unequal scales print both factors, such as "[1.5, 2 / 0, 0]".
        if (values[Matrix.MSCALE_X] == values[Matrix.MSCALE_Y]) {
            sb.append(formatter.format(values[Matrix.MSCALE_X] * 100));
            sb.append("%");
        }
        else {
            sb.append(formatter.format(values[Matrix.MSCALE_X]));
            sb.append(", ");
            sb.append(formatter.format(values[Matrix.MSCALE_Y]));
            sb.append("");
        }
        sb.append(" / ");
        sb.append(formatter.format(values[Matrix.MTRANS_X]));
        sb.append(", ");
        sb.append(formatter.format(values[Matrix.MTRANS_Y]));
        sb.append("]");
        return sb.toString();
    }

    /**
     * Logs the bitmap size, the rect corners and all nine matrix entries on one line.
     */
    private static void printOutDebugInfo(Bitmap bmp, Rect rect, Matrix m, int flags) {
        float[] values = getMatrixValues(m);
        Log.d("MyApp3", "bmp [" +  String.format(Locale.ROOT, "%04d x %04d", bmp.getWidth(), bmp.getHeight()) + "]" +
                ", rect [" + String.format(Locale.ROOT, "%04d x %04d, %04d x %04d", rect.left, rect.top, rect.right, rect.bottom) + "]" +
                ", matrix [" + String.format(Locale.ROOT, "%05.0f x %05.0f, %.2f x %.2f, %.2f x %.2f, %.2f ~ %.2f ~ %.2f", values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y], values[Matrix.MSCALE_X], values[Matrix.MSCALE_Y], values[Matrix.MSKEW_X], values[Matrix.MSKEW_Y], values[Matrix.MPERSP_0], values[Matrix.MPERSP_1], values[Matrix.MPERSP_2]) + "]" +
                ", ");
    }

    public static void DEBUGLogFlagsVisibility(String label, int flags) {
        boolean hideNavigation = (flags & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) > 0;
        boolean fullscreen = (flags & View.SYSTEM_UI_FLAG_FULLSCREEN) > 0;
        boolean immersive = (flags & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) > 0;
        boolean lowProfile = (flags & View.SYSTEM_UI_FLAG_LOW_PROFILE) > 0;
        // rest holds the bits of flags left after clearing the four flags tested above.
        int rest = flags & ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION & ~View.SYSTEM_UI_FLAG_FULLSCREEN & ~View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY & ~View.SYSTEM_UI_FLAG_LOW_PROFILE;
        Log.d("MyApp3", "flags " + label + " hide [" + hideNavigation + "] full [" + fullscreen + "] immersive [" + immersive + "] low [" + lowProfile + "] original " + flags + " rest " + rest);
    }

    /**
     * Adds the text to the Crashlytics log, which is sent with a later crash report.
     */
    public static void logCrashlytics(String text) {
        FirebaseCrashlytics.getInstance().log(text);
    }

    /**
     * Blocks the calling thread for 30 seconds. An interrupt ends the wait early and only prints
     * the stack trace.
     */
    public static void DEBUGDelay() {
        try {
            Thread.sleep(1000 * 30);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * importFile passes the absolute path of the copied file, and importHelpFile passes the
     * concatenated path.
     */
    public interface FilenameCallback {
        void action(String filename);
    }

    public static boolean isDarkModeOn(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        int uiMode = configuration.uiMode;
        // Keeps only the night bits of uiMode, so UI_MODE_NIGHT_NO and UI_MODE_NIGHT_UNDEFINED
        // both give false.
        int nightFlags = uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return nightFlags == Configuration.UI_MODE_NIGHT_YES;
    }

    public static void switchDarkMode(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        // The "DarkMode" preference is a string: "1" or a missing value means light mode, "2"
        // means dark mode, and any other value follows the system. setDefaultNightMode applies to
        // the whole app and can recreate running activities.
        String darkMode = settings.getString("DarkMode", "1");
        if ("1".equals(darkMode)) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
        else if ("2".equals(darkMode)) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        }
        else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        }
    }

    public static float[] getMatrixValues(Matrix matrix) {
        // Returns the nine entries in the order Matrix.getValues defines, to be indexed with the
        // Matrix.M* constants.
        float[] values = new float[9];
        matrix.getValues(values);
        return values;
    }


    /**************************************************************************************/
    // helper class for creating simple dialogs from code
    public static class MenuBuilder {
        private String title;
        private Context context;
        /**
         * Entries keep the order in which they were added, which is also their row order and their
         * click index in show().
         */
        private List<MItem> items;

        public MenuBuilder(Context ctx) {
            this.context = ctx;
            items = new ArrayList<>();
        }

        /**
         * The string resource is resolved when the entry is added, not when the dialog is shown.
         */
        public Utils.MenuBuilder add(int title, Action action) {
            return add(context.getResources().getText(title).toString(), action);
        }

        public Utils.MenuBuilder add(int title, int icon, Action action) {
            return add(context.getResources().getText(title).toString(), icon, action);
        }

        public Utils.MenuBuilder add(String title, Action action) {
            // An icon of 0 means the row has no icon.
            return add(title, 0, action);
        }

        public Utils.MenuBuilder add(String title, int icon, Action action) {
            items.add(new MItem(title, icon, action));
            return this;
        }

        /**
         * Skips the entry when cond is false while keeping the call chain going.
         */
        public Utils.MenuBuilder add(boolean cond, String title, Action action) {
            return cond ? add(title, action) : this;
        }

        public Utils.MenuBuilder add(boolean cond, String title, int icon, Action action) {
            return cond ? add(title, icon, action) : this;
        }

        public Utils.MenuBuilder setTitle(int title) {
            this.title = context.getResources().getText(title).toString();
            return this;
        }

        public Utils.MenuBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        /**
         * Builds a new dialog from the items added so far on each call. A title stays null unless
         * setTitle was called.
         */
        public void show() {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(title);

            // The click listener receives the row position as which, so tapping row n runs the
            // action of items[n]. A list dialog built with setAdapter closes itself after the
            // click.
            builder.setAdapter(new ArrayAdapter<MItem>(context, R.layout.select_dialog_item_material, items) {
                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            // super.getView fills the row with MItem.toString(); the line below
                            // replaces that text with the plain title.
                            View v = super.getView(position, convertView, parent);
                            TextView tv = v.findViewById(android.R.id.text1);
                            MItem item = items.get(position);
                            tv.setText(item.title);

                            // Pixels per dp; at density 2.0, a row with an icon gets 24 px between
                            // icon and text and 28 px side padding, and a row without one gets 100
                            // px on the left.
                            float density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, getContext().getResources().getDisplayMetrics());

                            if (item.icon != 0) {
                                tv.setCompoundDrawablesRelativeWithIntrinsicBounds(item.icon, 0, 0, 0);
                                tv.setCompoundDrawablePadding((int)(12* density));
                                tv.setPadding((int)(14* density), 0, (int)(14* density), 0);
                            }
                            else {
                                tv.setPadding((int)(50* density), 0, (int)(14* density), 0);
                            }
                            return v;
                        }
                    }, (dialog, which) -> items.get(which).action.action());

            // create() must come before show(); each call builds a separate dialog.
            AlertDialog alert = builder.create();
            alert.show();
        }

        public interface Action {
            void action();
        }

        private class MItem {
            private final String title;
            private final int icon;
            private final Action action;

            public MItem(String title, int icon, Action action) {
                this.title = title;
                this.icon = icon;
                this.action = action;
            }

            @NonNull
            @Override
            public String toString() {
                // Compact form used by ArrayAdapter as default text: an entry with an action and
                // no icon reads "+ - [Save]".
                return (action != null ? "+" : "-") + " " + (icon == 0 ? "-" : "+") + " [" + title + "]";
            }
        }
    }


    public static class MenuImgBuilder {
        private String title;
        private Context context;
        private List<MItem> items;

        public MenuImgBuilder(Context ctx) {
            this.context = ctx;
            items = new ArrayList<>();
        }

        public Utils.MenuImgBuilder add(int title, Action action) {
            return add(context.getString(title), action);
        }

        public Utils.MenuImgBuilder add(String title, Action action) {
            items.add(new MItem(title, action));
            return this;
        }

        public Utils.MenuImgBuilder add(int title, int imgID, Action action) {
            return add(context.getString(title), imgID, action);
        }

        public Utils.MenuImgBuilder add(String title, int imgID, Action action) {
            items.add(new MItem(title, imgID, action));
            return this;
        }

        public Utils.MenuImgBuilder add(boolean cond, int title, Action action) {
            return add(cond, context.getString(title), action);
        }

        public Utils.MenuImgBuilder add(boolean cond, int title, int imgID, Action action) {
            return add(cond, context.getString(title), imgID, action);
        }

        public Utils.MenuImgBuilder add(boolean cond, String title, Action action) {
            return cond ? add(title, action) : this;
        }

        public Utils.MenuImgBuilder add(boolean cond, String title, int icon, Action action) {
            return cond ? add(title, icon, action) : this;
        }

        public Utils.MenuImgBuilder setTitle(int title) {
            this.title = context.getResources().getText(title).toString();
            return this;
        }

        public Utils.MenuImgBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public void show() {
            // Layout: a FrameLayout holds a vertical LinearLayout with a 16 dp margin on each
            // side, which holds horizontal rows of three tiles.
            FrameLayout container = new FrameLayout(context);
            LinearLayout linearLayout = new LinearLayout(context);
            FrameLayout.LayoutParams gridParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            container.addView(linearLayout);
            int margin = (int) (context.getResources().getDisplayMetrics().density * 16);
            gridParams.setMargins(margin, margin, margin, margin);
            linearLayout.setLayoutParams(gridParams);
            // The dialog is created before the tiles so that each click listener can capture it
            // and dismiss it.
            AlertDialog dialog = new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setView(container)
                    .create();
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The first row exists before the loop, so an empty item list still yields one empty
            // row.
            LinearLayout ll = new LinearLayout(context);
            linearLayout.addView(ll);
            for (int i = 0; i < items.size(); i++) {
                // Inflated without a parent, so the layout params of the XML root are dropped;
                // they are set explicitly below.
                View inflatedView = inflater.inflate(R.layout.menu_item_with_image, null);
                // With imgID 0 the tile keeps whatever image the layout itself defines.
                if (items.get(i).imgID != 0) {
                    ((ImageView)inflatedView.findViewById(R.id.menuImg)).setImageResource(items.get(i).imgID);
                }
                // The lambda needs an effectively final copy of the loop index.
                int finalI = i;
                // Runs the entry's action first and then dismisses the dialog itself, since a
                // custom view gets no automatic dismiss.
                inflatedView.setOnClickListener(v -> {
                    items.get(finalI).action.action();
                    dialog.dismiss();
                });
                ((TextView)inflatedView.findViewById(R.id.menuText)).setText(items.get(i).title);
                inflatedView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                // Width 0 with weight 1 splits each row into equal thirds. The i + 1 < size test
                // prevents an empty trailing row: with 6 items, the break after i = 2 happens but
                // none after i = 5.
                ll.addView(inflatedView);
                // start a new row after every 3 items
                if (i + 1 < items.size() && (i + 1) % 3 == 0) {
                    ll = new LinearLayout(context);
                    linearLayout.addView(ll);
                }
            }
            // add placeholder if 1 or 2 items missing
            if (items.size() % 3 > 0) {
                // Pads the last row with 3 - size % 3 invisible views; 7 items give rows of 3, 3
                // and 1 plus two spacers, so the lone tile keeps a third of the width.
                for (int i = 0; i < 3 - items.size() % 3; i++) {
                    View spaceView = new View(context);
                    // Zero height with weight 1 takes the same width share as a tile without
                    // adding height.
                    spaceView.setLayoutParams(new LinearLayout.LayoutParams(0, 0, 1f));
                    ll.addView(spaceView);
                }
            }
            dialog.show();
        }

        public interface Action {
            void action();
        }

        /**
         * An imgID of 0 marks an entry without an image.
         */
        private class MItem {
            private final String title;
            private final Utils.MenuImgBuilder.Action action;
            private int imgID;

            public MItem(String title, Utils.MenuImgBuilder.Action action) {
                this.title = title;
                this.action = action;
                this.imgID = 0;
            }

            public MItem(String title, int imgID, Utils.MenuImgBuilder.Action action) {
                // Chains to the two-argument constructor, then replaces its default imgID of 0.
                this(title, action);
                this.imgID = imgID;
            }
        }
    }
}
