/*
 * Checks cheaply whether a file is an OpenRally GPX roadbook by streaming its XML with a pull
 * parser instead of building a document. The first start tag must be gpx. From then on, every
 * start tag is tested for its own namespace and for the namespaces it declares, and the first one
 * containing openrally.org ends the scan with true. Any read or parse failure is logged and
 * reported as false.
 */
package com.renvaren.dmdplayground.roadbook.openrally;

import android.util.Log;
import android.util.Xml;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

/**
 * Decide si un fichero es un roadbook OpenRally: un {@code <gpx>} que declara o usa el namespace
 * {@code openrally.org} (el mismo criterio de subcadena que {@link OpenRallyParser}).
 * <p>
 * La lectura se detiene en cuanto aparece la primera prueba, así que un GPX OpenRally normal
 * (namespace declarado en la raíz) se decide con la primera etiqueta. Un GPX corriente se lee
 * entero sin encontrarla.
 */
public final class OpenRallyDetector {

    private static final String TAG = "OpenRallyDetector";

    private OpenRallyDetector() {
    }

    /**
     * True when the file is a GPX document with OpenRally content. Never throws: a missing,
     * unreadable or malformed file is simply not OpenRally.
     */
    public static boolean isOpenRally(File file) {
        if (file == null || !file.isFile()) return false;
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            XmlPullParser parser = Xml.newPullParser();
            // With namespace processing on, getName returns the local name, so a prefixed root
            // such as g:gpx still matches "gpx". getNamespace returns the element's URI.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            // A null encoding lets the parser work it out from the XML declaration or the bytes.
            parser.setInput(in, null);

            boolean rootSeen = false;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) continue;
                if (!rootSeen) {
                    // Solo un documento GPX puede ser un roadbook OpenRally.
                    if (!"gpx".equals(parser.getName())) return false;
                    rootSeen = true;
                }
                // Catches elements in the OpenRally namespace even when the declaration sits on an
                // ancestor.
                if (isOpenRally(parser.getNamespace())) return true;
                // Namespaces declared on this very element (the root usually declares them all).
                int depth = parser.getDepth();
                // getNamespaceCount(depth) counts the declarations in scope down to that depth.
                // The range from the parent's count to this element's count is therefore only what
                // this element adds; for the root, at depth 1, it starts at 0.
                int from = parser.getNamespaceCount(depth - 1);
                int to = parser.getNamespaceCount(depth);
                for (int i = from; i < to; i++) {
                    if (isOpenRally(parser.getNamespaceUri(i))) return true;
                }
            }
        } catch (Exception e) {
            // Covers I/O errors, parser errors and anything else. The try-with-resources has
            // already closed the stream by the time this runs.
            Log.w(TAG, "Not readable as GPX: " + file.getName() + " (" + e.getMessage() + ")");
        }
        return false;
    }

    private static boolean isOpenRally(String namespace) {
        return namespace != null && namespace.contains("openrally.org");
    }
}
