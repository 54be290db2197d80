/*
 * Wraps a PDFView and remembers the page, zoom, offsets and view size so a document can be
 * reopened where it was left. Scroll callbacks record this state while no restore is pending.
 * loadFileWithState() loads with the restoring flag set. After the first render and after each
 * size change, applyRestore() reapplies the zoom and offsets until the view size matches the saved
 * size. A touch-down, jumpTo() or userScrollTakeover() clears the flag and ends the restore;
 * reattaching after the view was recycled reloads with restore.
 */
package com.renvaren.dmdplayground.roadbook;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.renvaren.pdfviewer.PDFView;
import com.renvaren.pdfviewer.listener.OnPageChangeListener;
import com.renvaren.pdfviewer.listener.OnPageScrollListener;
import com.renvaren.pdfviewer.listener.OnRenderListener;

import java.io.File;

/** Thin host that owns a {@link PDFView} (rendering + zoom/pan) plus page restore state. */
public class RoadbookPdfView extends FrameLayout {

    public interface PageListener { void onPage(int page, int pageCount); }

    /**
     * Created once and filled to match this frame in both directions.
     */
    private final PDFView pdfView;
    private File loadedFile;
    /**
     * The live last* state is refreshed by callbacks; callers read it through the getters to save
     * it.
     */
    private int lastPage;
    private float lastZoom = 1f, lastXOffset, lastYOffset;
    private int lastViewW, lastViewH;
    private PageListener pageListener;

    /**
     * While true, scroll callbacks do not record state and applyRestore() keeps retrying.
     */
    private boolean restoring;
    /**
     * A snapshot of the target taken in load(), so callbacks that update last* cannot move the
     * restore target.
     */
    private float rZoom = 1f, rXOffset, rYOffset;
    private int rViewW, rViewH;
    private boolean nightMode;

    public RoadbookPdfView(Context ctx) {
        super(ctx);
        pdfView = new PDFView(ctx, null);
        addView(pdfView, new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Resets all saved geometry and loads without restore; a null file is ignored and keeps the
     * previous document.
     */
    public void loadFile(File file, int startPage) {
        if (file == null) return;
        loadedFile = file;
        lastPage = startPage;
        lastZoom = 1f; lastXOffset = 0; lastYOffset = 0; lastViewW = 0; lastViewH = 0;
        restoring = false;
        load(false);
    }

    /** Reopen the same roadbook on the same page at the same zoom/view-position. */
    public void loadFileWithState(File file, int startPage, float zoom,
                                  float xOffset, float yOffset, int viewW, int viewH) {
        if (file == null) return;
        loadedFile = file;
        lastPage = startPage;
        lastZoom = zoom; lastXOffset = xOffset; lastYOffset = yOffset;
        lastViewW = viewW; lastViewH = viewH;
        // Unlike loadFile(), this requests a restore to the given zoom, offsets and view size.
        load(true);
    }

    public int getLastPage() { return lastPage; }
    public float getLastZoom() { return lastZoom; }
    public float getLastXOffset() { return lastXOffset; }
    public float getLastYOffset() { return lastYOffset; }
    public int getLastViewW() { return lastViewW; }
    public int getLastViewH() { return lastViewH; }

    private void load(final boolean wantRestore) {
        if (loadedFile == null) return;
        restoring = wantRestore;
        // The target is copied before loading so that the later callbacks compare against fixed
        // values.
        rZoom = lastZoom; rXOffset = lastXOffset; rYOffset = lastYOffset;
        rViewW = lastViewW; rViewH = lastViewH;

        pdfView.fromFile(loadedFile)
                .defaultPage(lastPage)
                .swipeHorizontal(false)
                .enableSwipe(true)
                .enableDoubletap(true)
                .spacing(4)
                .nightMode(nightMode)
                .onPageChange(new OnPageChangeListener() {
                    @Override public void onPageChanged(int p, int c) {
                        lastPage = p;
                        if (pageListener != null) pageListener.onPage(p, c);
                    }
                })
                .onPageScroll(new OnPageScrollListener() {
                    @Override public void onPageScrolled(int p, float o) {
                        if (restoring) return; // don't let intermediate 0s overwrite state
                        // Records state only when no restore is pending.
                        lastZoom = pdfView.getZoom();
                        lastXOffset = pdfView.getCurrentXOffset();
                        lastYOffset = pdfView.getCurrentYOffset();
                        lastViewW = pdfView.getWidth();
                        lastViewH = pdfView.getHeight();
                    }
                })
                .onRender(new OnRenderListener() {
                    @Override public void onInitiallyRendered(int pages) {
                        // Posting defers the restore until the current callback and layout pass
                        // have finished.
                        if (restoring) post(() -> applyRestore());
                    }
                })
                .load();
    }

    private void applyRestore() {
        // Each early return leaves restoring unchanged, so a later onSizeChanged can retry once
        // the view is sized and loaded.
        if (!restoring || loadedFile == null) return;
        if (pdfView.isRecycled() || pdfView.getPageCount() <= 0) return;
        if (pdfView.getWidth() == 0 || pdfView.getHeight() == 0) return;

        // The zoom is applied before the move so the saved offsets take effect at the zoom they
        // were recorded at.
        pdfView.zoomTo(rZoom);
        pdfView.moveTo(rXOffset, rYOffset, false);
        pdfView.loadPages();

        // Same view size → restored exactly. Different view size (portrait<->landscape)
        // → keep retrying as onSizeChanged/layout settles.
        if (rViewW <= 0 || (pdfView.getWidth() == rViewW && pdfView.getHeight() == rViewH)) {
            restoring = false;
        }
    }

    /**
     * An explicit jump cancels any pending restore and becomes the new saved page.
     */
    public void jumpTo(int page) { restoring = false; lastPage = page; pdfView.jumpTo(page); }

    /** Toggle night-mode rendering of the pages. */
    public void setNightMode(boolean on) {
        nightMode = on;
        pdfView.setNightMode(on);
        // Invalidating forces a redraw so the change shows immediately; load() also reads
        // nightMode, so reloads keep it.
        pdfView.invalidate();
    }

    public void setPageListener(PageListener l) { this.pageListener = l; }
    public PDFView getPdfView() { return pdfView; }

    /** Programmatic scroll takeover — abort any restore. */
    public void userScrollTakeover() { restoring = false; }

    // --- any manual touch takes over: a finger-down cancels a pending restore.
    @Override public boolean onInterceptTouchEvent(MotionEvent e) {
        // Only ACTION_DOWN clears the flag; the event is still handled normally.
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) restoring = false;
        return super.onInterceptTouchEvent(e);
    }
    // --- deferred restore: the size may change after the render callback
    @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        // Each size change posts another attempt while a restore is pending.
        if (restoring) post(this::applyRestore);
    }

    // reload with the saved state if the PDF view was recycled while detached
    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Reloads with restore using the last recorded state.
        if (loadedFile != null && pdfView.isRecycled()) load(true);
    }
}
