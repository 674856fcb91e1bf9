/*
 * Lists documents as rows that show a first-page thumbnail, a title with its folder, and either
 * the page count or the reading progress. setDataSet feeds in DataItem lists and diffs them
 * against the current list. onBindViewHolder fills in the text at once and queues a first-page
 * render on a single background thread. The render result is posted back to the main thread and is
 * shown only if the holder still shows that position. A tap on the thumbnail or the title sets
 * closingPhase, which makes later binds and queued renders do nothing, and then passes the file
 * name to OpenDocListener.
 */
package com.dortatix.sketchonpdfs.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStoreOwner;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.dortatix.sketchinglibrary.utils.ColorConversion;
import com.dortatix.sketchonpdfs.R;
import com.dortatix.sketchonpdfs.SketchOnPdfsApp;
import com.dortatix.sketchonpdfs.Utils;
import com.dortatix.sketchonpdfs.core.PDFUtil;
import com.dortatix.sketchonpdfs.db.Doc;
import com.dortatix.sketchonpdfs.db.ViewModel1;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

class ThumbsAdapterFiles extends RecyclerView.Adapter<ThumbsAdapterFiles.ViewHolder> {

    private final OpenDocListener openDocListener;
    private List<DataItem> mDataSet;
    /**
     * One worker thread, so thumbnail renders run one at a time in the order they were submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final boolean darkMode;
    /**
     * Becomes true once a document is opened, and nothing here sets it back to false.
     */
    private boolean closingPhase;

