/*
 * Renders PDF pages to ARGB bitmaps through PdfiumSDK: openPage draws a whole page at its own
 * size, render draws a page through a caller-supplied matrix into a bitmap of the caller's size,
 * and renderFirstPage makes a scaled preview of page 0 from another file. Every access to a
 * document runs under the inherited lockObj, so openDoc can swap documents while another thread
 * renders. render needs a successful openDoc first.
 */
package com.dortatix.sketchonpdfs.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;

import com.dortatix.pdfiumlib.PdfiumSDK;
import com.dortatix.sketchonpdfs.Utils;

import java.io.File;
import java.io.IOException;

public class PDFUtilOwnLib extends PDFUtil {

    /**
     * The document opened by openDoc. It is replaced on each openDoc, and the old one is closed
     * first.
     */
    private PdfiumSDK document;

    @Override
    public void openDoc(Uri uri, Context context) throws IOException {
        Utils.logCrashlytics("PDFUtil own openDoc start");
        synchronized (lockObj) {
            if (document != null) {
                document.closeDocument();
                document = null;
            }

            // The URI's path is opened directly as a local file; no content resolver is involved.
            document = new PdfiumSDK(new File(uri.getPath()));
            pageCount = document.getPageCount();
            filename = Utils.getFileName(uri, context);
        }
        Utils.logCrashlytics("PDFUtil own openDoc end pages=" + pageCount);
    }

    @Override
    public Bitmap openPage(int pageIndex, PageDetailsCallback pageDetailsCallback) {
        synchronized (lockObj) {
            // Returns null when no document is open or the index is outside 0..pageCount-1.
            if (document == null || (pageIndex < 0) || (!(pageCount > pageIndex))) {
                return null;
            }
            return document.renderPage(pageIndex, (width, height) -> {
                // Reports the page size with an identity matrix. The bitmap is then sized to the
                // page, with fractional sizes truncated.
                pageDetailsCallback.loaded(width, height, new Matrix());
                return Bitmap.createBitmap((int) width, (int) height, Bitmap.Config.ARGB_8888);
            });
        }
    }

    @Override
    public Bitmap render(Matrix mat, int width, int height, int index) {
        final Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        synchronized (lockObj) {
            document.render(index, bmp, mat);
        }
        return bmp;
    }

    @Override
    public FirstPage renderFirstPage(File file, int max_image_width, float max_image_aspect) throws IOException {
        //Render first page to use as preview image
        FirstPage firstPageResult = new FirstPage();
        synchronized (lockObj) {
            // A separate document is used, so the open one and its page count are left untouched.
            // The finally block closes it even if rendering throws.
            PdfiumSDK previewDoc = new PdfiumSDK(file);
            try {
                firstPageResult.pageCount = previewDoc.getPageCount();

                firstPageResult.bitmap = previewDoc.renderPage(0, (width, height) -> {
                    int pageWidth = (int) width;
                    int pageHeight = (int) height;
                    float scaling = 1.0f;
                    // With max_image_width 300 and aspect 1.5, a 600x800 page gets min(0.5,
                    // 0.5625) = 0.5 and becomes 300x400. Pages that already fit keep scale 1.
                    if (pageWidth > max_image_width || pageHeight > max_image_width * max_image_aspect) {
                        scaling = Math.min(max_image_width * 1.0f / pageWidth, max_image_width * max_image_aspect / pageHeight);
                    }
                    return Bitmap.createBitmap((int) (pageWidth * scaling), (int) (pageHeight * scaling), Bitmap.Config.ARGB_8888);
                });
            } finally {
                previewDoc.closeDocument();
            }
        }
        return firstPageResult;
    }

}
