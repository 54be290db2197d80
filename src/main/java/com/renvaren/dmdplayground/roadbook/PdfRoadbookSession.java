/*
 * Opens the PDF file once, only to read its page count. The session then pages through that range
 * by index. Each real index change from next, previous or goTo notifies the single registered
 * listener. GPS updates are ignored. A missing or unreadable file yields zero pages, so every
 * navigation call is refused.
 */
package com.renvaren.dmdplayground.roadbook;

import android.graphics.pdf.PdfRenderer;
import android.location.Location;
import android.os.ParcelFileDescriptor;

import java.io.File;

public class PdfRoadbookSession implements RoadbookSession {
    private final File file;
    private int        currentIndex = 0;
    private int        totalCount;
    private OnChangeListener listener;

    public PdfRoadbookSession(File file) {
        this.file = file;
        // The page count is read only here, so if the file changes later the session keeps the old
        // count.
        this.totalCount = queryPageCount(file);
    }

    private static int queryPageCount(File file) {
        if (file == null || !file.isFile()) return 0;
        ParcelFileDescriptor pfd = null;
        PdfRenderer renderer = null;
        try {
            pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            renderer = new PdfRenderer(pfd);
            // The count is read before the finally block closes the renderer and then the
            // descriptor.
            return renderer.getPageCount();
        } catch (Exception ignored) {
            // Any failure, such as a file that is not a PDF, reports 0 pages. Then next returns
            // false and goTo ignores every index.
            return 0;
        } finally {
            try { if (renderer != null) renderer.close(); } catch (Exception ignored) {}
            try { if (pfd      != null) pfd.close();      } catch (Exception ignored) {}
        }
    }

    public File getFile() { return file; }

    @Override
    public int getCurrentIndex() { return currentIndex; }

    @Override
    public int getTotalCount() { return totalCount; }

    @Override
    public boolean next() {
        // With 0 or 1 pages this returns false and fires no event.
        if (currentIndex + 1 >= totalCount) return false;
        currentIndex++;
        fire();
        return true;
    }

    @Override
    public boolean previous() {
        if (currentIndex <= 0) return false;
        currentIndex--;
        fire();
        return true;
    }

    @Override
    public void goTo(int index) {
        // Asking for the current page is ignored, so listeners are not notified twice for the same
        // index.
        if (index < 0 || index >= totalCount || index == currentIndex) return;
        currentIndex = index;
        fire();
    }

    @Override
    public Type getType() {
        return Type.PDF;
    }

    /** No-op: a PDF has no GPS navigation. */
    @Override
    public void advanceToLocation(Location loc) {
        // Intentionally empty
    }

    @Override
    public void close() {
        // Only the listener is dropped, because queryPageCount already closed the renderer and
        // descriptor.
        listener = null;
    }

    @Override
    public void setOnChangeListener(OnChangeListener l) {
        this.listener = l;
    }

    private void fire() {
        if (listener != null) listener.onIndexChanged(currentIndex);
    }
}
