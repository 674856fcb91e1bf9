// Stand-in for the native PDF writer behind android.graphics.pdf.PdfDocument (and so PrintedPdfDocument),
// which does not run under Robolectric: each page is drawn on a bitmap of the page size, its canvas
// starting at the content rect as the native one does, and writeTo writes the pages as images with OpenPDF.
package com.dortatix.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;

import com.lowagie.text.Document;
import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfWriter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    private final List<PdfDocument.PageInfo> pages = new ArrayList<>();
    private final List<Bitmap> bitmaps = new ArrayList<>();

    @Implementation
    protected void __constructor__() {
    }

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        Bitmap bitmap = Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFFFFFFFF);
        bitmaps.add(bitmap);
        Canvas canvas = new Canvas(bitmap);
        Rect content = info.getContentRect();
        canvas.clipRect(content);
        canvas.translate(content.left, content.top);
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, canvas), ClassParameter.from(PdfDocument.PageInfo.class, info));
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        pages.add(page.getInfo());
    }

    @Implementation
    protected List<PdfDocument.PageInfo> getPages() {
        return pages;
    }

    /** The pages as RGB images, one page of the bitmap's size (in points) each. */
    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        Document document = new Document();
        PdfWriter.getInstance(document, out).setCloseStream(false);
        // A page that was started but not finished is skipped. The platform's writeTo throws
        // IllegalStateException instead.
        for (Bitmap bitmap : bitmaps.subList(0, pages.size())) {
            int w = bitmap.getWidth(), h = bitmap.getHeight();
            int[] argb = new int[w * h];
            bitmap.getPixels(argb, 0, w, 0, 0, w, h);
            byte[] rgb = new byte[w * h * 3];
            for (int i = 0; i < argb.length; i++)
                for (int c = 0; c < 3; c++) rgb[i * 3 + c] = (byte) (argb[i] >> (16 - 8 * c));
            document.setPageSize(new Rectangle(w, h));
            document.setMargins(0, 0, 0, 0);
            if (document.isOpen()) document.newPage();
            else document.open();
            try {
                Image image = Image.getInstance(w, h, 3, 8, rgb);
                image.setAbsolutePosition(0, 0);
                document.add(image);
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
        document.close();
    }

    /**
     * This does nothing. After the platform's close, further calls throw IllegalStateException.
     */
    @Implementation
    protected void close() {
    }
}
