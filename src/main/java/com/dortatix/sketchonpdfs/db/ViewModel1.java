package com.dortatix.sketchonpdfs.db;

import android.app.Application;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Operations for DB.
 */
public class ViewModel1 extends AndroidViewModel {
    private final DocDAO mDocDAO;
    private final LiveData<List<Doc>> mDocList;
    private final MutableLiveData<Doc> mDoc;

    /**
     * Sets up the DAO and the filtered document list.
     *
     * @param application application used to open the database
     */
    public ViewModel1(Application application) {
        super(application);
        mDocDAO = AppDatabase.getAppDatabase(application).docDAO();
        mDoc = new MutableLiveData<>();

        filter = new MutableLiveData<>();
        // Seeds the filter before the switchMap is built, so the list starts unfiltered.
        // filterDocs uses setValue, so this constructor and every later call must run on the main
        // thread.
        filterDocs("");

        // Re-queries whenever the filter changes; the empty string returns the full sorted list
        // and any other value runs a substring search.
        mDocList = Transformations.switchMap(
                filter,
                (input) -> {
                    if ("".equals(input)) {
                        return mDocDAO.loadAllSorted();
                    } else {
                        return mDocDAO.loadBySubstring(input);
                    }
                });
    }

    /**
     * Async operation, so get live data (that updates later)
     *
     * @return the most recently loaded document
     */
    public LiveData<Doc> getDoc() {
        return mDoc;
    }

    /**
     * Registers a file without changing its last opened time and without publishing anything to
     * getDoc observers.
     */
    public void addDoc(Uri uri) {
        AsyncTask.execute(
                () -> {
                    String filename = uri.getPath();
                    Doc doc = mDocDAO.load(filename);

                    // Saves only when no entry exists for this path, so repeated calls create no
                    // duplicates.
                    if (doc == null) {
                        doc = new Doc();
                        doc.filename = filename;
                        doc.id = mDocDAO.save(doc);
                    }
                });
    }

    /**
     * Get document from DB, creating it if absent and updating its last opened time.
     *
     * @param uri uri to load
     */
    public void loadDoc(Uri uri) {
        AsyncTask.execute(
                () -> {
                    // find entry
                    String filename = uri.getPath();
                    Doc doc = mDocDAO.load(filename);
                    if (doc == null) {
                        // create it if not present
                        doc = new Doc();
                        doc.filename = filename;
                        doc.lastOpened = new Date();
                        doc.id = mDocDAO.save(doc);
                    } else {
                        // update new timestamp
                        mDocDAO.updateLastOpened(doc.id, new Date());
                    }

                    // set as retrieved value
                    mDoc.postValue(doc);
                });
    }

    /**
     * Load document from DB.
     *
     * @param id Doc ID
     */
    public void load(long id) {
        AsyncTask.execute(() -> {
            Doc doc = mDocDAO.load(id);
            // Posts null when no doc has this id.
            mDoc.postValue(doc);
        });
    }

    /**
     * Delete doc with given id.
     */
    public void deleteDoc(long id) {
        AsyncTask.execute(() -> mDocDAO.delete(id));
    }

    /**
     * Updates last position into Doc db entry
     */
    public void updatePosition(Doc doc) {
        // Reads the doc's fields when the background task runs, not when this method is called.
        AsyncTask.execute(() -> mDocDAO.updatePosition(doc.id, doc.pageIndex, doc.x, doc.y, doc.zoom));
    }

    /**
     * @return List of documents to show as recently used.
     */
    public LiveData<List<Doc>> getDocList() {
        return mDocList;
    }

    private MutableLiveData<String> filter;

    /**
     * Used to search for substring of existing docs
     *
     * @param substring filter to apply to DB (default: show all)
     */
    public void filterDocs(String substring) {
        filter.setValue(substring);
    }

    /**
     * Repeats full passes until a pass finds no filename with more than one entry; each hit keeps
     * the current doc, deletes the others and restarts from a fresh list, because the one being
     * iterated is stale after deletions.
     */
    public void DEBUGremoveDupes() {
        AsyncTask.execute(
                () -> {
                    boolean done = false;
                    while (!done) {
                        done = true;
                        for (Doc doc : mDocDAO.loadList()) {
                            List<Doc> sameName = mDocDAO.loadList(doc.filename);
                            if (sameName.size() > 1) {
                                // we have duplicates
                                for (Doc duplicate : sameName) {
                                    if (duplicate.id != doc.id) {
                                        mDocDAO.delete(duplicate.id);
                                    }
                                }
                                done = false;
                                break;
                            }
                        }
                    }
                });
    }
}
