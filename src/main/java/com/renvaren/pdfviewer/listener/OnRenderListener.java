package com.renvaren.pdfviewer.listener;

/** Told once per load, when the first page image of the document has been drawn. */
public interface OnRenderListener {

    /** @param nbPages number of pages of the document */
    void onInitiallyRendered(int nbPages);
}
