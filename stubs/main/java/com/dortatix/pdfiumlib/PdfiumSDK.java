// Stand-in for the PdfiumSDK PDF renderer library (com.dortatix.pdfiumlib), used below API 28 and
// not available here: page count and page sizes are read with OpenPDF, pages render plain white.
package com.dortatix.pdfiumlib;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;

import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.RandomAccessFileOrArray;

import java.io.File;
import java.io.IOException;

public class PdfiumSDK {
    private final PdfReader reader;

    public PdfiumSDK(File file) throws IOException {
        reader = new PdfReader(new RandomAccessFileOrArray(file.getAbsolutePath()), null);
    }

    public int getPageCount() {
        return reader.getNumberOfPages();
    }

    public void closeDocument() {
        reader.close();
    }

    /**
     * Hands the page size in points to the callback and renders the page into the bitmap it returns.
     */
    public Bitmap renderPage(int pageIndex, BitmapCallback callback) {
        int pageNum = pageIndex + 1;
        Rectangle size = reader.getCropBox(pageNum);
        if (reader.getPageRotation(pageNum) % 180 != 0) {
            size = size.rotate();
        }
        Bitmap bitmap = callback.createBitmap(size.getWidth(), size.getHeight());
        bitmap.eraseColor(Color.WHITE);
        return bitmap;
    }

    public void render(int pageIndex, Bitmap target, Matrix pageToBitmap) {
        target.eraseColor(Color.WHITE);
    }

    public interface BitmapCallback {
        Bitmap createBitmap(float width, float height);
    }
}
