/*
 * Renders PDF pages to ARGB bitmaps through Android's PdfRenderer, which reads from a
 * ParcelFileDescriptor. The renderer and its descriptor are held as a pair of fields, and close()
 * replaces them together. Both openDoc and renderFirstPage call close() and then open a new pair,
 * so after a preview the fields point at the preview file, and openPage and render read from it.
 * All field access and page rendering happen under the inherited lockObj.
 */
package com.dortatix.sketchonpdfs.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.dortatix.sketchonpdfs.Utils;

import java.io.File;
import java.io.IOException;

public class PDFUtilSysLib extends PDFUtil {

    private PdfRenderer mPdfRenderer;
    private ParcelFileDescriptor mFileDescriptor;

    @Override
    public void openDoc(Uri uri, Context context) throws IOException {
        Utils.logCrashlytics("PDFUtil sys openDoc start");
        synchronized (lockObj) {
            close();

            // If the resolver returns null, no renderer is created. openPage then returns null
            // because mPdfRenderer stays null.
            mFileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
            if (mFileDescriptor != null) {
                mPdfRenderer = new PdfRenderer(mFileDescriptor);
                pageCount = mPdfRenderer.getPageCount();
                filename = Utils.getFileName(uri, context);
            }
        }
        Utils.logCrashlytics("PDFUtil sys openDoc end pages=" + pageCount);
    }

    //Close the current renderer and its file descriptor
    private void close() throws IOException {
        if (mPdfRenderer != null) {
            mPdfRenderer.close();
            mPdfRenderer = null;
        }
        if (mFileDescriptor != null) {
            mFileDescriptor.close();
            mFileDescriptor = null;
        }
    }

    public Bitmap openPage(int index, PageDetailsCallback pageDetailsCallback) {
        synchronized (lockObj) {
            // Checks the index against the renderer's own page count, not the cached pageCount.
            if (mPdfRenderer == null || (index < 0) || (!(mPdfRenderer.getPageCount() > index))) {
                return null;
            }

            final PdfRenderer.Page page = mPdfRenderer.openPage(index);
            // The page is measured before the bitmap exists, so the callback receives the size
            // that the bitmap will have.
            pageDetailsCallback.loaded(page.getWidth(), page.getHeight(), new Matrix());
            final Bitmap bmp = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
            page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            // PdfRenderer allows only one open page at a time, so the page must be closed before
            // the next openPage call.
            page.close();
            return bmp;
        }
    }

    public Bitmap render(Matrix mat, int width, int height, int index) {
        final Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        synchronized (lockObj) {
            final PdfRenderer.Page page = mPdfRenderer.openPage(index);
            // The clip spans the whole target bitmap, and mat decides which part of the page lands
            // in it.
            final Rect pageRect = new Rect(0, 0, width, height);
            page.render(bmp, pageRect, mat, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            page.close();
        }
        return bmp;
    }

    @Override
    public FirstPage renderFirstPage(File file, int max_image_width, float max_image_aspect) throws IOException {
        //Render first page to use as preview image
        FirstPage firstPageResult = new FirstPage();
        synchronized (lockObj) {
            // Releases any open document, because this method reuses the same renderer fields.
            close();
            mFileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            if (mFileDescriptor != null) {
                mPdfRenderer = new PdfRenderer(mFileDescriptor);
                firstPageResult.pageCount = mPdfRenderer.getPageCount();
                final PdfRenderer.Page firstPage = mPdfRenderer.openPage(0);
                int pageWidth = firstPage.getWidth();
                int pageHeight = firstPage.getHeight();
                float scaling = 1.0f;
                // For example, with limit 300 and aspect 1.5, an 800x600 page gives min(0.375,
                // 0.75) = 0.375 and becomes 300x225.
                if (pageWidth > max_image_width || pageHeight > max_image_width * max_image_aspect) {
                    scaling = Math.min(max_image_width * 1.0f / pageWidth, max_image_width * max_image_aspect / pageHeight);
                }
                // Casting to int truncates, so a scaled size can be one pixel smaller than the
                // exact product.
                pageWidth = (int) (pageWidth * scaling);
                pageHeight = (int) (pageHeight * scaling);
                firstPageResult.bitmap = Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.ARGB_8888);
                final Rect pageRect = new Rect(0, 0, pageWidth, pageHeight);
                // With a null transform, the page is drawn to fit the scaled bitmap.
                firstPage.render(firstPageResult.bitmap, pageRect, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                firstPage.close();
            }
        }
        return firstPageResult;
    }

}
