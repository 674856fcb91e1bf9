/*
 * Runs the PDF sketching screen: it wires the VectorDrawableView2 canvas, the page label and the
 * control buttons, and sends open, export, share, settings and navigation actions either to other
 * activities or to the view. A ViewModel1 LiveData supplies the loaded Doc, and its observer
 * stores it in doc, toggles the second open button and hands it to view1.openDoc. Every way of
 * opening a document (shared intent, file picker, library list, help file, last saved ID) ends in
 * mModel.loadDoc or mModel.load. Results from child activities and from the permission prompt come
 * back through onActivityResult and onRequestPermissionsResult, keyed by request codes that must
 * match the ones used when starting them. On pause the reading position and the document ID are
 * saved; on resume the view is reopened.
 */
package com.dortatix.sketchonpdfs.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.ViewCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnLongClick;
import butterknife.Optional;

import com.dortatix.sketchinglibrary.utils.ColorConversion;
import com.dortatix.sketchonpdfs.R;
import com.dortatix.sketchonpdfs.TopExceptionHandler;
import com.dortatix.sketchonpdfs.Utils;
import com.dortatix.sketchonpdfs.core.PDFExport;
import com.dortatix.sketchonpdfs.core.PDFPage;
import com.dortatix.sketchonpdfs.core.VectorDrawableView2;
import com.dortatix.sketchonpdfs.db.Doc;
import com.dortatix.sketchonpdfs.db.ViewModel1;

import java.io.File;
import java.io.OutputStream;

public class MainActivity extends AppCompatActivity {

    /**
     * Request code for the storage permission prompt; onRequestPermissionsResult acts only on this
     * code.
     */
    private static final int RC_STORAGE_PERMISSIONS = 11;
    /**
     * Handled in onActivityResult without checking resultCode, so settings are re-applied however
     * the settings screen is left.
     */
    private static final int RC_SETTINGS = 12;
    /**
     * Request codes for the system pickers and the create-document export. They share one switch
     * in onActivityResult with the literal codes 157 and 158 used for ThumbsActivity, so a new
     * code must not collide with any of them.
     */
    private static final int RC_CHOOSE_PDF_FILE = 190;

    private static final int RC_CHOOSE_BACKUP_FILE = 189;

    private static final int RC_SAVE_ANNOTATED_PDF = 191;

    @BindView(R.id.view1)           VectorDrawableView2 view1;
    @BindView(R.id.tvPage)           TextView   tvPage;

