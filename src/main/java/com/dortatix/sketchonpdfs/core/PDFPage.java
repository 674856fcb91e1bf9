/*
 * Holds one page of an open PDF together with its sketch strokes, which it loads and saves through
 * the VectorData it extends. Opening runs on PDFUtil's executor: util.openPage returns the low-res
 * bitmap and reports the page size and pre-render matrix, and then the page's sketch file is
 * loaded. renderPDF draws the low-res bitmap through the view matrix and, on top, a high-res
 * bitmap of the visible part, which renderHighRes produces on the same executor. bmpHigh, mtxHigh
 * and bmpHighLoaded are shared between that executor and the drawing thread, and bmpHighLock
 * guards them. calcRenderParams and calcCropRect both map the page rectangle, in points, to screen
 * pixels using the view matrix, pt2px and the page's vertical offset yPos. The static helpers read
 * file-level details for an Info summary.
 */
package com.dortatix.sketchonpdfs.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.dortatix.sketchinglibrary.data.Layer;
import com.dortatix.sketchinglibrary.data.VectorData;
import com.dortatix.sketchinglibrary.utils.ColorConversion;
import com.dortatix.sketchonpdfs.SketchOnPdfsApp;
import com.dortatix.sketchonpdfs.Utils;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.RandomAccessFileOrArray;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

public class PDFPage extends VectorData {

    static final int PAGES_TO_CACHE_HIGHRES = 3;
    static final int PAGES_TO_CACHE_LOWRES = 5;
    static final int CACHE_FACTOR = 2;

    /**
     * Zero-based page index; toString treats -2 as a new document, and getSketchName maps any
     * negative index to the bare file name.
     */
    private final int pageIndex;
    /**
     * Guards bmpHigh, mtxHigh and bmpHighLoaded, which are written on the executor thread and read
     * while drawing.
     */
    private final Object bmpHighLock = new Object();
    /**
     * Assigned on the executor thread by startOpenPage, and null until that finishes.
     */
    public Bitmap bmpLow;
    public boolean sketchChanged;
    /**
     * Page width and height in points, from openPage's callback; calcRenderParams multiplies them
     * by pt2px.
     */
    public PointF finalPageSize;
    boolean loaded;
    boolean sketchLoaded;
    Bitmap bmpHigh;
    RectF cropRect;
    float area;
    /**
     * The page's vertical offset in the document, in points; it is scaled by the view zoom to
     * place the page on screen.
     */
    float yPos;
    PDFUtil util;
    /**
     * Maps bmpHigh pixels into page space by scaling by 1/zoom plus the offset of the visible cut.
     */
    Matrix mtxHigh;
    private final AtomicBoolean bmpHighLoaded = new AtomicBoolean(false);
    private Paint paintPageBorders = new Paint() {
        {
            setColor(Color.LTGRAY);
            setStyle(Style.STROKE);
        }
    };
    /**
     * Supplied by openPage and prepended to the page-to-screen matrix when rendering the high-res
     * bitmap.
     */
    private Matrix matrixPreRender;

    public PDFPage(int index, PDFUtil pdfUtil) {
        finalPageSize = new PointF();
        matrixPreRender = new Matrix();
        pageIndex = index;
        loaded = false;
        sketchLoaded = false;
        util = pdfUtil;
        sketchChanged = false;
    }

    /**
     * Resets bmpLow and the flags so nothing is drawn or saved until the reload finishes; callback
     * fires as soon as the page size is known.
     */
    public void openPageFull(VectorDrawableView2.SimpleCallback callback, VectorDrawableView2.SimpleCallback callbackSketchLoaded, boolean negative) {
        bmpLow = null;
        loaded = false;
        sketchLoaded = false;

        startOpenPage(pageIndex, callback, callbackSketchLoaded, negative);
    }

