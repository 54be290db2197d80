/*
 * Shows a PDF as one continuous vertical strip and keeps bitmaps only for pages near the view.
 * Configurator.load copies the options, recycles, then opens the file and reads page sizes on the
 * shared render thread; the sizes are posted back to the main thread for computeLayout and
 * positionInitially. Gestures, flings and jumps all go through applyOffsets, which clamps, and
 * moveTo or jumpTo then update the page, notify listeners and call requestPages. Renders run on
 * the render thread and return through onPageRendered. The generation counter and the
 * wantFirst/wantLast window, read on that thread, drop work that a later load, recycle or scroll
 * has made stale.
 */
package com.renvaren.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.pdf.PdfRenderer;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.OverScroller;

import com.renvaren.pdfviewer.listener.OnPageChangeListener;
import com.renvaren.pdfviewer.listener.OnPageScrollListener;
import com.renvaren.pdfviewer.listener.OnRenderListener;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * PDF viewer: all pages of a document one under the other in a continuous vertical strip,
 * with drag and fling scrolling, pinch and double-tap zoom, and an inverted night mode.
 *
 * <p>At zoom 1 the widest page fills the view width; narrower pages are centred. Offsets are the
 * translation of the content in pixels at the current zoom, so they are 0 or negative once the
 * content is larger than the view. Pages are rendered with {@link PdfRenderer} on one background
 * thread, only those in and next to the view, and kept as bitmaps until they scroll away.
 *
 * <p>Set up with {@link #fromFile(File)}, the options of the {@link Configurator}, then
 * {@link Configurator#load()}. The view lets go of the document when it is detached from its
 * window ({@link #isRecycled()} is then true) and must be loaded again to show it.
 */
public class PDFView extends View {

    private static final String TAG = "PDFView";

    /**
     * Pinch zoom is clamped to MIN..MAX, and double tap steps through MID and MAX back to MIN.
     */
    private static final float DEFAULT_MIN_SCALE = 1.0f;
    private static final float DEFAULT_MID_SCALE = 1.75f;
    private static final float DEFAULT_MAX_SCALE = 3.0f;

    /** Largest bitmap a page is rendered to; a page zoomed beyond it is drawn scaled up. */
    private static final long MAX_PAGE_PIXELS = 2_500_000L;

    /** One thread for all viewers: PdfRenderer allows one open page at a time. */
    private static final ExecutorService RENDER_EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        // Daemon, so a queued render never keeps the JVM alive on exit.
        Thread t = new Thread(r, "PDFView-render");
        t.setDaemon(true);
        return t;
    });

    /** Inverts the colours and keeps alpha. */
    private static final ColorMatrixColorFilter NIGHT_FILTER = new ColorMatrixColorFilter(new ColorMatrix(new float[]{
            -1, 0, 0, 0, 255,
            0, -1, 0, 0, 255,
            0, 0, -1, 0, 255,
            0, 0, 0, 1, 0
    }));

    /** Open renderer of one loaded document. Touched only on the render thread. */
    private static final class Document {
        ParcelFileDescriptor pfd;
        PdfRenderer renderer;
        boolean closed;

        /**
         * closed is set first, so renders queued after this one skip the document. Each close
         * failure is swallowed on its own, so the descriptor is still closed when the renderer
         * throws.
         */
        void close() {
            closed = true;
            try { if (renderer != null) renderer.close(); } catch (Exception ignored) { }
            try { if (pfd != null) pfd.close(); } catch (Exception ignored) { }
        }
    }

    /**
     * Render-thread results are posted here, so all view state is changed on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // ── Options (set by the Configurator) ──
    private boolean swipeEnabled = true;
    private boolean doubletapEnabled = true;
    private boolean nightMode;
    /**
     * Gap in pixels at zoom 1, added after every page but the last.
     */
    private int spacingPx;
    private OnPageChangeListener onPageChangeListener;
    private OnPageScrollListener onPageScrollListener;
    private OnRenderListener onRenderListener;

    // ── Document ──
    private Document document;
    /** Bumped on every load and recycle, so late results of an older document are dropped. */
    private volatile int generation;
    /** Pages the render thread should still bother with; others are skipped. */
    private volatile int wantFirst, wantLast = -1;
    /**
     * Starts true: the view holds nothing until a load.
     */
    private boolean recycled = true;
    private int pageCount;
    /** Page sizes in PDF points. */
    private float[] pageWidthPt, pageHeightPt;
    /**
     * Page to place once the layout is known; jumpTo also stores a page here when it is called too
     * early.
     */
    private int defaultPage;
    /**
     * Lets positionInitially run once per load, whichever comes second: the document opening or
     * the first size.
     */
    private boolean initialPositionDone;
    /**
     * Lets onRenderListener fire only for the first page image of a load.
     */
    private boolean renderedOnce;

    // ── Layout at zoom 1, in pixels ──
    private float[] pageLeft, pageTop, pageWidthPx, pageHeightPx;
    /**
     * Strip height at zoom 1: all page heights plus the spacing between pages.
     */
    private float docLength;

    // ── Position ──
    private float zoom = 1f;
    /**
     * With content larger than the view, each offset ranges from the view size minus the content
     * size up to 0.
     */
    private float xOffset, yOffset;
    private int currentPage;

    // ── Page images ──
    private final SparseArray<Bitmap> bitmaps = new SparseArray<>();
    /**
     * Pages whose render is queued but has not come back, so requestPages does not queue the same
     * page twice.
     */
    private final Set<Integer> pending = new HashSet<>();
    /**
     * Bitmap filtering smooths images drawn at another size than rendered, as after a zoom or when
     * capped.
     */
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint placeholderPaint = new Paint();
    private final RectF drawRect = new RectF();

    // ── Touch ──
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    private final OverScroller scroller;
    /**
     * scaling stops onScroll and onFling during a pinch. flinging lets computeScroll drive the
     * scroller and stops a finger lift from re-rendering mid-fling.
     */
    private boolean scaling;
    private boolean flinging;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Makes sure onDraw is called for this view.
        setWillNotDraw(false);
        scroller = new OverScroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onDown(MotionEvent e) {
                // A new touch stops any fling, so the finger takes over at the current offsets.
                scroller.forceFinished(true);
                flinging = false;
                return true;
            }

            @Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (!swipeEnabled || scaling) return false;
                // Keeps a scrolling parent from taking over the drag.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                // dx and dy are the previous position minus the current one, so subtracting them
                // moves the content with the finger; moveTo clamps the result.
                moveTo(xOffset - dx, yOffset - dy, false);
                return true;
            }

            @Override public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                if (!swipeEnabled || scaling || pageCount == 0) return false;
                // Bounds mirror applyOffsets: max 0, min the view size minus the content size. For
                // example, a 1000px strip at zoom 2 in an 800px view gives minY = 800 - 2000 =
                // -1200.
                float contentW = getWidth() * zoom;
                float contentH = docLength * zoom;
                int minX = (int) Math.min(0, getWidth() - contentW);
                int minY = (int) Math.min(0, getHeight() - contentH);
                scroller.fling((int) xOffset, (int) yOffset, (int) vx, (int) vy, minX, 0, minY, 0);
                flinging = true;
                // computeScroll advances the fling on each animation frame.
                postInvalidateOnAnimation();
                return true;
            }

            @Override public boolean onDoubleTap(MotionEvent e) {
                if (!doubletapEnabled || pageCount == 0) return false;
                // Steps mid → max → back to fit.
                if (zoom < DEFAULT_MID_SCALE) zoomCenteredTo(DEFAULT_MID_SCALE, e.getX(), e.getY());
                else if (zoom < DEFAULT_MAX_SCALE) zoomCenteredTo(DEFAULT_MAX_SCALE, e.getX(), e.getY());
                else zoomCenteredTo(DEFAULT_MIN_SCALE, e.getX(), e.getY());
                // The zoom step changes the wanted bitmap size, so pages are re-rendered at once.
                loadPages();
                return true;
            }

            @Override public boolean onSingleTapConfirmed(MotionEvent e) {
                // A confirmed single tap is reported as a click to the view's click listener.
                performClick();
                return true;
            }
        });
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScaleBegin(ScaleGestureDetector d) {
                // A pinch is taken only with a document loaded.
                scaling = pageCount > 0;
                return scaling;
            }

            @Override public boolean onScale(ScaleGestureDetector d) {
                // The factor is relative to the previous scale event, so it compounds onto zoom:
                // 1.5 × 1.1 = 1.65, then clamped to 1..3.
                float target = zoom * d.getScaleFactor();
                target = Math.max(DEFAULT_MIN_SCALE, Math.min(DEFAULT_MAX_SCALE, target));
                zoomCenteredTo(target, d.getFocusX(), d.getFocusY());
                return true;
            }

            @Override public void onScaleEnd(ScaleGestureDetector d) {
                scaling = false;
                // Re-rendering waits until the pinch ends; until then the old bitmaps are drawn
                // stretched.
                loadPages();
            }
        });
    }

    // ==================== CONFIGURATION ====================

    /** Starts the set-up for a document file. */
    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    /** Options of one load; each setter returns the configurator. */
    public class Configurator {
        private final File file;
        /**
         * Defaults used when a setter is not called.
         */
        private int defaultPage = 0;
        private boolean swipeHorizontal = false;
        private boolean enableSwipe = true;
        private boolean enableDoubletap = true;
        private int spacingDp = 0;
        private boolean nightMode = false;
        private OnPageChangeListener onPageChangeListener;
        private OnPageScrollListener onPageScrollListener;
        private OnRenderListener onRenderListener;

        private Configurator(File file) {
            this.file = file;
        }

        /** 0-based page shown first. */
        public Configurator defaultPage(int page) { this.defaultPage = page; return this; }

        /**
         * Page direction. This viewer lays pages out top to bottom only; the value is kept for
         * the caller's set-up and does not change the layout.
         */
        public Configurator swipeHorizontal(boolean horizontal) { this.swipeHorizontal = horizontal; return this; }

        /** Drag and fling scrolling. */
        public Configurator enableSwipe(boolean enable) { this.enableSwipe = enable; return this; }

        /** Double tap steps the zoom. */
        public Configurator enableDoubletap(boolean enable) { this.enableDoubletap = enable; return this; }

        /** Gap between pages in dp (scaled with the zoom). */
        public Configurator spacing(int dp) { this.spacingDp = dp; return this; }

        /** Draw the pages with inverted colours. */
        public Configurator nightMode(boolean night) { this.nightMode = night; return this; }

        public Configurator onPageChange(OnPageChangeListener l) { this.onPageChangeListener = l; return this; }

        public Configurator onPageScroll(OnPageScrollListener l) { this.onPageScrollListener = l; return this; }

        public Configurator onRender(OnRenderListener l) { this.onRenderListener = l; return this; }

        /** Drops any loaded document and opens this one. */
        public void load() {
            // Recycle first: it bumps the generation, so queued opens and renders of the previous
            // document are dropped, and it resets zoom and offsets.
            PDFView.this.recycle();
            PDFView.this.swipeEnabled = enableSwipe;
            PDFView.this.doubletapEnabled = enableDoubletap;
            // dp to pixels with the display density; 8dp at density 2.75 gives 22px.
            PDFView.this.spacingPx = Math.round(spacingDp * getResources().getDisplayMetrics().density);
            PDFView.this.onPageChangeListener = onPageChangeListener;
            PDFView.this.onPageScrollListener = onPageScrollListener;
            PDFView.this.onRenderListener = onRenderListener;
            // Sets both paints before the new document is drawn.
            PDFView.this.setNightMode(nightMode);
            PDFView.this.load(file, defaultPage);
        }
    }

    // ==================== LOADING ====================

    private void load(File file, int firstPage) {
        // The view counts as loaded at once, so the posted result is accepted; the new generation
        // number is captured to tell this load from later ones.
        recycled = false;
        final int gen = ++generation;
        defaultPage = firstPage;
        initialPositionDone = false;
        renderedOnce = false;
        RENDER_EXECUTOR.execute(() -> {
            // A later load or recycle arrived before this task ran.
            if (gen != generation) return;
            Document doc = new Document();
            float[] w = null, h = null;
            try {
                doc.pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                doc.renderer = new PdfRenderer(doc.pfd);
                int n = doc.renderer.getPageCount();
                w = new float[n];
                h = new float[n];
                // Each page is opened once only to read its size in points and closed before the
                // next, as PdfRenderer keeps one page open at a time.
                for (int i = 0; i < n; i++) {
                    PdfRenderer.Page p = doc.renderer.openPage(i);
                    w[i] = p.getWidth();
                    h[i] = p.getHeight();
                    p.close();
                }
            } catch (Exception e) {
                // On failure the document is closed and nothing is posted, so the view stays empty
                // with pageCount 0.
                Log.w(TAG, "cannot open " + file, e);
                doc.close();
                return;
            }
            final float[] fw = w, fh = h;
            mainHandler.post(() -> {
                // Checked again on the main thread, since a recycle or new load can come while the
                // post waits; a stale document is closed back on the render thread.
                if (gen != generation || recycled) {
                    RENDER_EXECUTOR.execute(doc::close);
                    return;
                }
                onDocumentOpened(doc, fw, fh);
            });
        });
    }

    private void onDocumentOpened(Document doc, float[] widths, float[] heights) {
        document = doc;
        pageWidthPt = widths;
        pageHeightPt = heights;
        pageCount = widths.length;
        // computeLayout does nothing while the view has no width; onSizeChanged then lays out and
        // positions the document.
        computeLayout();
        if (getWidth() > 0 && getHeight() > 0) positionInitially();
    }

    /** First placement once both the document and the view size are known. */
    private void positionInitially() {
        // pageCount 0 means the document has not opened yet; the call coming later finishes the
        // placement.
        if (initialPositionDone || pageCount == 0) return;
        initialPositionDone = true;
        jumpTo(defaultPage);
        loadPages();
    }

    /** Lets go of the document and its page images. */
    private void recycle() {
        // The generation bump makes every queued open or render of the old document drop its
        // result. The close runs on the render thread, so it never cuts off a render in progress.
        recycled = true;
        generation++;
        Document doc = document;
        document = null;
        if (doc != null) RENDER_EXECUTOR.execute(doc::close);
        scroller.forceFinished(true);
        flinging = false;
        // Cached bitmaps are recycled; onDraw never sees them, because the array is cleared right
        // after.
        for (int i = 0; i < bitmaps.size(); i++) bitmaps.valueAt(i).recycle();
        bitmaps.clear();
        pending.clear();
        pageCount = 0;
        pageWidthPt = pageHeightPt = null;
        pageLeft = pageTop = pageWidthPx = pageHeightPx = null;
        docLength = 0f;
        zoom = 1f;
        xOffset = yOffset = 0f;
        currentPage = 0;
        renderedOnce = false;
        initialPositionDone = false;
        invalidate();
    }

    /** True before a load and after the view let go of its document. */
    public boolean isRecycled() {
        return recycled;
    }

    public int getPageCount() {
        return pageCount;
    }

    /** 0-based page in the middle of the view (first and last at the ends of the document). */
    public int getCurrentPage() {
        return currentPage;
    }

    // ==================== LAYOUT ====================

    /** Page rectangles at zoom 1 for the current view width. */
    private void computeLayout() {
        // Widths scale against the widest page. Pages of 612pt and 306pt in a 1080px view become
        // 1080px and 540px wide, and the narrower one is placed at left 270px.
        int n = pageCount;
        int viewW = getWidth();
        if (n == 0 || viewW <= 0) return;
        float maxW = 0f;
        for (float w : pageWidthPt) maxW = Math.max(maxW, w);
        // Keeps the division finite when every width is 0.
        if (maxW <= 0f) maxW = 1f;
        pageLeft = new float[n];
        pageTop = new float[n];
        pageWidthPx = new float[n];
        pageHeightPx = new float[n];
        float y = 0f;
        for (int i = 0; i < n; i++) {
            float w = viewW * (pageWidthPt[i] / maxW);
            // Height keeps the page's aspect ratio; a zero-width page gets height 0.
            float h = pageWidthPt[i] > 0 ? w * (pageHeightPt[i] / pageWidthPt[i]) : 0f;
            pageWidthPx[i] = w;
            pageHeightPx[i] = h;
            pageLeft[i] = (viewW - w) / 2f;
            pageTop[i] = y;
            y += h + (i < n - 1 ? spacingPx : 0);
        }
        docLength = y;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Before a document opens there is nothing to lay out; onDocumentOpened then lays it out
        // and places it.
        if (pageCount == 0 || w <= 0 || h <= 0) return;
        // A running fling used bounds from the old size.
        scroller.forceFinished(true);
        // Taken before the relayout, because the new page tops move the content under the view.
        int keepPage = currentPage;
        computeLayout();
        if (!initialPositionDone) {
            positionInitially();
        } else {
            // Same page at the top of the new size.
            moveTo(xOffset, -pageTop[keepPage] * zoom, false);
            loadPages();
        }
    }

    /** Length of the whole document in pixels at the current zoom. */
    public float getTotalHeight() {
        return docLength * zoom;
    }

    // ==================== POSITION ====================

    public float getZoom() {
        return zoom;
    }

    /** Sets the zoom without moving the offsets; follow with {@link #moveTo} and {@link #loadPages}. */
    public void zoomTo(float zoom) {
        // Stored as given, outside the MIN..MAX clamp that pinch zoom applies.
        this.zoom = zoom;
        invalidate();
    }

    /** Zoom keeping the content point under (px, py) in place. */
    private void zoomCenteredTo(float newZoom, float px, float py) {
        // Scaling each offset about the focus keeps the content point under it fixed. Offset -100,
        // focus 200, zoom 1→2: the point at content 300 moves to 600, and the new offset is (-100
        // - 200)·2 + 200 = -400, so it stays on screen at 200.
        float ratio = newZoom / zoom;
        zoom = newZoom;
        moveTo((xOffset - px) * ratio + px, (yOffset - py) * ratio + py, false);
    }

    public float getCurrentXOffset() {
        return xOffset;
    }

    public float getCurrentYOffset() {
        return yOffset;
    }

    /**
     * Moves the content to the given offsets, kept inside the document (content smaller than the
     * view is centred). Reports the scroll and, when it changed, the current page.
     *
     * @param moveHandle kept for the caller's shape; this viewer has no scroll handle
     */
    public void moveTo(float offsetX, float offsetY, boolean moveHandle) {
        // Offsets are clamped first, so page selection and listeners see the final position.
        applyOffsets(offsetX, offsetY);
        if (pageCount > 0) {
            int page = findFocusPage();
            if (page != currentPage) {
                currentPage = page;
                if (onPageChangeListener != null) onPageChangeListener.onPageChanged(page, pageCount);
            }
            if (onPageScrollListener != null) {
                onPageScrollListener.onPageScrolled(currentPage, getPositionOffset());
            }
            // Queues only pages with no bitmap; images at the wrong zoom wait for loadPages.
            requestPages(false);
        }
        invalidate();
    }

    private void applyOffsets(float offsetX, float offsetY) {
        int viewW = getWidth();
        int viewH = getHeight();
        float contentW = viewW * zoom;
        // Content narrower than the view is centred; otherwise x is held to [view - content, 0]. A
        // 1080px view at zoom 2 gives -1080..0.
        if (contentW < viewW) offsetX = (viewW - contentW) / 2f;
        else offsetX = Math.max(viewW - contentW, Math.min(0f, offsetX));
        float contentH = docLength * zoom;
        // A document shorter than the view is centred vertically, so yOffset can be positive.
        if (contentH < viewH) offsetY = (viewH - contentH) / 2f;
        else offsetY = Math.max(viewH - contentH, Math.min(0f, offsetY));
        xOffset = offsetX;
        yOffset = offsetY;
    }

    /** Page in the middle of the view; the first at the very top, the last at the very end. */
    private int findFocusPage() {
        if (pageCount == 0 || pageTop == null) return 0;
        float viewH = getHeight();
        // Within a pixel of the top is page 0, and within a pixel of the end is the last page,
        // even when the middle of the view lies on an earlier page.
        if (yOffset > -1f) return 0;
        if (yOffset < -docLength * zoom + viewH + 1f) return pageCount - 1;
        // Content y at the middle of the view; the last page whose scaled top is at or above it
        // wins.
        float center = -yOffset + viewH / 2f;
        int page = 0;
        for (int i = 0; i < pageCount; i++) {
            if (pageTop[i] * zoom <= center) page = i;
            else break;
        }
        return page;
    }

    /** Scroll position as a fraction (0..1) of the scrollable length. */
    public float getPositionOffset() {
        // A document that fits the view has nothing to scroll and reports 0.
        float scrollable = docLength * zoom - getHeight();
        if (scrollable <= 0f) return 0f;
        // A 5000px strip at zoom 1 in a 1000px view scrolls 4000px; yOffset -2000 gives 0.5.
        float p = -yOffset / scrollable;
        return Math.max(0f, Math.min(1f, p));
    }

    /** Scrolls to a fraction (0..1) of the scrollable length. */
    public void setPositionOffset(float progress, boolean moveHandle) {
        float scrollable = docLength * zoom - getHeight();
        // Goes through moveTo, so the result is clamped and the listeners fire.
        moveTo(xOffset, scrollable > 0f ? -scrollable * progress : 0f, moveHandle);
    }

    /** Puts the top of a page at the top of the view and reports it as the current page. */
    public void jumpTo(int page) {
        // With no layout yet, the page is only remembered; positionInitially jumps to it later.
        if (pageCount == 0 || pageTop == null) {
            // Not laid out yet: shown first once the layout is known.
            defaultPage = page;
            return;
        }
        page = Math.max(0, Math.min(pageCount - 1, page));
        scroller.forceFinished(true);
        flinging = false;
        // Uses applyOffsets rather than moveTo, so the reported page is the one asked for, not the
        // page at the middle of the view, and listeners fire even if it was already current.
        applyOffsets(xOffset, -pageTop[page] * zoom);
        currentPage = page;
        if (onPageChangeListener != null) onPageChangeListener.onPageChanged(page, pageCount);
        if (onPageScrollListener != null) onPageScrollListener.onPageScrolled(page, getPositionOffset());
        requestPages(false);
        invalidate();
    }

    /** Renders the pages in view (again, at the current zoom) and drops those far away. */
    public void loadPages() {
        // refresh also re-renders pages whose image was made at another zoom.
        requestPages(true);
        invalidate();
    }

    // ==================== NIGHT MODE ====================

    /** Inverted colours for all pages; takes effect on the next draw. */
    public void setNightMode(boolean night) {
        this.nightMode = night;
        // The filter applies at draw time, so the cached bitmaps need no re-render.
        bitmapPaint.setColorFilter(night ? NIGHT_FILTER : null);
        placeholderPaint.setColor(night ? Color.BLACK : Color.WHITE);
    }

    // ==================== RENDERING ====================

    /**
     * Queues renders for the pages in view and one either side.
     *
     * @param refresh also re-render pages whose image does not match the current zoom
     */
    private void requestPages(boolean refresh) {
        // Rendering needs an open document, a layout and a view height.
        if (document == null || pageCount == 0 || pageTop == null || getHeight() <= 0) return;
        int first = -1, last = -1;
        float viewH = getHeight();
        for (int i = 0; i < pageCount; i++) {
            float top = yOffset + pageTop[i] * zoom;
            float bottom = top + pageHeightPx[i] * zoom;
            // A page touching either edge still counts as in view.
            if (bottom >= 0 && top <= viewH) {
                if (first < 0) first = i;
                last = i;
            }
        }
        // No page overlaps the view, so the window and bitmaps are left as they are.
        if (first < 0) return;
        // One more page on each side, so a neighbouring page is often ready before it scrolls in.
        first = Math.max(0, first - 1);
        last = Math.min(pageCount - 1, last + 1);
        // Published for the render thread, which skips pages that leave this window before their
        // turn comes.
        wantFirst = first;
        wantLast = last;

        // Drop the images of pages out of range.
        for (int k = bitmaps.size() - 1; k >= 0; k--) {
            int page = bitmaps.keyAt(k);
            if (page < first || page > last) {
                bitmaps.valueAt(k).recycle();
                bitmaps.removeAt(k);
            }
        }
        for (int i = first; i <= last; i++) {
            int[] size = targetSize(i);
            Bitmap b = bitmaps.get(i);
            // Width alone tells whether the image was made at another zoom.
            boolean need = b == null || (refresh && b.getWidth() != size[0]);
            if (need && !pending.contains(i)) render(i, size[0], size[1]);
        }
    }

    /** Bitmap size for a page at the current zoom, capped at {@link #MAX_PAGE_PIXELS}. */
    private int[] targetSize(int page) {
        // A 1080×1400px page at zoom 3 is 3240×4200, or 13.6M pixels. That is over the cap, so s =
        // √(2.5M/13.6M) ≈ 0.43 gives about 1389×1800, keeping the aspect ratio.
        double w = Math.max(1.0, pageWidthPx[page] * zoom);
        double h = Math.max(1.0, pageHeightPx[page] * zoom);
        double pixels = w * h;
        if (pixels > MAX_PAGE_PIXELS) {
            double s = Math.sqrt(MAX_PAGE_PIXELS / pixels);
            w *= s;
            h *= s;
        }
        return new int[]{Math.max(1, (int) Math.round(w)), Math.max(1, (int) Math.round(h))};
    }

    private void render(int page, int width, int height) {
        // The document and generation are captured now; the task checks them when it runs.
        final Document doc = document;
        final int gen = generation;
        // Marked on the main thread before queuing, so a second request before the result comes
        // back is skipped.
        pending.add(page);
        RENDER_EXECUTOR.execute(() -> {
            Bitmap bmp = null;
            // The render is skipped when the document is closed, a newer generation exists or the
            // page has left the window, yet a null result is still posted so pending is cleared.
            if (!doc.closed && gen == generation && page >= wantFirst && page <= wantLast) {
                PdfRenderer.Page p = null;
                try {
                    p = doc.renderer.openPage(page);
                    bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    // White first, so areas the page leaves unpainted show white, as paper would.
                    bmp.eraseColor(Color.WHITE);
                    p.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                } catch (Exception e) {
                    Log.w(TAG, "cannot render page " + page, e);
                    if (bmp != null) bmp.recycle();
                    bmp = null;
                } finally {
                    // Closed in finally, since PdfRenderer refuses to open another page while one
                    // is open.
                    try { if (p != null) p.close(); } catch (Exception ignored) { }
                }
            }
            final Bitmap result = bmp;
            mainHandler.post(() -> onPageRendered(gen, page, result));
        });
    }

    private void onPageRendered(int gen, int page, Bitmap bmp) {
        // Stale result: recycle() already cleared pending, so only the bitmap is let go.
        if (gen != generation || recycled) {
            if (bmp != null) bmp.recycle();
            return;
        }
        // Cleared before the null check, so a failed or skipped page can be requested again.
        pending.remove(page);
        if (bmp == null) return;
        // The window moved on while the page rendered.
        if (page < wantFirst || page > wantLast) {
            bmp.recycle();
            return;
        }
        Bitmap old = bitmaps.get(page);
        bitmaps.put(page, bmp);
        // The replaced image is recycled only after the new one is in the cache.
        if (old != null && old != bmp) old.recycle();
        invalidate();
        if (!renderedOnce) {
            renderedOnce = true;
            if (onRenderListener != null) onRenderListener.onInitiallyRendered(pageCount);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Draws its own fill only when no background drawable is set.
        if (getBackground() == null) canvas.drawColor(nightMode ? Color.BLACK : Color.WHITE);
        if (pageCount == 0 || pageTop == null) return;
        float viewH = getHeight();
        for (int i = 0; i < pageCount; i++) {
            float top = yOffset + pageTop[i] * zoom;
            float bottom = top + pageHeightPx[i] * zoom;
            if (bottom < 0) continue;
            // Pages are laid out top down, so once one starts below the view all the later ones
            // do.
            if (top > viewH) break;
            float left = xOffset + pageLeft[i] * zoom;
            drawRect.set(left, top, left + pageWidthPx[i] * zoom, bottom);
            Bitmap b = bitmaps.get(i);
            // A missing image shows as a plain rectangle in the placeholder colour.
            if (b != null && !b.isRecycled()) canvas.drawBitmap(b, null, drawRect, bitmapPaint);
            else canvas.drawRect(drawRect, placeholderPaint);
        }
    }

    // ==================== TOUCH ====================

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Before a load or after a recycle, touches are not consumed.
        if (recycled) return false;
        // The scale detector runs first, so scaling is already set when the gesture detector calls
        // onScroll or onFling.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        // A finger lift re-renders at the current zoom unless a fling started; computeScroll does
        // that when the fling ends.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && !flinging) {
            loadPages();
        }
        return true;
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        if (!flinging) return;
        // false once the fling has stopped; the pages are then rendered for where it came to rest.
        if (scroller.computeScrollOffset()) {
            moveTo(scroller.getCurrX(), scroller.getCurrY(), false);
            postInvalidateOnAnimation();
        } else {
            flinging = false;
            loadPages();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Detaching lets go of the document and bitmaps; a new load is needed to show it again.
        recycle();
        super.onDetachedFromWindow();
    }
}