    private SharedPreferences prefs;
    /**
     * Set when a document was just picked from the library list, so the next onResume skips
     * view1.reopen once and then clears the flag.
     */
    private boolean loadFileFromTheList;
    /**
     * Holds only the most recently shown dialog; each new dialog replaces the reference, and
     * hideOpenedDialog dismisses that one.
     */
    private AlertDialog dialog;
    /**
     * Null while no document is open. Page list, info, export and share check it first, and
     * switchOpen2Visibility shows the second open button exactly when it is null.
     */
    private Doc doc;
    private ViewModel1 mModel;
    @BindView(R.id.controlsLayout) RelativeLayout controlsLayout;
    @BindView(R.id.pb2) View progressBar;
    public OrientationEventListener orientationEventListener;
    public int mLastRotation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The report saved by the previous crash is retrieved before a new default handler for
        // uncaught exceptions is installed.
        TopExceptionHandler.retrieveLastErrorReport(this);
        Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler(this));
        // The title feature must be requested before setContentView, otherwise the framework
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Utils.switchDarkMode(this);

        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        loadFileFromTheList = false;
        // ViewModelProvider returns the same ViewModel1 across configuration changes, so a
        // document loaded before a rotation is still held in getDoc() afterwards.
        mModel = new ViewModelProvider(this).get(ViewModel1.class);

        // Every load, by ID or by URI, arrives here. The loading plate is shown, doc and the
        // button visibility are updated, and then the view opens the document, hiding the progress
        // bar when done or raising the not-found dialog with the missing filename.
        mModel.getDoc().observe(this, loadedDoc -> {
            showLoadingPlate(loadedDoc.filename);
            doc = loadedDoc;
            switchOpen2Visibility();
            view1.openDoc(loadedDoc, () -> progressBar.setVisibility(View.GONE), filename -> fileNotFoundDialog(filename));
        });

        // Overwrites the ColorPicker preference on every start, so any stored value is replaced.
        prefs.edit().putString("ColorPicker", "2").apply();

        // The view reports a zero-based page, so it is shown plus one: index 0 of 12 is passed as
        // the arguments 1 and 12.
        view1.setUpdatePage((page, count) -> tvPage.setText(getString(R.string.page_number,page+1, count)));
        view1.setDarkMode(Utils.isDarkModeOn(this));
        // Starts hidden; showLoadingPlate makes it visible and the callback given to view1.openDoc
        // hides it again.
        progressBar.setVisibility(View.GONE);
        loadSettings();
        // With a navigation bar the layout is drawn behind the system bars, so the inset listener
        // pads controlsLayout to keep the buttons out from under them.
        if (Utils.hasNavBar(this)) {
            int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
            uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            getWindow().getDecorView().setSystemUiVisibility(uiOptions);
            // Pad the controls by the system window insets
            ViewCompat.setOnApplyWindowInsetsListener(controlsLayout,(v, insets) -> {
                controlsLayout.setPadding(
                        insets.getSystemWindowInsetLeft(),
                        insets.getSystemWindowInsetTop(),
                        insets.getSystemWindowInsetRight(),
                        insets.getSystemWindowInsetBottom());
                // The insets are returned unchanged so they still reach other views.
                return insets;
            });
        }
        //fullscreen mode on off listener
        controlsLayout.setOnSystemUiVisibilityChangeListener((visibility) -> actionFullScreen(prefs.getBoolean("FullscreenEnabled", false)));
        boolean intentHandled = false;
        if (savedInstanceState == null) { // Do not handle on rotation
            intentHandled = processIntent(getIntent());
        }
        // openSharedDoc returns false while its import prompt or permission request is pending, so
        // the last document is still loaded behind it. After a rotation the ViewModel already
        // holds a document, so no reload by ID happens.
        if (!intentHandled && mModel.getDoc().getValue() == null) {
            if (!loadLastDoc()) { // Nothing loaded
                // The help file opens only on a first start when there is no saved document.
                if (!prefs.contains("firstStartCompleted")) {
                    actionHelp();
                }
            }
        }
        // The flag is written after both checks above, so on the very first run both of them see
        // the key missing.
        if (!prefs.contains("firstStartCompleted")) {
            prefs.edit().putBoolean("firstStartCompleted", true).apply();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The result is ignored here, so a new intent never causes a fallback to the last
        // document.
        processIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // Every branch reaches switchOpen2Visibility below, so the second open button follows doc
        // after any result.
        switch (requestCode) {
            case RC_CHOOSE_PDF_FILE:
                if (resultCode == RESULT_OK) { // Chosen PDF file to open from file browser.
                    openSharedDoc(resultData.getData());
                }
                break;
            case RC_CHOOSE_BACKUP_FILE:
                if (resultCode == RESULT_OK) {
                    // The chosen backup is imported into the view only after the user confirms;
                    // cancel does nothing.
                    dialog = new AlertDialog.Builder(this)
                            .setTitle("Import")
                            .setMessage("Do you like to import sketch?\n"+resultData.getData().getPath())
                            .setPositiveButton(android.R.string.ok, (d,which)-> view1.DEBUGimportSketch(resultData.getData()))
                            .setNegativeButton(android.R.string.cancel,null)
                            .show();
                }
                break;
            // Matches the code used in actionOpen. FILE2OPEN carries a local path, so it is turned
            // into a file URI.
            case 157: // document chosen from the library list
                if (resultCode == RESULT_OK) {
                    // Set before openDoc because onActivityResult runs before onResume, and that
                    // onResume must skip view1.reopen.
                    loadFileFromTheList = true;
                    openDoc(Uri.fromFile(new File(resultData.getStringExtra("FILE2OPEN"))));
                } else {
                    if (resultCode == RESULT_CANCELED) {
                        // The view checks its current file and is given the not-found dialog as
                        // the callback for a missing file.
                        view1.checkFile((filename) -> fileNotFoundDialog(filename));
                    }
                }
                break;
            case RC_SETTINGS:
                // Applied in order: view settings, then theme, then this activity's button colors,
                // visibility and fullscreen state.
                view1.read_settings();
                Utils.switchDarkMode(this);
                loadSettings();
                break;
            case 158: // page chosen from the thumbnails
                if (resultCode == RESULT_OK) {
                    // Falls back to page 0 if the extra is absent.
                    int pageIndex = resultData.getIntExtra("PAGE2OPEN", 0);
                    view1.page(pageIndex);
                }
                break;
            case RC_SAVE_ANNOTATED_PDF:
                if (resultCode == RESULT_OK) {
                    try {
                        // The stream points to the location the user picked in the create-document
                        // screen. Any failure while opening it or exporting is shown in a short
                        // toast instead of propagating.
                        OutputStream outputStream = getContentResolver().openOutputStream(resultData.getData());
                        PDFExport.export(this, doc.filename, outputStream);
                    } catch (Exception e) {
                        Toast.makeText(this, "Error on export (1) " + e.toString(), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
        switchOpen2Visibility();
    }

    private boolean loadLastDoc() {
        // -1 means no saved ID, and any negative value counts as none. A true result only means a
        // load was started; the document arrives later through the getDoc observer.
        long lastDocId = prefs.getLong("DocID", -1);
        if (lastDocId >= 0) {
            mModel.load(lastDocId);
            return true;
        } else {
            // Clearing doc here keeps the second open button visible when nothing can be restored.
            doc = null;
            switchOpen2Visibility();
            return false;
        }
    }


    /**
     * Used whether the file is located out of our app.
     * - If "external", we import it.
     * - Otherwise, we request permission on external storage.
     * <p>
     * Intent From: onActivityResult() and processIntent
     */
    private boolean openSharedDoc(Uri uri) {
            // The previous dialog is dismissed first so that a new import prompt doesn't stack on
            // top of it.
            hideOpenedDialog();
            // A URI whose path exists as a local file is opened in place. Otherwise, for example
            // for a content URI, the file is looked up in app storage under the name that
            // Utils.getFileDetails returns in details[0].
            File sharedFile = new File(uri.getPath());
            if (!sharedFile.exists()) {
                String[] details = Utils.getFileDetails(uri, this);
                String filename = Utils.getImportedFile(details[0]).getPath();
                File f = new File(filename);
                // A copy imported earlier under the same name is reused instead of being copied
                // again.
                if (f.exists()) { // The file is already imported
                    openDoc(Uri.fromFile(f));
                    Toast.makeText(this, "Already imported", Toast.LENGTH_LONG).show();
                    return true;
                } else {
                    // Returns false while the prompt is open. Importing opens the copy through the
                    // callback once it is written, and cancel falls back to the last document.
                    dialog = new AlertDialog.Builder(this)
                            .setTitle(R.string.dlg_pdf_import_title)
                            .setMessage(getString(R.string.dlg_pdf_import_msg, details[0], details[1]))
                            .setPositiveButton(R.string.dlg_pdf_import_btn_import, (d, which) ->
                                    Utils.importFile(uri, this,(importedFilename)->openDoc(Uri.fromFile(new File(importedFilename)))))
                            .setNegativeButton(R.string.dlg_pdf_import_btn_cancel, (d, which) -> loadLastDoc())
                            .show();
                    return false;
                }
            } else if (requestPermissions()) { // Storage permissions were requested - we will proceed once they are granted
                // The path is kept in PendingURI so that onRequestPermissionsResult can resume
                // this open after the grant.
                prefs.edit().putString("PendingURI", uri.getPath()).apply();
                return false;
            } else { // We already have permissions
                openDoc(uri);
            }
            // True only when an open was started directly or an already imported copy was reused.
            return true;

    }

    private void hideOpenedDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }


    /**
     * Shows the plate with the path, starts the asynchronous load in the ViewModel, and calls
     * view1.clear while the load is running.
     */
    private void openDoc(Uri uri) {
        showLoadingPlate(uri.getPath());
        mModel.loadDoc(uri);
        view1.clear();
    }

    /**
     * Only intents typed application/pdf are handled: VIEW uses the data URI and SEND the first
     * clip item. Any exception, such as null clip data, becomes a long toast and a false result,
     * and onCreate then falls back to the last document.
     */
    private boolean processIntent(Intent intent) {
        try {
            if ("application/pdf".equals(intent.getType())) {
                if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                    return openSharedDoc(intent.getData());
                } else if (Intent.ACTION_SEND.equals(intent.getAction())) {
                    return openSharedDoc(intent.getClipData().getItemAt(0).getUri());
                }
            }
            return false;
        } catch (Exception e) {
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
            return false;
        }
    }

    private boolean requestPermissions() {
        return requestPermissions(this);
    }

    /**
     * Returns true when READ_EXTERNAL_STORAGE had to be requested, and callers must then stop and
     * wait for onRequestPermissionsResult. False means the permission is already granted and they
     * can proceed.
     */
    public static boolean requestPermissions(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    RC_STORAGE_PERMISSIONS);
            return true;
        }
        return false;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is checked, since just one permission is ever requested here.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case RC_STORAGE_PERMISSIONS:
                    String pendingFile = prefs.getString("PendingURI", "");
                    if (pendingFile.equals("")) { // User choose to open a file (no intent opening)
                        actionOpen();
                    } else {
                        // Used once, so a later grant for the open button opens the list.
                        prefs.edit().remove("PendingURI").apply();
                        // The file exists locally, so openSharedDoc reaches the permission check
                        // again; this time it passes and the document is opened.
                        openSharedDoc(Uri.fromFile(new File(pendingFile)));
                    }
                    break;
            }
        } else {
            // A denial, or an empty result array when the request was interrupted, shows the
            // rejection dialog and drops the pending path so that it isn't opened later.
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.dlg_prmrejected_title)
                    .setMessage(R.string.dlg_prmrejected_msg)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            prefs.edit().remove("PendingURI").apply();
            switchOpen2Visibility();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The view gets the first chance at every key; keys it doesn't handle go on to the default
        // handling.
        return view1.processKeymapping(event) || super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If we open the opened document from list we don't have to reopen
        if (!loadFileFromTheList) {
            view1.reopen();
        } else {
            loadFileFromTheList = false;
        }
        view1.renderFine();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The view is paused first. pause2 then reports page, position and zoom through the
        // callback, which stores them in doc and persists them through the ViewModel.
        view1.pause();
        if (doc != null) {
            view1.pause2((page, x, y, zoom) -> {
                doc.updatePosition(page, x, y,zoom);
                mModel.updatePosition(doc);
            });
            // loadLastDoc reads this ID on the next start.
            prefs.edit().putLong("DocID", doc.id).apply();
        }
    }

    @OnClick({R.id.btnOpen, R.id.btnOpen2})
    void actionOpen() {
        // If the permission has to be requested, the list opens later from
        // onRequestPermissionsResult, because PendingURI is empty in that case.
        if (requestPermissions()) return;
        Intent intent = new Intent(this, ThumbsActivity.class);
        // LIST_TYPE 1 here and 0 in actionPage select which list ThumbsActivity shows; the chosen
        // file comes back under code 157.
        intent.putExtra("LIST_TYPE", 1);
        startActivityForResult(intent, 157);
    }

    @OnLongClick(R.id.btnOpen)
    boolean openDocFilePicker() {
        // A long press skips the library list and uses the system chooser; the result reaches
        // openSharedDoc through RC_CHOOSE_PDF_FILE.
        openFilePicker("application/pdf", RC_CHOOSE_PDF_FILE);
        return true;
    }

    @OnClick(R.id.tvPage)
    void actionPage() {
        if (doc != null) {
            Intent intent = new Intent(this, ThumbsActivity.class);
            intent.putExtra("LIST_TYPE", 0);
            // The thumbnail screen receives the document as a file URI, its name, the current page
            // and the page count; the chosen page comes back under 158 as PAGE2OPEN.
            intent.putExtra("PDF_URI", Uri.fromFile(new File(doc.filename)).toString());
            intent.putExtra("DOC_NAME", new File(doc.filename).getName());
            intent.putExtra("PAGE2OPEN", view1.getPageIndex());
            intent.putExtra("COUNT_PAGES", view1.getPageCount());
            startActivityForResult(intent, 158);
        } else Toast.makeText(this, R.string.toast_no_doc_opened, Toast.LENGTH_LONG).show();
    }

    @OnLongClick(R.id.tvPage)
    boolean actionJumpToPage() {
        View view = getLayoutInflater().inflate(R.layout.dialog_seekpage, null);
        SeekBar sbPage = view.findViewById(R.id.sbPage);
        // After each layout the page label is moved to follow the thumb. Its left margin is the
        // thumb's left edge plus the bar's left offset plus the thumb width, minus half the label
        // width. For example, thumb at 40 and 20 wide, bar at 16 and label 30 wide give
        // 40+16+20-15 = 61.
        sbPage.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            TextView tvCurPage = view.findViewById(R.id.tvCurPage);
            tvCurPage.setText(String.valueOf(sbPage.getProgress() + 1));
            Rect bounds = sbPage.getThumb().getBounds();
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) tvCurPage.getLayoutParams();
            lp.leftMargin = bounds.left + sbPage.getLeft() + bounds.width() - tvCurPage.getWidth() / 2;
            tvCurPage.requestLayout();
        });
        // The bar runs from 0 to pageCount-1 so that progress equals a page index. With 12 pages
        // the max is 11 and the last-page label shows 12.
        sbPage.setMax(view1.getPageCount()-1);
        sbPage.setProgress(view1.getPageIndex());
        ((TextView)view.findViewById(R.id.tvLastPage)).setText(String.valueOf(sbPage.getMax() + 1));
        dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.dlg_jump_to_page_title)
                .setView(view)
                .setPositiveButton(R.string.dlg_jump_to_page_ok, (d, which) -> {
                    // Only confirming jumps; dragging the bar alone leaves the page unchanged.
                    view1.page(sbPage.getProgress());
                })
                .setNegativeButton(R.string.dlg_jump_to_page_cancel, null)
                .show();
        return true;
    }

    @OnClick(R.id.btnUp)
    void actionUp() {
        view1.up();
    }

    @OnClick(R.id.btnDown)
    void actionDown() {
        view1.down();
    }

    @OnClick(R.id.btnMenu2)
    @SuppressLint("RestrictedApi")
    void actionMenu() {
        PopupMenu menu = new PopupMenu(this, findViewById(R.id.btnMenu2));
        MenuInflater inflater = menu.getMenuInflater();
        inflater.inflate(R.menu.menu, menu.getMenu());

        com.dortatix.sketchinglibrary.Utils.readDebugInfoLevel(prefs);
        // Both entries are removed before the menu is shown, so they are never offered in this
        // popup.
        menu.getMenu().removeItem(R.id.actionOpen2);
        menu.getMenu().removeItem(R.id.actionDebug);
        menu.setOnMenuItemClickListener(item -> {

            switch (item.getItemId()) {
                case R.id.actionHelp:
                    actionHelp();
                    break;
                case R.id.actionOpen2:
                    actionOpen2();
                    break;
                case R.id.actionOpen:
                    actionOpen();
                    break;
                case R.id.actionSettings:
                    actionSettings();
                    break;
                case R.id.actionInfo:
                    actionInfo();
                    break;
                case R.id.actionExport:
                    actionExport();
                    break;
                case R.id.actionShare:
                    actionShare();
                    break;
                case R.id.actionFullScreen:
                    actionFullScreen(true);
                    break;
                case R.id.actionDebug:
                    showDebugMenu();
                    break;

            }
            return true;
        });
        // A MenuPopupHelper built on the same menu lets icons be forced on; it relies on
        // restricted AppCompat API, which is why the lint warning is suppressed.
        MenuPopupHelper menuHelper = new MenuPopupHelper(this, (MenuBuilder) menu.getMenu(), findViewById(R.id.btnMenu2));
        // Icons are forced only for left-to-right layouts.
        if (ViewCompat.getLayoutDirection(findViewById(R.id.btnMenu2)) != ViewCompat.LAYOUT_DIRECTION_RTL)
            menuHelper.setForceShowIcon(true);
        menuHelper.setGravity(Gravity.END);
        // Shifts the popup right by three quarters of the button's width and up by three quarters
        // of its height; a 48 by 48 button gives (36, -36).
        menuHelper.show((int) (findViewById(R.id.btnMenu2).getWidth() * 0.75), (int) (-findViewById(R.id.btnMenu2).getHeight() * 0.75));
    }

    private void showDebugMenu() {
        Utils.MenuImgBuilder menuImgBuilder = new Utils.MenuImgBuilder(this);
        menuImgBuilder.setTitle("Debug menu");
        // Clearing needs confirmation and then wipes both the strokes in the view and the sketches
        // stored for the current file.
        menuImgBuilder.add("DEBUG - Clear all sketches", () ->
                new AlertDialog.Builder(this)
                        .setTitle("Confirmation")
                        .setPositiveButton("Clear sketches", (d,w)-> {view1.DEBUGclearAllStrokes(); PDFPage.DEBUGclearAllSketches(doc.filename); })
                        .show()
        );
        menuImgBuilder.add("DEBUG - Export all sketches", () -> view1.DEBUGexportSketch(this));
        menuImgBuilder.add("DEBUG - Import doc sketches", () -> openFilePicker("*/*", RC_CHOOSE_BACKUP_FILE));
        menuImgBuilder.add("DEBUG - Multiply sketch coordinates", () -> view1.DEBUGmultiplySketchCoordinates());
        menuImgBuilder.add("DEBUG - Remove dupes from DB", () -> mModel.DEBUGremoveDupes());
        menuImgBuilder.show();
    }

    /**
     * When enabled, the header and footer are hidden and the exit button is shown, and the reverse
     * when disabled. The state is stored so that loadSettings and the system UI listener can
     * re-apply it.
     */
    private void actionFullScreen(boolean enabled) {
        for (int id : new int[]{R.id.headerButtons, R.id.footerButtons}) {
            findViewById(id).setVisibility(enabled ? View.GONE : View.VISIBLE);
        }
        findViewById(R.id.btnExitFullscreen).setVisibility(enabled ? View.VISIBLE : View.GONE);
        prefs.edit().putBoolean("FullscreenEnabled", enabled).apply();
    }

    @OnClick(R.id.btnExitFullscreen)
    void exitFullScreen() {
        actionFullScreen(false);
    }

    private void actionInfo() {
        if (doc == null) {
            Toast.makeText(this, R.string.dlg_info_msg_empty, Toast.LENGTH_LONG).show();
        } else {
            dialog = infoDialog(this, doc.filename, view1.getPageIndex(), view1.getInfo());
        }
    }

    /**
     * Depends only on its arguments, so it works from any context. The zero-based page index is
     * passed to pdfPageInfo plus one, and in dark mode the cover image gets the negative color
     * filter.
     */
    public static AlertDialog infoDialog(Context context, String filename, int pageIndex, String vectorDrawableInfo) {
        View view = LayoutInflater.from(context).inflate(R.layout.document_info, null);
        com.dortatix.sketchinglibrary.Utils.readDebugInfoLevel(PreferenceManager.getDefaultSharedPreferences(context));
        PDFPage.Info info = PDFPage.pdfPageInfo(filename, pageIndex+1, vectorDrawableInfo, context, false);
        ImageView ivFrontpage = view.findViewById(R.id.ivInfoFrontpage);
        ivFrontpage.setImageBitmap(info.frontpage);
        if (Utils.isDarkModeOn(context))
            ivFrontpage.setColorFilter(ColorConversion.getFilterNegative());
        ((TextView) view.findViewById(R.id.tvInfoSize)).setText(context.getString(R.string.info_size, Utils.bytesToStr(info.filesize)));
        ((TextView) view.findViewById(R.id.tvInfoFilename)).setText(info.filename);
        ((TextView) view.findViewById(R.id.tvInfoFolder)).setText(context.getString(R.string.info_path, info.path));
        ((TextView) view.findViewById(R.id.tvInfoPages)).setText(context.getString(R.string.info_pages, info.currentPage, info.totalPages,
                (info.annotatedPages == 0) ? "" : context.getString(R.string.info_pages_annotated, info.annotatedPages)));
        // The debug line is hidden in every case.
        view.findViewById(R.id.tvInfoDebug).setVisibility(View.GONE);
        return new AlertDialog.Builder(context)
                .setTitle(R.string.dlg_info_title)
                .setView(view)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    private void actionHelp() {
        // Utils.importHelpFile receives the bundled sheet's name, and its callback opens the
        // resulting path through the normal openDoc route.
        Utils.importHelpFile("Sketch on PDF - Quick Help Sheet.pdf", this, (filename) -> openDoc(Uri.fromFile(new File(filename))));
    }

    private void actionExport() {
        if (doc != null) {
            // The view saves its sketch before the save screen opens; the actual writing happens
            // later in onActivityResult under RC_SAVE_ANNOTATED_PDF.
            view1.save();
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("application/pdf");
            intent.putExtra(Intent.EXTRA_TITLE, PDFExport.getExportName(doc.filename));
            // If no activity handles ACTION_CREATE_DOCUMENT, the user is offered sharing instead.
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(intent, RC_SAVE_ANNOTATED_PDF);
            } else {
                // Notify user
                new AlertDialog.Builder(this)
                        .setTitle("Error")
                        .setMessage("\"Export action\" is not available in your system.\nUse \"Share action\" instead.")
                        .setPositiveButton("Share", (d, w) -> actionShare())
                        .setNegativeButton("Cancel", null)
                        .show();
            }
        } else Toast.makeText(this, R.string.toast_no_doc_opened, Toast.LENGTH_LONG).show();
    }

    private void actionShare() {
        if (doc != null) {
            view1.save();
            // Here the export is written to a file handed to the callback. That file is exposed as
            // a content URI through the FileProvider authority formed by the package name plus
            // .stdfileprovider, and the URI is passed to the share chooser.
            PDFExport.export(this, doc.filename, (outputFile) -> {
                Uri contentUri = FileProvider.getUriForFile(this, getPackageName() + ".stdfileprovider", outputFile);
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                shareIntent.setType("application/pdf");
                startActivity(Intent.createChooser(shareIntent, getString(R.string.dlg_export_pdf_title3)));
            });
        } else Toast.makeText(this, R.string.toast_no_doc_opened, Toast.LENGTH_LONG).show();
    }

    @OnLongClick(R.id.btnMenu2)
    boolean actionOpen2() {
        actionOpen();
        return true;
    }

    @Optional
    @OnClick(R.id.btnDebug)
    void debugAction() {
        view1.renderFine();
    }

    boolean actionSettings() {
        Intent intent = new Intent(this, SettingsActivity.class);
        // The result comes back as RC_SETTINGS, which re-applies all settings whatever the result
        // code.
        startActivityForResult(intent, RC_SETTINGS);
        return true;
    }


    /**
     * If a handler exists for the vendor-specific pick action, that action is offered with the
     * standard GET_CONTENT picker added as an extra choice; otherwise only the standard picker is
     * used. If no activity can start, a toast is shown instead.
     */
    void openFilePicker(String mimeType, int requestCode) {
        Intent openIntent = new Intent(Intent.ACTION_GET_CONTENT);
        openIntent.setType(mimeType);
        openIntent.addCategory(Intent.CATEGORY_OPENABLE);
        Intent vendorPickIntent = new Intent("com.sec.android.app.myfiles.PICK_DATA");
        vendorPickIntent.putExtra("CONTENT_TYPE", mimeType);
        vendorPickIntent.addCategory(Intent.CATEGORY_DEFAULT);
        Intent chooserIntent = null;
        if (getPackageManager().resolveActivity(vendorPickIntent, 0) != null) { //SAMSUNG
            chooserIntent = Intent.createChooser(vendorPickIntent, getString(R.string.dlg_openfile_title));
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{openIntent});
        } else
            chooserIntent = Intent.createChooser(openIntent, getString(R.string.dlg_openfile_title));
        try {
            startActivityForResult(chooserIntent, requestCode);
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(getApplicationContext(), "No suitable File Manager was found.", Toast.LENGTH_SHORT).show();
        }
    }

    private void fileNotFoundDialog(String filename) {
        // Not cancelable, so the user must choose: open another document, retry the same path, or
        // forget it. Forgetting removes DocID, so the next start won't try to load it, and it also
        // clears doc.
        dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.dlg_fnf_title)
                .setMessage(getString(R.string.dlg_fnf_msg, Utils.printoutPDFFilename(filename, this)))
                .setCancelable(false)
                .setPositiveButton(R.string.dlg_fnf_btn_open, (d, w) -> actionOpen())
                .setNegativeButton(R.string.dlg_fnf_btn_reopen, (d, w) -> openDoc(Uri.fromFile(new File(filename))))
                .setNeutralButton(R.string.dlg_fnf_btn_forget, (d, w) -> {
                    prefs.edit().remove("DocID").apply();
                    this.doc = null;
                    switchOpen2Visibility();
                })
                .show();
    }

    private void loadSettings() {
        // A color of 0 is fully transparent, so the transparent option gives every listed control
        // a clear background.
        int bgColor = prefs.getBoolean("TransparentButtonsBackground", false) ? 0 : com.dortatix.sketchinglibrary.Utils.getAttributeColor(this, R.attr.buttonBackgroundColor1);
        for (int id : new int[]{R.id.tvZoom, R.id.tvPage, R.id.btnMenu2, R.id.btnUp, R.id.btnDown, R.id.btnExitFullscreen,
                R.id.btnDebug, R.id.editPanel1}) {
            findViewById(id).setBackgroundColor(bgColor);
        }
        for (int id : new int[]{R.id.btnUp, R.id.btnDown}) {
            findViewById(id).setVisibility(prefs.getBoolean("ShowUpDownButtons", true) ? View.VISIBLE : View.GONE);
        }
        actionFullScreen(prefs.getBoolean("FullscreenEnabled", false));
        findViewById(R.id.editPanel1).setVisibility(prefs.getBoolean("DisplayUndoRedoPanel", true) ?  View.VISIBLE : View.GONE);
        // Extra bottom padding is 8 dp converted by screen density, for example 16 px at density
        // 2.
        if (prefs.getBoolean("RiseToolbarInLandscape", false) &&
                (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE))
        findViewById(R.id.toolbar1).setPadding(0,0,0,(int)(8*getResources().getDisplayMetrics().density));
        View btnDebug = findViewById(R.id.btnDebug);
        com.dortatix.sketchinglibrary.Utils.readDebugInfoLevel(prefs);
        btnDebug.setVisibility(View.GONE);
    }

    /**
     * Called after each change to doc so that the second open button appears only when no document
     * is open.
     */
    private void switchOpen2Visibility() {
        findViewById(R.id.btnOpen2).setVisibility((doc == null) ? View.VISIBLE : View.GONE);
    }

    private void showLoadingPlate(String filename) {
        ((TextView)findViewById(R.id.tvLoadingDoc)).setText(getString(R.string.plate_opening_doc,new File(filename).getName()));
        progressBar.setVisibility(View.VISIBLE);
    }
}