    /**
     * Loads page index into this object with no size callback; the returned Future lets the caller
     * wait for the load or cancel it.
     */
    public Future<?> openPageCompact(int index, VectorDrawableView2.SimpleCallback callbackSketchLoaded, boolean negative) {
        return startOpenPage(index, null, callbackSketchLoaded, negative);
    }

    /**
     * Both the page bitmap and the sketch load on PDFUtil's single executor, so loads run one
     * after another in submission order. The sketch file is read once the saves queued on
     * VectorData.saveExecutor before it have run. callbackSketchLoaded must not be null.
     */
    private Future<?> startOpenPage(int index, final VectorDrawableView2.SimpleCallback callback, final VectorDrawableView2.SimpleCallback callbackSketchLoaded, boolean negative) {
        return util.startAsyncAction(() -> {
            // The size callback runs during openPage, before the bitmap is returned, so loaded is
            // true before bmpLow is assigned.
            bmpLow = util.openPage(index, (width, height, pre) -> {
                finalPageSize.set(width, height);
                matrixPreRender = pre;
                loaded = true;
                if (callback != null) {
                    callback.action();
                }
            });

            String filename = util.getSketchName(index);
            try {
                // An interrupted or failed wait is only printed, and the sketch is then loaded
                // anyway.
                VectorData.saveExecutor.submit(() -> { }).get();
            } catch (Exception e) {
                e.printStackTrace();
            }
            load(Utils.getRootDir() + File.separator + filename, true);

            recolorStrokesAccordingDarkMode(negative);

            // Set only after load, so saveSketch cannot write an empty stroke list over the file
            // before it has been read.
            sketchLoaded = true;
            callbackSketchLoaded.action();
        });
    }

    public void setY(float y) {
        yPos = y;
    }

    // LIVE RENDERING

    public void renderPDF(Canvas canvas, Matrix current, int backBufferWidth, int backBufferHeight, boolean setPageBorderThick, boolean negative) {

        // The array holds, in order: page-to-screen matrix, rounded screen rect, float page rect,
        // view scale, and 1/zoom.
        Object[] rVals = calcRenderParams(current);
        Matrix matrix = (Matrix) rVals[0];
        Rect rect = (Rect) rVals[1];
        RectF verticesRect = (RectF) rVals[2];
        float zoom = (float) rVals[3];

        // intersect clips rect to the back buffer and returns false when the page is fully off
        // screen. In that case the bitmaps are skipped, but the borders are still drawn.
        if (rect.intersect(new Rect(0, 0, backBufferWidth, backBufferHeight))) {
            if (bmpLow != null) {
                canvas.drawBitmap(bmpLow, matrix, getBitmapPaint(negative));
            }

            synchronized (bmpHighLock) {
                if (bmpHighLoaded.get() && bmpHigh != null && mtxHigh != null) {

                    // Pre-concatenation applies mtxHigh first, so bitmap pixels go to page space
                    // and then to the screen. A copy is used so mtxHigh is not changed.
                    matrix.preConcat(new Matrix(mtxHigh));

                    // clear the area under the high-res bitmap before drawing it
                    float[] ptsHigh = new float[]{0, 0, bmpHigh.getWidth(), bmpHigh.getHeight()};
                    matrix.mapPoints(ptsHigh);
                    // Clearing removes the low-res pixels, so transparent areas of bmpHigh do not
                    // show the low-res image underneath.
                    canvas.drawRect(ptsHigh[0], ptsHigh[1], ptsHigh[2], ptsHigh[3], CLEAR_PAINT);
                    canvas.drawBitmap(bmpHigh, matrix, getBitmapPaint(negative));
                }
            }
        }
        // The border is 2 dp scaled by the view zoom, but never under 1 px: density 2 at zoom 0.2
        // gives 0.8, so it is drawn at 1.
        paintPageBorders.setStrokeWidth(Math.max(com.dortatix.sketchinglibrary.Utils.density * 2 * zoom, 1));
        canvas.drawRect(verticesRect, paintPageBorders);

        if (setPageBorderThick) {
            // The thick frame is offset 4 dp times zoom outward on every side, and drawn with the
            // same stroke width.
            float border = 4 * com.dortatix.sketchinglibrary.Utils.density * zoom;
            canvas.drawRect(new RectF(verticesRect.left - border, verticesRect.top - border, verticesRect.right + border, verticesRect.bottom + border), paintPageBorders);
        }

    }

