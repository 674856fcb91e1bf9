/*
 * Shows every page of one PDF as a numbered thumbnail and marks the page that is currently open.
 * The constructor opens the document through the shared SketchOnPdfsApp.util and wraps it in one
 * PDFPage, which all binds then use. If opening fails, pageCount is 0 and the list stays empty.
 * Each bind asks openPageCompact for the page. Its callback copies the low-resolution image, draws
 * onto it at thumbnail scale, and posts the result to the main thread, where it is shown only if
 * the holder still shows that page. A tap passes the zero-based page index to OpenPageListener.
 */
package com.dortatix.sketchonpdfs.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.dortatix.sketchonpdfs.R;
import com.dortatix.sketchonpdfs.SketchOnPdfsApp;
import com.dortatix.sketchonpdfs.Utils;
import com.dortatix.sketchonpdfs.core.PDFPage;
import com.dortatix.sketchonpdfs.core.PDFUtil;

import java.util.concurrent.Future;

class ThumbsAdapterPages extends RecyclerView.Adapter<ThumbsAdapterPages.ViewHolder> {

    private final OpenPageListener openPageListener;
    private PDFPage pdfPage;
    /**
     * A zero-based index, compared directly with adapter positions.
     */
    private final int currentPage;
    private int pageCount;
    private final boolean darkMode;

    public ThumbsAdapterPages(Context context, String filename, int currentPage, OpenPageListener openPageListener) {
        this.openPageListener = openPageListener;
        this.currentPage = currentPage;
        try {
            Uri uri = Uri.parse(filename);
            PDFUtil util = SketchOnPdfsApp.util;
            util.openDoc(uri, context);
            pdfPage = new PDFPage(0, util);
            pageCount = util.getPageCount();
        } catch (Exception e) {
            Log.i("MyApp", e.toString());
            pageCount = 0;
        }
        darkMode = Utils.isDarkModeOn(context);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listitem_thumb_page, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The document is fixed for the adapter's lifetime, so the position alone tells whether
        // the holder already shows this page.
        if (holder.loadingPosition >= 0 && holder.loadingPosition == position) {
            return;
        }
        if (holder.task != null && !holder.task.isDone()) {
            holder.task.cancel(true);
        }
        holder.loadingPosition = position;
        // The label is one-based: position 0 shows "1".
        holder.tvTitle.setText(String.valueOf(position + 1));
        holder.ivOpenIndicator.setVisibility(position == currentPage ? View.VISIBLE : View.GONE);
        holder.ivThumb.setImageBitmap(null);
        holder.progressBar.setVisibility(View.VISIBLE);

        final int loadingPosition = position;
        holder.task = pdfPage.openPageCompact(position, () -> {

            // The page size is copied from the shared pdfPage when the callback starts.
            PointF finalPageSize = new PointF(pdfPage.finalPageSize.x, pdfPage.finalPageSize.y);
            // A new bitmap the size of bmpLow, which is then drawn into it. The holder shows this
            // copy, not bmpLow itself.
            Bitmap bmp = Bitmap.createBitmap(pdfPage.bmpLow.getWidth(), pdfPage.bmpLow.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bmp);

            c.drawBitmap(pdfPage.bmpLow, 0, 0, PDFPage.getBitmapPaint(darkMode));

            // Converts page units to bitmap pixels. Example: with a bitmap 300 wide, a page width
            // of 600 and pt2px of 2, the scale is 300 / 1200 = 0.25.
            float scale = bmp.getWidth() / (finalPageSize.x * Utils.pt2px());

            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            pdfPage.renderSinglePath3(c, matrix, 0);

            // Views are only changed on the main thread, and only if the holder was not rebound to
            // another page in the meantime.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (holder.loadingPosition == loadingPosition) {
                    holder.ivThumb.setImageBitmap(bmp);
                    holder.progressBar.setVisibility(View.GONE);
                }
            });
        }, darkMode);

    }


    @Override
    public int getItemCount() {
        return pageCount;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.ivPageThumb) ImageView ivThumb;
        @BindView(R.id.ivOpenIndicator) ImageView ivOpenIndicator;
        @BindView(R.id.tvPageNum) TextView tvTitle;
        @BindView(R.id.pb1) ProgressBar progressBar;
        int loadingPosition;
        Future<?> task;

        public ViewHolder(View v) {
            super(v);
            ButterKnife.bind(this, v);
            // -2 never equals a position, so the first bind always loads.
            loadingPosition = -2;
        }

        @OnClick({R.id.ivPageThumb, R.id.tvPageNum})
        void imageClick() {
            int pos = getAdapterPosition();
            // getAdapterPosition can be -1, so it is checked before the index is passed to the
            // listener.
            if (pos >= 0 && pos < pageCount && openPageListener != null) {
                openPageListener.open(pos);
            }
        }
    }

    interface OpenPageListener {
        void open(int pageNo);
    }

}
