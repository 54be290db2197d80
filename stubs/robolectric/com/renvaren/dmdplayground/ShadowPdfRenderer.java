/*
 * Shadows the platform PDF renderer for Robolectric tests by counting page objects in the file's
 * text and handing out blank pages.
 */
package com.renvaren.dmdplayground;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for android.graphics.pdf.PdfRenderer (the platform's PDF renderer, which Robolectric does not
 * shadow). It reports as many pages as the file holds "/Type /Page" objects, gives every page A4 points
 * and renders it blank (white). A file that does not start with "%PDF" is refused as the platform does.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {

    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])");

    private int pageCount;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        String text = readAll(input);
        if (!text.startsWith("%PDF")) throw new IOException("file not in PDF format or corrupted");
        Matcher m = PAGE.matcher(text);
        while (m.find()) pageCount++;
    }

    @Implementation
    protected int getPageCount() {
        return pageCount;
    }

    /**
     * Unlike the platform, any index is accepted here, with no range check.
     */
    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, null), ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() {
    }

    private static String readAll(ParcelFileDescriptor input) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Not closed: the descriptor stays the caller's, as with the platform renderer.
        InputStream in = new FileInputStream(input.getFileDescriptor());
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    /** A blank A4 page. */
    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        private int index;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            this.index = index;
        }

        @Implementation
        protected int getIndex() {
            return index;
        }

        @Implementation
        protected int getWidth() {
            return 595;
        }

        @Implementation
        protected int getHeight() {
            return 842;
        }

        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
            // The clip, matrix and mode are ignored, whereas the platform draws the page content
            // through them.
            destination.eraseColor(Color.WHITE);
        }

        @Implementation
        protected void close() {
        }
    }
}