    public static Paint getBitmapPaint(boolean negative) {
        // A null paint draws the bitmap unchanged.
        return negative ? ColorConversion.paintNegative : null;
    }

    private static final Paint CLEAR_PAINT = new Paint() {
        {
            setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }
    };

    public void renderHighRes(Matrix current, int backBufferWidth, int backBufferHeight, VectorDrawableView2.SimpleCallback callback) {

        Object[] rVals = calcRenderParams(current);
        Matrix pageMatrix = (Matrix) rVals[0];
        Rect rect = (Rect) rVals[1];
        RectF verticesRect = (RectF) rVals[2];
        float factor = (float) rVals[4];

        final Matrix renderMatrix = new Matrix(pageMatrix);
        // The pre-render matrix acts before the page-to-screen matrix.
        renderMatrix.preConcat(matrixPreRender);

        if (rect.intersect(new Rect(0, 0, backBufferWidth, backBufferHeight))) {

            util.startAsyncAction(() -> {

                // This shifts the visible area's top-left to the bitmap origin, so only what is on
                // screen gets rendered. For example, rect (0,120,1080,1900) becomes
                // (0,0,1080,1780), giving a 1080×1780 bitmap.
                int offsetX = Math.max(rect.left, 0);
                int offsetY = Math.max(rect.top, 0);
                renderMatrix.postTranslate(-offsetX, -offsetY);
                rect.offset(-offsetX, -offsetY);

                Bitmap bmp = util.render(renderMatrix, rect.width(), rect.height(), pageIndex);

                synchronized (bmpHighLock) {
                    bmpHighLoaded.set(false);
                    bmpHigh = bmp;
                    mtxHigh = new Matrix();
                    // Multiplying by factor (1/zoom) turns screen pixels back into page units. If
                    // the page top is at -300 px with zoom 2, cutTop is -300 and the bitmap is
                    // placed 150 units down the page.
                    mtxHigh.postScale(factor, factor);
                    float cutLeft = Math.min(verticesRect.left, 0.0f);
                    float cutTop = Math.min(verticesRect.top, 0.0f);
                    mtxHigh.postTranslate(-cutLeft * factor, -cutTop * factor);
                    bmpHighLoaded.set(true);
                }

                // Runs on the executor thread after the new bitmap is in place.
                callback.action();
            });
        }
    }

    private Object[] calcRenderParams(Matrix current) {
        float imgZoom = Utils.pt2px();
        // Indices 0, 2 and 5 are read as the scale and the x and y translation of current.
        float[] vVals = Utils.getMatrixValues(current);
        float zoom = vVals[0] * imgZoom;
        float bottomPage = yPos * zoom;

        Matrix mtxVertical = new Matrix();
        mtxVertical.postConcat(current);
        // Scaling about the current translation keeps the page's on-screen origin fixed while
        // converting points to pixels.
        mtxVertical.postScale(imgZoom, imgZoom, vVals[2], vVals[5]);

        // yPos times zoom gives the page's offset in screen pixels: yPos 800 at view scale 0.5
        // with pt2px 2 gives zoom 1 and an 800 px offset.
        mtxVertical.postTranslate(0, bottomPage);
        Matrix matrix = new Matrix(mtxVertical);

        RectF verticesRect = new RectF(0, 0, finalPageSize.x, finalPageSize.y);
        mtxVertical.mapRect(verticesRect);
        Rect rect = new Rect();
        verticesRect.round(rect);
        return new Object[]{matrix, rect, verticesRect, vVals[0], 1 / zoom};
    }

