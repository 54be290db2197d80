package com.renvaren.pdfviewer.listener;

/** Told on every scroll or zoom move of a {@link com.renvaren.pdfviewer.PDFView}. */
public interface OnPageScrollListener {

    /**
     * @param page           current page, 0-based
     * @param positionOffset scroll position through the document, 0 (top) to 1 (end)
     */
    void onPageScrolled(int page, float positionOffset);
}
