package com.renvaren.pdfviewer.listener;

/** Told when the current page of a {@link com.renvaren.pdfviewer.PDFView} changes. */
public interface OnPageChangeListener {

    /**
     * @param page      new current page, 0-based
     * @param pageCount number of pages of the document
     */
    void onPageChanged(int page, int pageCount);
}