    public ThumbsAdapterFiles(OpenDocListener openDocListener, Context context) {
        this.openDocListener = openDocListener;
        mDataSet = new ArrayList<>();
        closingPhase = false;
        darkMode = Utils.isDarkModeOn(context);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listitem_thumb_doc, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        if (closingPhase) { return; }
        final DataItem item = mDataSet.get(position);
        // A holder already showing this position's file skips rebinding, so a running or finished
        // render is not thrown away; -2 from the constructor never matches.
        if (holder.loadingPosition >= 0 && holder.loadingPosition == position
                && item.filename.equals(holder.loadingFile)) {
            return;
        }
        holder.loadingPosition = position;
        holder.loadingFile = item.filename;
        // cancel(true) interrupts the render for the file this holder showed before. A task that
        // has already finished is left alone.
        if (holder.loadTask != null && !holder.loadTask.isDone()) {
            holder.loadTask.cancel(true);
        }
        final File file = new File(item.filename);
        final Doc boundDoc = item.doc;
        // Example: "/x/Books/a.pdf" gives "a.pdf\nBooks/", while an imported file gets the
        // imported-folder label instead. A bare name with no parent gives just "a.pdf".
        String titleText = file.getName();
        boolean isImported = false;
        if (file.getParentFile() != null) {
            isImported = Utils.isImported(file);
            if (!isImported) {
                titleText += "\n" + file.getParentFile().getName() + "/";
            } else {
                titleText += "\n" + holder.tvTitle.getContext().getString(R.string.importedFolder);
            }
        }
        holder.tvTitle.setText(titleText);
        holder.ivThumb.setImageBitmap(null);
        holder.progressBar.setVisibility(View.VISIBLE);
        holder.tvPages.setVisibility(View.INVISIBLE);
        // Only imported files pass true for the delete entry of the menu.
        final boolean canDelete = isImported;
        holder.btnThumbMenu.setOnClickListener(view ->
                new Utils.MenuBuilder(view.getContext())
                .setTitle(holder.btnThumbMenu.getContext().getString(R.string.ctxt_menu_thumbnail_title))
                .add(holder.btnThumbMenu.getContext().getString(R.string.ctxt_menu_thumbnail_info), () -> {
                    // The position is read when the entry is tapped, not when the row was bound,
                    // so the entry acts on the item the row shows at that moment.
                    Doc doc = mDataSet.get(holder.getAdapterPosition()).doc;
                    MainActivity.infoDialog(view.getContext(), doc.filename, doc.pageIndex, "");
                })
                .add(canDelete, holder.btnThumbMenu.getContext().getString(R.string.ctxt_menu_thumbnail_delete), () ->
                        new AlertDialog.Builder(view.getContext())
                        .setTitle(R.string.dlg_thumb_delete_title)
                        .setMessage(holder.btnThumbMenu.getContext().getString(R.string.dlg_thumb_delete_msg, file.getName()))
                        .setPositiveButton(R.string.dlg_thumb_delete_delete, (dialog, id) -> {
                            // A file that stays is reported, and its row and list item are kept.
                            if (!file.delete() && file.exists()) {
                                Toast.makeText(view.getContext(), "Error on delete document \"" + file.getName() + "\"", Toast.LENGTH_LONG).show();
                                return;
                            }
                            // the document's database row goes too, or the list shows it again
                            new ViewModelProvider((ViewModelStoreOwner) view.getContext()).get(ViewModel1.class)
                                    .deleteDoc(mDataSet.get(holder.getAdapterPosition()).doc.id);
                            Toast.makeText(view.getContext(), view.getContext().getString(R.string.dlg_thumb_delete_toast, file.getName()), Toast.LENGTH_LONG).show();
                            // The list entry is removed before notifyItemRemoved, so the item
                            // count the RecyclerView sees already matches the data.
                            mDataSet.remove(holder.getAdapterPosition());
                            notifyItemRemoved(holder.getAdapterPosition());
                        })
                        .setNegativeButton(R.string.dlg_thumb_delete_cancel, null)
                        .show()
                )
                .show()
        );
        // This copy of the position is what the posted result is checked against.
        final int loadingPosition = position;
        // Render the first page in the background; the result is only shown if the holder still shows this position
        holder.loadTask = executor.submit(() -> {
            if (closingPhase) { return; }
            // If rendering throws, the row still finishes: the image is set to null and the page
            // text shows "-1".
            int pageCount = -1;
            Bitmap bmp = null;
            try {
                PDFUtil.FirstPage firstPage = SketchOnPdfsApp.util.renderFirstPage(file, 500, 1.5f);
                bmp = firstPage.bitmap;
                pageCount = firstPage.pageCount;
            } catch (Exception e) {
                Log.i("MyApp", e.toString());
            }
            // The saved page index is used only for a document that has been opened before,
            // meaning lastOpened is non-null.
            final int lastPage = (boundDoc != null && boundDoc.lastOpened != null) ? boundDoc.pageIndex : -1;
            final int fPageCount = pageCount;
            final Bitmap fbmp = bmp;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (holder.loadingPosition == loadingPosition) {
                    holder.ivThumb.setImageBitmap(fbmp);
                    holder.progressBar.setVisibility(View.GONE);
                    // Example: pageIndex 4 in a 20-page file formats the read-progress string with
                    // 5 and 20, while a document never opened shows just "20".
                    holder.tvPages.setText(lastPage < 0 ? String.valueOf(fPageCount) : holder.tvTitle.getContext().getString(R.string.document_title_pages_read, lastPage + 1, fPageCount));
                    holder.tvPages.setVisibility(View.VISIBLE);
                }
            });
        });
    }

    /**
     * Maps an index to a readable label. An in-range index gives the file name and -2, the
     * holder's starting value, gives "new". Any other index gives a range message, for example "no
     * data for 7 in (0-5)" when 5 items are present.
     */
    private String describeItemForDebug(int item) {
        if (mDataSet == null) { return "empty"; }
        if (item >= 0 && item < mDataSet.size()) {
            return new File(mDataSet.get(item).filename).getName();
        }
        if (item == -2) { return "new"; }
        return "no data for " + item + " in (0-" + mDataSet.size() + ")";
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.ivPageThumb) ImageView ivThumb;
        @BindView(R.id.tvDocTitle) TextView tvTitle;
        @BindView(R.id.tvDocPages) TextView tvPages;
        @BindView(R.id.pb1) ProgressBar progressBar;
        @BindView(R.id.btnThumbMenu) ImageButton btnThumbMenu;
        /**
         * The pending or finished render for this row, kept so that a rebind can cancel it.
         */
        Future<?> loadTask;
        /**
         * The position this holder was last bound to. Async results are compared against it before
         * they touch the views.
         */
        int loadingPosition;
        /** The file last bound, so a reused position with another file is bound again. */
        String loadingFile;

        public ViewHolder(View v) {
            super(v);
            ButterKnife.bind(this, v);
            // -2 is never a valid position, so the first bind always runs.
            loadingPosition = -2;
            // darkMode is read once in the adapter constructor, so every holder gets the same
            // filter.
            if (darkMode) {
                ivThumb.setColorFilter(ColorConversion.getFilterNegative());
            }
        }

        @OnClick({R.id.ivPageThumb, R.id.tvDocTitle})
        void imageClick() {
            // getAdapterPosition can be -1 while the row is being removed, so it is checked
            // against the list bounds.
            int pos = getAdapterPosition();
            if (pos >=0 && pos < mDataSet.size() && openDocListener != null) {
                closingPhase = true;
                openDocListener.open(mDataSet.get(pos).filename);
            }
        }
    }

    /**
     * Pairs a file path with its database row. The constructor reads doc.filename, so doc must not
     * be null here.
     */
    static class DataItem {
        String filename;
        Doc doc;

        public DataItem(Doc doc) {
            this.filename = doc.filename;
            this.doc = doc;
        }


        @Override
        public String toString() {
            return doc + " " + filename;
        }
    }

    /**
     * A null list is ignored and keeps the current rows.
     */
    public void setDataSet(final List<DataItem> list) {
        if (list == null) {
            return;
        }
        if (mDataSet == null) {
            mDataSet = list;
            notifyItemRangeInserted(0, list.size());
        } else {
            // The diff runs against the old contents before they are replaced. Items match by
            // filename and contents match by doc id; when either doc is null, the comparison falls
            // back to DataItem.equals, which DataItem does not override.
            DiffUtil.calculateDiff(new DiffUtil.Callback() {
                @Override
                public int getOldListSize() {
                    return mDataSet.size();
                }

                @Override
                public int getNewListSize() {
                    return list.size();
                }

                @Override
                public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                    return list.get(newItemPosition).filename.equals(mDataSet.get(oldItemPosition).filename);
                }

                @Override
                public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                    DataItem newItem = list.get(newItemPosition);
                    DataItem oldItem = mDataSet.get(oldItemPosition);
                    if (newItem.doc == null || oldItem.doc == null) {
                        return newItem.equals(oldItem);
                    }
                    return newItem.doc.id == oldItem.doc.id;
                }
            }).dispatchUpdatesTo(ThumbsAdapterFiles.this);
            // The list is refilled in place with the new elements, so the adapter keeps its own
            // list object rather than holding the caller's.
            mDataSet.clear();
            mDataSet.addAll(list);
        }
    }

    interface OpenDocListener {
        void open(String filename);
    }
}
