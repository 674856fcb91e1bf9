// Stand-in for the native page renderer behind android.graphics.pdf.PdfRenderer.Page, which does not
// run under Robolectric: the page size comes from ShadowPdfRenderer, pages render plain white.
package com.dortatix.stubs;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;

import com.lowagie.text.Rectangle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(PdfRenderer.Page.class)
public class ShadowPdfRendererPage {
    private int index;
    private int width;
    private int height;

    @Implementation
    protected void __constructor__(PdfRenderer renderer, int index) {
        ShadowPdfRenderer shadowRenderer = Shadow.extract(renderer);
        Rectangle size = shadowRenderer.getPageSize(index);
        this.index = index;
        width = (int) size.getWidth();
        height = (int) size.getHeight();
    }

    @Implementation
    protected int getIndex() {
        return index;
    }

    @Implementation
    protected int getWidth() {
        return width;
    }

    @Implementation
    protected int getHeight() {
        return height;
    }

    /**
     * Fills the whole bitmap white and ignores the clip, matrix and mode, where Android's renderer
     * draws the page's content.
     */
    @Implementation
    protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
        destination.eraseColor(Color.WHITE);
    }

    @Implementation
    protected void close() {
    }
}
