/*
 * Lays out and writes a one-page PDF for the Android print framework from a VectorData snapshot
 * and the on-screen rectangle. onLayout records the chosen PrintAttributes and reports a single
 * page. onWrite, which the framework calls after layout, builds a PrintedPdfDocument from those
 * attributes. It fills the background, draws the grid under a uniform scale and then the strokes,
 * and streams the PDF to the given descriptor.
 */
package com.dortatix.sketchinglibrary.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.pdf.PrintedPdfDocument;

import com.dortatix.sketchinglibrary.RenderUtils;
import com.dortatix.sketchinglibrary.VectorDrawableView;
import com.dortatix.sketchinglibrary.data.VectorData;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Prints what the view shows (screenRect) on one page: the background colour when kept, the grid
 * and the strokes, scaled to fit the printable area.
 */
public class VDPrintDocumentAdapter extends PrintDocumentAdapter {
    private final Context context;
    private final String jobName;
    private final Rect screenRect;
    private final VectorData vd;
    private final boolean keepBackground;
    /**
     * Set by onLayout and read by onWrite, so it holds the attributes of the latest layout.
     */
    private PrintAttributes attributes;

    public VDPrintDocumentAdapter(Context context, String jobName, Rect screenRect, VectorData vd, boolean keepBackground) {
        this.context = context;
        this.jobName = jobName;
        this.screenRect = screenRect;
        this.vd = vd;
        this.keepBackground = keepBackground;
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
        // Stored before the cancel check so a later write still sees the newest paper size and
        // margins.
        attributes = newAttributes;
        if (cancellationSignal.isCanceled()) {
            callback.onLayoutCancelled();
            return;
        }
        PrintDocumentInfo info = new PrintDocumentInfo.Builder(jobName)
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .setPageCount(1)
                .build();
        // Reports the content as changed when the attributes differ; on the first layout
        // oldAttributes is null, so equals is false and the document counts as changed.
        callback.onLayoutFinished(info, !newAttributes.equals(oldAttributes));
    }

    @Override
    public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {
        PrintedPdfDocument pdf = new PrintedPdfDocument(context, attributes);
        try {
            // The requested page ranges are not consulted: page 0 is drawn and the result claims
            // all pages.
            PdfDocument.Page page = pdf.startPage(0);
            // the page canvas starts at the top left of the printable area
            Rect content = page.getInfo().getContentRect();
            // Same size as the content rectangle but moved to the origin, matching the page
            // canvas's coordinates.
            Rect printableArea = new Rect(0, 0, content.width(), content.height());
            Canvas canvas = page.getCanvas();
            if (keepBackground)
                canvas.drawColor(vd.layout.backgroundColor);

            // the grid is drawn in screen pixels, scaled like the strokes
            float scale = Math.min((float) printableArea.right / screenRect.right, (float) printableArea.bottom / screenRect.bottom);
            Paint gridPaint = new Paint();
            gridPaint.setColor(Color.LTGRAY);
            // save and restore keep this scale off the stroke rendering, which receives the
            // unscaled canvas together with both rectangles.
            canvas.save();
            canvas.scale(scale, scale);
            VectorDrawableView.drawBackgroundGrid(canvas, vd.layout.x, vd.layout.y, vd.layout.zoom, screenRect, vd.layout.grid2,
                    screenRect.width(), screenRect.height(), context, gridPaint, true);
            canvas.restore();

            // same mapping as the view: screen = x * zoom + layout.x + width / 2
            RenderUtils.renderSinglePath3Print(canvas, printableArea, screenRect, vd.vectorData,
                    vd.layout.x + screenRect.width() / 2.0f, vd.layout.y + screenRect.height() / 2.0f, vd.layout.zoom);
            pdf.finishPage(page);

            // Checked once the page is drawn, before any bytes reach the destination.
            if (cancellationSignal.isCanceled()) {
                callback.onWriteCancelled();
                return;
            }
            pdf.writeTo(new FileOutputStream(destination.getFileDescriptor()));
            callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
        } catch (IOException e) {
            callback.onWriteFailed(e.toString());
        } finally {
            // Runs on success, on failure and on the cancelled return alike, so the document is
            // always closed.
            pdf.close();
        }
    }
}
