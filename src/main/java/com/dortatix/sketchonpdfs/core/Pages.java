/*
 * Keeps a sliding window of PDFPage objects around the page being viewed, opened through the
 * shared PDFUtil, and lays them out on one vertical axis with the selected page at y 0. initPages
 * fills the window and opens each page, placing it against its already placed neighbour once its
 * size is known. detect requests run one at a time on the computation scheduler, keeping only the
 * latest: each one slides the window one page at a time until it covers the screen, then reselects
 * the page with the largest visible area and requests a screen render on the main thread.
 * renderPDF draws pages and strokes on a single worker thread, and the selected page's sketch is
 * saved when the selection moves or when a page leaves the window.
 */
package com.dortatix.sketchonpdfs.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.net.Uri;
import android.util.Log;

import com.dortatix.sketchinglibrary.data.Layer;
import com.dortatix.sketchinglibrary.data.PathSketchObject;
import com.dortatix.sketchonpdfs.SketchOnPdfsApp;
import com.dortatix.sketchonpdfs.Utils;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Pages {
    /**
     * Direction codes tag how a page entered the window; openPage uses them to pick the neighbour
     * to position against, and BrowseHelper uses them for the browse direction.
     */
    private static final int INITIAL = 0;
    private static final int PREV = 1;
    private static final int NEXT = 2;
    private final Context context;
    private int viewWidth;
    private int viewHeight;
    /**
     * Window of open pages, always consecutive document pages in ascending order, because pages
     * are only inserted at the front or appended at the end; the copy-on-write list lets the
     * render thread iterate a snapshot while the detect thread swaps pages.
     */
    private final CopyOnWriteArrayList<PDFPage> list = new CopyOnWriteArrayList<>();
    private final PDFUtil util;
    private int pageCount;
    private final int requiredPages;
    private Uri uri;
    private final VectorDrawableView2.SimpleCallback pageLoadedCallback;
    private PDFPage selectedPage;
    private final ThreadPoolExecutor renderPDFExecutor;
    /**
     * Each detect request is pushed here and consumed by the pipeline built in the constructor.
     */
    PublishSubject<DetectPages> detectPages;
    PublishSubject<Boolean> renderScreen;
    private boolean darkMode;

    public Pages(Context context, int requiredPages, VectorDrawableView2.SimpleCallback pageLoadedCallback, RenderScreenCallback callback) {
        this.requiredPages = requiredPages;
        this.util = SketchOnPdfsApp.util;
        this.pageLoadedCallback = pageLoadedCallback;
        this.context = context;
        this.selectedPage = null;

        detectPages = PublishSubject.create();
        // Prefetch 1 plus blockingAwait means only one detect request is processed at a time, and
        // requests that arrive meanwhile collapse to the newest, so each detect sees the window
        // left by the previous one.
        detectPages.
                toFlowable(BackpressureStrategy.LATEST).
                observeOn(Schedulers.computation(), false, 1).
                subscribe(request -> detect(request).
                        blockingAwait());

        renderScreen = PublishSubject.create();
        // Collapses bursts of render requests to the latest highRes flag and hands it to the
        // callback on the main thread.
        renderScreen.
                toFlowable(BackpressureStrategy.LATEST).
                onBackpressureLatest().
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(callback::request);

        // One thread with a queue of one and DiscardOldestPolicy: while a render runs, at most one
        // render waits, and a newer request replaces the waiting one.
        renderPDFExecutor = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(1), new ThreadPoolExecutor.DiscardOldestPolicy());
    }

    public List<PDFPage> getList() {
        return list;
    }

    public int size() {
        return list.size();
    }

    /**
     * -2 means no page is selected; real page indices are never negative.
     */
    public int getPageIndex() {
        if (selectedPage != null) {
            return selectedPage.getPageIndex();
        } else {
            return -2;
        }
    }

    public void setSketchChanged() {
        if (selectedPage != null) {
            selectedPage.sketchChanged = true;
        }
    }

    /**
     * Unlike switchSelectedPage, this does not save the previously selected page's sketch.
     */
    public void setSelectedFirst() {
        if (list.size() > 0) {
            selectedPage = list.get(0);
        } else {
            selectedPage = null;
        }
    }

    public void setSelectedLast() {
        if (list.size() > 0) {
            selectedPage = list.get(list.size() - 1);
        } else {
            selectedPage = null;
        }
    }

    public PointF getSelectedPageSize() {
        if (selectedPage != null) {
            return selectedPage.finalPageSize;
        } else {
            return null;
        }
    }

    public float getYSelectedPage() {
        if (selectedPage != null) {
            return selectedPage.yPos;
        } else {
            return 0.0F;
        }
    }

    public void saveSketches() {
        for (PDFPage pdfPage : list) {
            pdfPage.saveSketch();
        }
    }

    public Layer getSketchLayer() {
        if (selectedPage != null) {
            return selectedPage.getSketchLayer();
        } else {
            return null;
        }
    }

    /**
     * Diagnostic text for the selected page; finalPageSize is converted to pixels with Utils.pt2px
     * for the second size figure.
     */
    public String getInfo() {
        if (selectedPage == null) {
            return "No page selected";
        }
        Layer layer = selectedPage.getSketchLayer();
        if (layer == null) {
            return "No active layer";
        }
        return "Page strokes: " + layer.objects.size() +
                "; y-pos: " + selectedPage.yPos +
                "; Page size, pt: " + selectedPage.finalPageSize.x + " x " + selectedPage.finalPageSize.y +
                "; Page size, px: " + selectedPage.finalPageSize.x * Utils.pt2px() + " x " + selectedPage.finalPageSize.y * Utils.pt2px() +
                "; Dupes: " + layer.DEBUGCheckDuplicates();
    }

    /**
     * Linear search by document page index; null when that page is outside the window.
     */
    public PDFPage getPage(int index) {
        for (PDFPage pdfPage : list) {
            if (pdfPage.getPageIndex() == index) {
                return pdfPage;
            }
        }
        return null;
    }

    public int getPageCount() {
        return pageCount;
    }

    /**
     * After this, reopen does nothing until openDoc is called again, because it needs a uri.
     */
    public void clear() {
        list.clear();
        uri = null;
    }

    /**
     * Sums the window's page heights minus the first page, and only while the window holds part of
     * the document. Example: heights 800, 800 and 600 with pageCount 10 give 2200 - 800 = 1400;
     * when every page is loaded the result is 0.
     */
    public float getPagesHeightAllowedToDisplay() {
        float h = 0.0F;
        if (list.size() > 0 && list.size() < pageCount) {
            for (PDFPage pdf : list) {
                h += pdf.finalPageSize.y;
            }
            h -= list.get(0).finalPageSize.y;
        }

        return h;
    }

    /**
     * An IOException from util propagates after uri has already been stored, so a later reopen
     * retries the same document.
     */
    public void openDoc(Uri uri) throws IOException {
        this.uri = uri;
        util.openDoc(uri, context);
        pageCount = util.getPageCount();
    }

    public void reopen() {
        if (uri != null) {
            try {
                openDoc(uri);
            } catch (Exception e) {
                // Failures on reopen are only logged; pageCount keeps its previous value.
                Log.e("MyApp3", "Error on reopen " + e.toString());
            }
        }
    }

    /**
     * Emits one helper per page in a fixed order: the selected page (INITIAL), then preceding
     * pages in descending index (PREV), then following pages (NEXT); flatMap opens each one and
     * forwards its size and render events.
     */
    public Observable<OpenPageHelper> initPages(int pageIndex) {
        return Observable.<OpenPageHelper>create(emitter -> {
            int prevCount;
            int nextCount;
            if (pageIndex == 0) {
                //first page: only following pages
                prevCount = 0;
                // An edge page puts the whole window on one side. Example: pageIndex 0 with
                // requiredPages 5 and pageCount 3 gives nextCount = min(4, 2) = 2.
                nextCount = Math.min(requiredPages - 1, pageCount - 1);
            } else if (pageIndex == pageCount - 1) {
                //last page: only preceding pages
                prevCount = Math.min(requiredPages - 1, pageCount - 1);
                nextCount = 0;
            } else {
                // A middle page gets the same number of pages on each side, bounded by the
                // document. With requiredPages = 5 that is 2 before and 2 after, but only 1 before
                // the second page.
                prevCount = Math.min((requiredPages - 1) / 2, pageIndex);
                nextCount = Math.min((requiredPages - 1) / 2, pageCount - 1 - pageIndex);
            }
            // The old window is dropped here without saving its sketches.
            list.clear();

            selectedPage = new PDFPage(pageIndex, util);
            list.add(selectedPage);
            emitter.onNext(new OpenPageHelper(selectedPage, INITIAL));

            // Each preceding page is inserted at the front, so counting down keeps the list
            // ascending: for pageIndex 7 and prevCount 2 the list becomes 5, 6, 7.
            for (int i = -1; i >= -prevCount; i--) {
                PDFPage pdf = new PDFPage(pageIndex + i, util);
                list.add(0, pdf);
                emitter.onNext(new OpenPageHelper(pdf, PREV));
            }

            for (int i = 1; i <= nextCount; i++) {
                PDFPage pdf = new PDFPage(pageIndex + i, util);
                list.add(pdf);
                emitter.onNext(new OpenPageHelper(pdf, NEXT));
            }
            emitter.onComplete();
        }).flatMap(p -> openPage(p));
    }

    /**
     * Bridges openPageFull's two callbacks into one stream: the first fires when the page size is
     * known and sets the page's y from its neighbour, the second fires when the render is done and
     * also asks for a high-res screen render before completing.
     */
    private Observable<OpenPageHelper> openPage(OpenPageHelper p) {
        return Observable.create(emitter -> {
            p.page.openPageFull(() -> {
                p.status = OpenPageHelper.STATUS_SIZE_RETRIEVED;
                int pageIndex = list.indexOf(p.page);
                // indexOf gives -1 when the page already left the window; its y is then not set,
                // but the helper is still emitted.
                if (pageIndex >= 0 && pageIndex < list.size()) {
                    switch (p.direction) {
                        case INITIAL:
                            p.page.setY(0.0F);
                            break;
                        case PREV:
                            if (pageIndex < list.size() - 1) {
                                PDFPage next = list.get(pageIndex + 1);
                                // A preceding page ends where its follower starts: follower at y 0
                                // and own height 842 gives y -842.
                                p.page.setY(next.yPos - p.page.finalPageSize.y);
                            }
                            break;
                        case NEXT:
                            if (pageIndex > 0) {
                                PDFPage prev = list.get(pageIndex - 1);
                                // A following page starts where its predecessor ends: predecessor
                                // at y 0 with height 842 gives y 842.
                                p.page.setY(prev.yPos + prev.finalPageSize.y);
                            }
                            break;
                    }
                }
                emitter.onNext(p);
            }, () -> {
                p.status = OpenPageHelper.STATUS_RENDER_COMPLETE;
                emitter.onNext(p);
                requestRenderScreen(true);
                emitter.onComplete();
            }, darkMode);
        });
    }

    private String printList() {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        for (PDFPage pdf : list) {
            sb.append("[").append(i).append("] ").append(pdf.toShortString(true)).append("; ");
            i++;
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        s.append("[");
        s.append(list.size());
        s.append("]: ");
        for (PDFPage p : list) {
            s.append(p.getPageIndex()).append(" - ");
        }
        s.append("[").append(pageCount).append(" / ").append(uri).append("] ");
        s.append("[view ").append(viewWidth).append(" x ").append(viewHeight).append("]");
        return s.toString();
    }

    /**
     * Like toString, but marks the entry whose document page index equals p with arrows.
     */
    public String toString2(int p) {
        StringBuilder s = new StringBuilder();
        s.append("[");
        s.append(list.size());
        s.append("]: ");
        for (PDFPage pdf : list) {
            if (pdf.getPageIndex() == p) {
                s.append(" =>").append(pdf.getPageIndex()).append("<= ");
            } else {
                s.append(pdf.getPageIndex());
            }
            s.append(" - ");
        }
        return s.toString();
    }

    private static String directionString(int d) {
        return d == PREV ? "<-" : d == NEXT ? "->" : "--";
    }

    /**
     * First computes every page's crop rect against the screen and keeps the largest area, with
     * ties going to the earlier page; if no area is positive it picks the page whose crop-rect
     * centre is nearest the screen centre, reusing the crop rects from the first loop. Returns
     * null only for an empty window.
     */
    private PDFPage findPageForSelection(DetectPages detectPages) {
        float maxArea = Float.NEGATIVE_INFINITY;
        PDFPage selected = null;
        for (PDFPage currentPage : list) {
            currentPage.calcCropRect(detectPages);
            if (maxArea < currentPage.area) {
                maxArea = currentPage.area;
                selected = currentPage;
            }
        }
        if (maxArea <= 0.0F) {
            //find closest page
            double minDistance = Double.POSITIVE_INFINITY;
            for (PDFPage currentPage : list) {
                double distance = Math.hypot(currentPage.cropRect.centerX() - detectPages.screenRect.centerX(),
                        currentPage.cropRect.centerY() - detectPages.screenRect.centerY());
                if (distance < minDistance) {
                    minDistance = distance;
                    selected = currentPage;
                }
            }
        }
        return selected;
    }

    /**
     * Moves every page by the same amount so relative layout is kept; shiftY(842) turns positions
     * 0 and 842 into -842 and 0.
     */
    void shiftY(float y) {
        for (PDFPage pdfPage : list) {
            pdfPage.yPos -= y;
        }
    }

    /**
     * Maps a document page index to its position in the window, or -1 if the page is not loaded.
     */
    int pageIndexToCacheIndex(int pageIndex) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getPageIndex() == pageIndex) {
                return i;
            }
        }
        return -1;
    }

    float getY(int pageIndex) {
        int index = pageIndexToCacheIndex(pageIndex);
        if (index >= 0) {
            return list.get(index).yPos;
        } else {
            return 0.0F;
        }
    }

    /**
     * Here index is a window position, not a document page index; the first entry of vectorData is
     * returned.
     */
    Layer getSketchLayer(int index) {
        if (index >= 0 && index < list.size()) {
            return list.get(index).vectorData.get(0);
        }
        return null;
    }

    void clearSketches() {
        for (PDFPage page : list) {
            page.clear();
        }
    }

    /**
     * Moves the window one page while keeping its size: PREV saves and drops the last page and
     * inserts the page before the first, NEXT saves and drops the first page and appends the page
     * after the last. Example: window 4 to 8 with pageCount 20, NEXT saves page 4 and adds page 9.
     * At a document edge nothing is emitted, so the stream completes empty. The list must not be
     * empty.
     */
    private Observable<OpenPageHelper> turnPage(int direction) {
        return Observable.<OpenPageHelper>create(emitter -> {
            switch (direction) {
                case PREV:
                    int firstP = list.get(0).getPageIndex() - 1;
                    if (firstP >= 0) {
                        list.get(list.size() - 1).saveSketch();
                        list.remove(list.size() - 1);
                        PDFPage first = new PDFPage(firstP, util);
                        list.add(0, first);
                        emitter.onNext(new OpenPageHelper(first, PREV));
                    }
                    break;
                case NEXT:
                    int lastP = list.get(list.size() - 1).getPageIndex() + 1;
                    if (lastP < pageCount) {
                        list.get(0).saveSketch();
                        list.remove(0);
                        PDFPage last = new PDFPage(lastP, util);
                        list.add(last);
                        emitter.onNext(new OpenPageHelper(last, NEXT));
                    }
                    break;
            }
            emitter.onComplete();
        }).flatMap(p -> openPage(p));
    }

    public Uri getURI() {
        return uri;
    }

    /**
     * These sizes are passed to every page render call.
     */
    public void updateSize(int w, int h) {
        viewWidth = w;
        viewHeight = h;
    }

    public void renderPDF(Canvas canvas, Matrix matrixFine, Matrix matrixRough, RenderPDFInvalidateCallback callback) {
        if (canvas != null) {
            // The matrices are copied inside the task, so a queued render uses their values from
            // when it runs, not from when it was queued; the invalidate callback runs on the
            // executor thread.
            renderPDFExecutor.execute(() -> {
                RenderParams renderParams = new RenderParams(canvas, matrixFine, matrixRough);
                //clear
                renderParams.canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

                //render canvas
                for (PDFPage pdf : list) {
                    pdf.renderPDF(renderParams.canvas, renderParams.matrixFine, viewWidth, viewHeight,
                            PDFPage.simpleEquals(pdf, selectedPage), darkMode);
                }

                //render paths
                float[] mValues = Utils.getMatrixValues(renderParams.matrixFine);
                // Converts page points to on-screen pixels: if pt2px returned 2 and the zoom were
                // 1.5, a page at y 842 would be drawn offset by 2526 px.
                float scale = Utils.pt2px() * mValues[Matrix.MSCALE_X];
                for (PDFPage pdf : list) {
                    if (pdf.sketchLoaded) {
                        pdf.renderSinglePath3(renderParams.canvas, renderParams.matrixFine, pdf.yPos * scale);
                    }
                }

                callback.invalidate(renderParams.matrixRough);
            });
        }
    }

    public void renderHighRes(Matrix matrixFine) {
        for (PDFPage pdf : list) {
            pdf.renderHighRes(matrixFine, viewWidth, viewHeight, pageLoadedCallback);
        }
    }

    public String getSketchName(int page) {
        return util.getSketchName(page);
    }

    /**
     * Returns at once; the request is handled later on the computation thread and may be skipped
     * if a newer one arrives first.
     */
    public void detect(Matrix matrix, RectF screenRect, boolean highRes) {
        DetectPages detectPages = new DetectPages(matrix, screenRect, highRes);
        this.detectPages.onNext(detectPages);
    }

    private void requestRenderScreen(boolean highRes) {
        renderScreen.onNext(highRes);
    }

    /**
     * Immutable snapshot of one detect request; highRes is passed on to the render request it ends
     * with.
     */
    static class DetectPages {
        final Matrix matrix;
        final RectF screenRect;
        private final boolean highRes;

        public DetectPages(Matrix matrixRough, RectF screenRect, boolean highRes) {
            this.matrix = matrixRough;
            this.screenRect = screenRect;
            this.highRes = highRes;
        }

        @Override
        public String toString() {
            return Utils.getMatrixValues(matrix)[Matrix.MTRANS_Y] + " " + highRes;
        }
    }

    /**
     * Slides the window of loaded pages until it covers the visible area, then reselects the page
     * with the largest visible area. The returned Completable finishes only after the whole browse
     * chain and the reselection are done, or once the chain fails.
     */
    private Completable detect(DetectPages detectPages) {
        return Completable.create(d -> {
            //precondition
            if (list.size() == 0 || pageCount < 3) {
                requestRenderScreen(detectPages.highRes);
                d.onComplete();
                return;
            }
            // If any page is still loading, the request finishes without reselecting or rendering;
            // a later detect call is needed.
            for (PDFPage page : list) {
                if (!page.loaded) {
                    d.onComplete();
                    return;
                }
            }

            //detect turn required
            Observable<BrowseHelper> prev = browsePrev(detectPages);
            Observable<BrowseHelper> next = browseNext(detectPages);
            recursiveBrowse(Observable.merge(prev, next), detectPages).
                    subscribe((b) -> {
                                PDFPage selected = findPageForSelection(detectPages);
                                switchSelectedPage(selected);
                                requestRenderScreen(detectPages.highRes);
                                d.onComplete();
                            }
                            ,
                            error -> {
                                Log.e("MyApp3", "pages detect error " + error);
                                d.onComplete();
                            });
        });
    }

    /**
     * Collects the strokes of every window page and tags each with its document page index in
     * tmpPage, so an eraser can tell which page a stroke belongs to.
     */
    public List<PathSketchObject> prepareStrokesForEraser() {
        List<PathSketchObject> eraserStrokes = new ArrayList<>();
        for (PDFPage page : list) {
            Layer layer = page.getSketchLayer();
            if (layer != null) {
                layer.browseStrokes(s -> {
                    s.tmpPage = page.getPageIndex();
                    eraserStrokes.add(s);
                });
            }
        }
        return eraserStrokes;
    }

    public void clearStrokes() {
        for (PDFPage page : list) {
            Layer layer = page.getSketchLayer();
            if (layer != null) {
                layer.clearStrokes();
            }
        }
    }

    /**
     * Called on the render executor thread after a frame is drawn.
     */
    interface RenderPDFInvalidateCallback {
        void invalidate(Matrix matrixRough);
    }

    /**
     * Called on the main thread by the renderScreen pipeline.
     */
    interface RenderScreenCallback {
        void request(boolean highRes);
    }

    private static class RenderParams {
        private final Canvas canvas;
        private final Matrix matrixFine;
        private final Matrix matrixRough;

        public RenderParams(Canvas canvas, Matrix matrixFine, Matrix matrixRough) {
            this.canvas = canvas;
            this.matrixFine = new Matrix(matrixFine);
            this.matrixRough = new Matrix(matrixRough);
        }
    }

    public void setDarkMode(boolean darkMode) {
        this.darkMode = darkMode;
    }

    /**
     * Turns back one page when the first page is not document page 0, is loaded, and the top of
     * its crop rect is above 0. The result is emitted only after the new page's first event, its
     * size step, so its y is set before the next check runs.
     */
    private Observable<BrowseHelper> browsePrev(DetectPages detectPages) {
        return Observable.create(e -> {
            PDFPage first = list.get(0);
            first.calcCropRect(detectPages);
            if (1 <= first.getPageIndex() &&
                    first.loaded &&
                    0.0F < first.cropRect.top
            ) {
                turnPage(PREV).
                        firstElement().
                        subscribe((p) -> {
                            e.onNext(new BrowseHelper(PREV, true));
                            e.onComplete();
                        }, e::tryOnError);
            } else {
                e.onNext(new BrowseHelper(PREV, false));
                e.onComplete();
            }
        });
    }

    /**
     * Turns forward one page when another document page exists, both edge pages are loaded, the
     * first page's crop rect bottom is below 0, and the last page's crop rect bottom is less than
     * the screen height; turning drops the first page.
     */
    private Observable<BrowseHelper> browseNext(DetectPages detectPages) {
        return Observable.create(e -> {
            PDFPage first = list.get(0);
            first.calcCropRect(detectPages);
            PDFPage last = list.get(list.size() - 1);
            last.calcCropRect(detectPages);
            if (last.getPageIndex() + 1 < pageCount &&
                    first.loaded && last.loaded &&
                    first.cropRect.bottom < 0.0F &&
                    last.cropRect.bottom < detectPages.screenRect.height()
            ) {
                turnPage(NEXT).
                        firstElement().
                        subscribe((p) -> {
                            e.onNext(new BrowseHelper(NEXT, true));
                            e.onComplete();
                        }, e::tryOnError);
            } else {
                e.onNext(new BrowseHelper(NEXT, false));
                e.onComplete();
            }
        });
    }

    /**
     * Gathers the results of one round, then recurses only in the direction that turned a page,
     * recomputing crop rects each time. The deepest level emits a single INITIAL helper, so
     * detect's handler runs exactly once. Example: two pages beyond the window give NEXT, NEXT,
     * then no turn, then INITIAL.
     */
    private Observable<BrowseHelper> recursiveBrowse(Observable<BrowseHelper> browse, DetectPages detectPages) {
        return browse.toList().flatMapObservable(b -> {
            switch (BrowseHelper.getDirection(b)) {
                case NEXT:
                    return recursiveBrowse(browseNext(detectPages), detectPages);
                case PREV:
                    return recursiveBrowse(browsePrev(detectPages), detectPages);
                default:
                    return Observable.just(new BrowseHelper(INITIAL, false));
            }
        });
    }

    /**
     * One browse outcome: result is true only when a page was actually turned.
     */
    static class BrowseHelper {
        private final int direction;
        private final boolean result;

        BrowseHelper(int direction, boolean result) {
            this.direction = direction;
            this.result = result;
        }

        @Override
        public String toString() {
            return "(" + directionString(direction) + " " +
                    (result ? "+" : "-") + ")";
        }

        /**
         * Returns the direction of the first helper that turned a page, or INITIAL when none did
         * or the list is empty.
         */
        public static int getDirection(List<BrowseHelper> list) {
            for (BrowseHelper b : list) {
                if (b.result == true) return b.direction;
            }
            return INITIAL;
        }

        public static String print(List<BrowseHelper> list) {
            StringBuilder s = new StringBuilder();
            s.append("(").append(list.size()).append(") - ");
            for (BrowseHelper b : list) {
                s.append(b.toString()).append("; ");
            }
            return s.toString();
        }
    }

    public boolean isEmpty() {
        return (list.size() == 0);
    }

    /**
     * Maps each page's top and bottom to screen y as transY + yPos * pt2px * scaleX, using the x
     * scale for the vertical axis too. It picks the first page if focusY is above it, else the
     * page containing focusY, else the last page. Example: transY -100, combined scale 1, pages at
     * 0 and 842 with height 842 and focusY 900: the first spans -100 to 742, so the second,
     * spanning 742 to 1584, is selected.
     */
    public void findPageForSelection(float focusY, Matrix matrix) {
        float scale = Utils.pt2px();
        float[] mValues = Utils.getMatrixValues(matrix);

        PDFPage selected = null;
        int count = 0;
        for (PDFPage page : list) {
            float pageTop = mValues[Matrix.MTRANS_Y] + page.yPos * scale * mValues[Matrix.MSCALE_X];
            float pageBottom = pageTop + page.finalPageSize.y * scale * mValues[Matrix.MSCALE_X];

            if ((count == 0) && (focusY < pageTop)) {
                selected = page;
                break;
            }
            if ((pageTop <= focusY) && (focusY < pageBottom)) {
                selected = page;
                break;
            }
            if (count == list.size() - 1) {
                selected = page;
                break;
            }
            count++;
        }
        switchSelectedPage(selected);
    }

    /**
     * The outgoing page is saved only when simpleEquals reports a different page, so selecting the
     * same page again saves nothing.
     */
    public void switchSelectedPage(PDFPage pdf) {
        if (!PDFPage.simpleEquals(pdf, selectedPage)) {
            if (selectedPage != null) {
                selectedPage.saveSketch();
            }
            selectedPage = pdf;
        }

    }

    /**
     * Inner class so toString can read the window list; status advances from start to size to
     * render as openPage's two callbacks fire.
     */
    class OpenPageHelper {
        private static final int STATUS_INITIAL = 0;
        private static final int STATUS_SIZE_RETRIEVED = 1;
        private static final int STATUS_RENDER_COMPLETE = 2;
        public int status = STATUS_INITIAL;
        private final PDFPage page;
        private final int direction;

        OpenPageHelper(PDFPage page, int direction) {
            this.page = page;
            this.direction = direction;
        }

        @Override
        public String toString() {
            return "[" + page.getPageIndex() + " / " + list.indexOf(page) + " / " + directionString(direction) + " / " + statusString() + "] [" + page.toShortString() + "]";
        }

        private String statusString() {
            return status == STATUS_SIZE_RETRIEVED ? "Size" : (status == STATUS_RENDER_COMPLETE ? "Render" : "Start");
        }

        public boolean isRendered() {
            return status == STATUS_RENDER_COMPLETE;
        }
    }
}