    /**
     * The flag is cleared under the lock before recycling, so renderPDF cannot draw a recycled
     * bitmap.
     */
    public void recycleHighRes() {
        synchronized (bmpHighLock) {
            bmpHighLoaded.set(false);
            if (bmpHigh != null) {
                bmpHigh.recycle();
                bmpHigh = null;
            }
            mtxHigh = null;
        }
    }

    /**
     * Uses the same point-to-pixel mapping as calcRenderParams, but with detectPages.matrix. It
     * stores the resulting rectangle and its visible area in cropRect and area.
     */
    RectF calcCropRect(Pages.DetectPages detectPages) {
        float[] mtx = Utils.getMatrixValues(detectPages.matrix);
        float zoom = mtx[0] * Utils.pt2px();
        float bottomPage = yPos * zoom;
        Matrix ptToPx = new Matrix();
        ptToPx.postScale(Utils.pt2px(), Utils.pt2px(), mtx[2], mtx[5]);
        Matrix mCrop = new Matrix();
        mCrop.postConcat(detectPages.matrix);
        mCrop.postConcat(ptToPx);
        mCrop.postTranslate(0, bottomPage);
        RectF rect = new RectF(0, 0, finalPageSize.x, finalPageSize.y);
        mCrop.mapRect(rect);

        area = getArea(detectPages.screenRect, rect);
        cropRect = rect;

        return rect;
    }

    private static float getArea(RectF viewRect, RectF pageRect) {
        // Intersects a copy, so pageRect is left unchanged; the result is 0 when the page and view
        // do not overlap.
        RectF rect = new RectF(pageRect);
        if (rect.intersect(viewRect)) {
            return rect.width() * rect.height();
        } else {
            return 0;
        }
    }

    public void saveSketch() {
        // Saves only after the sketch has loaded and was changed, then clears the change flag.
        if (sketchChanged && sketchLoaded) {
            save();
            sketchChanged = false;
        }
    }

    public Layer getSketchLayer() {
        // Returns the first layer of the loaded sketch, or null when there are none.
        if (vectorData.size() > 0) {
            return vectorData.get(0);
        } else {
            return null;
        }
    }

    int getPageIndex() {
        return pageIndex;
    }

    public String toString() {

        if (pageIndex == -2) { // NEW_DOCUMENT
            return "New";
        }

        StringBuilder sb = new StringBuilder()
                .append("index ").append(pageIndex).append(" ")
                .append(String.format(Locale.ROOT, "y-pos %.0f ", yPos))
                .append(String.format(Locale.ROOT, "[%.1f x %.1f]", finalPageSize.x, finalPageSize.y))
                .append(" low ");
        if (bmpLow == null) {
            sb.append("empty");
        } else {
            sb.append(bmpLow.getWidth()).append(" x ").append(bmpLow.getHeight());
        }

        synchronized (bmpHighLock) {
            sb.append(", high ").append(bmpHighLoaded.get())
                    .append(" ");

            if (bmpHigh == null) {
                sb.append("empty");
            } else {
                sb.append(bmpHigh.getWidth()).append(" x ").append(bmpHigh.getHeight())
                        .append(" ").append(Utils.printMatrix(mtxHigh));
            }
        }

        return sb.toString();
    }

    String toShortString() {
        return toShortString(false);
    }

    String toShortString(boolean addRect) {
        // Produces, for example, "3 / 120..980 + + -": index, optional crop range, then loaded,
        // low-res and high-res bitmap present.
        return pageIndex + " / " +
                (addRect ? (cropRect == null ? "-" : String.format(Locale.ROOT, "%.0f..%.0f", cropRect.top, cropRect.bottom)) : "") +
                " " + (loaded ? "+" : "-") + " " + (bmpLow != null ? "+" : "-") + " " + (bmpHigh != null ? "+" : "-");
    }

