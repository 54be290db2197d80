package com.renvaren.dmdplayground.map.gpx;

import org.oscim.event.Gesture;
import org.oscim.event.GestureListener;
import org.oscim.event.MotionEvent;
import org.oscim.layers.Layer;
import org.oscim.map.Map;

/**
 * Invisible layer that passes Tap gestures to a single callback for hit-testing
 * the GPX line overlays. Other gestures are not consumed, so the map keeps its
 * normal pan / zoom behavior.
 */
public class GpxLineTapLayer extends Layer implements GestureListener {

    public interface TapHandler {
        /** Called with screen coordinates of a Tap; return true to consume it. */
        boolean onMapTap(float screenX, float screenY);
    }

    private final TapHandler handler;

    public GpxLineTapLayer(Map map, TapHandler handler) {
        super(map);
        this.handler = handler;
    }

    @Override
    public boolean onGesture(Gesture g, MotionEvent e) {
        if (!isEnabled()) return false;
        // Non-tap gestures and taps on a disabled layer return false, so they pass through to the
        // map.
        if (!(g instanceof Gesture.Tap)) return false;
        if (handler == null || e == null) return false;
        // Coordinates are screen pixels from the event. The handler's result decides whether the
        // tap is consumed.
        return handler.onMapTap(e.getX(), e.getY());
    }
}