    public static void DEBUGclearAllSketches(String pdfFilename) {
        // Matching is by file-name prefix, so the bare sketch file and every "name_N" page file
        // are deleted.
        File[] files = new File(Utils.getRootDir()).listFiles((dir, name) -> name.startsWith(new File(pdfFilename).getName()));
        if (files == null) {
            return;
        }
        for (File file : files) {
            file.delete();
        }
    }

    public static boolean simpleEquals(PDFPage a, PDFPage b) {
        // Returns false when either side is null, even if both are; otherwise only the page
        // indices are compared.
        if (a == null || b == null) {
            return false;
        } else {
            return a.pageIndex == b.pageIndex;
        }
    }


    /**
     * Any exception is logged, and the Info is returned with whatever fields were filled before
     * the failure.
     */
    public static PDFPage.Info pdfPageInfo(final String importFile, int currentPage, String text, Context context, boolean debug) {

        PDFPage.Info pdfInfo = new PDFPage.Info();

        try {
            pdfInfo.filename = new File(importFile).getName();
            pdfInfo.path = new File(Utils.printoutPDFFilename(importFile, context)).getParent();

            try (RandomAccessFileOrArray raf = new RandomAccessFileOrArray(importFile);
                 PdfReader reader = new PdfReader(raf, null)) {

                pdfInfo.currentPage = currentPage;
                pdfInfo.filesize = new File(importFile).length();
                pdfInfo.totalPages = reader.getNumberOfPages();

                File[] files = new File(Utils.getRootDir()).listFiles((dir, name) -> name.startsWith(new File(importFile).getName()));
                // Counts the sketch files that start with the PDF's name, not the pages that
                // actually have strokes.
                pdfInfo.annotatedPages = (files == null ? 0 : files.length);

                pdfInfo.frontpage = null;
                // The thumbnail width is a third of the screen width, capped at 500 px.
                pdfInfo.frontpage = SketchOnPdfsApp.util.renderFirstPage(new File(importFile), Math.min(500, context.getResources().getDisplayMetrics().widthPixels / 3), 1.5f).bitmap;

                if (debug) {
                    StringBuilder sb = new StringBuilder();
                    // currentPage is passed straight to PdfReader, which numbers pages from 1.
                    int rotation = reader.getPageRotation(currentPage);

                    Rectangle crop = reader.getBoxSize(currentPage, "crop");
                    Rectangle originalRect = reader.getPageSize(currentPage);
                    sb.append("\n").append("rotation ").append(rotation).append(" degrees").append("\n");
                    sb.append("crop box: ");
                    if (crop != null) {
                        sb.append(crop.getWidth()).append(" x ").append(crop.getHeight()).append(": ").append("\n");
                        sb.append("( ").append(crop.getLeft()).append("; ").append(crop.getTop())
                                .append(" - ").append(crop.getRight()).append("; ").append(crop.getBottom()).append(" )");
                    } else {
                        sb.append("empty");
                    }
                    sb.append("\n");
                    sb.append("page size: ");
                    sb.append(originalRect.getWidth()).append(" x ").append(originalRect.getHeight()).append(": ").append("\n");
                    sb.append("( ").append(originalRect.getLeft()).append("; ").append(originalRect.getTop())
                            .append(" - ").append(originalRect.getRight()).append("; ").append(originalRect.getBottom()).append(" )");

                    sb.append("\n").append(text);

                    pdfInfo.debugInfo = sb.toString();
                }
            }
        } catch (Exception ex) {
            Log.e("MyApp", ex.toString());
        }
        return pdfInfo;
    }

    public static class Info {
        public int currentPage, totalPages;
        public int annotatedPages;
        public long filesize;
        public String path;
        public String filename;
        public String debugInfo;
        public Bitmap frontpage;
    }

    interface Callback {
        void action();
    }

}
