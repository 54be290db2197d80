/*
 * Runs a list of set-up checks strictly in order, each one starting only when the one before calls
 * its continuation. runFrom(0) walks the list and calls onCheckSuccess after the last; an empty
 * list reports success inside start(). A check that never continues stops the chain with no
 * further report.
 */
package com.melsatra.insta360.basecamera.camera;

import com.melsatra.insta360.basecamera.camera.check.ICameraCheck;

import java.util.List;

/**
 * Runs the checks of a camera set-up one after the other and reports to a listener.
 */
public final class CameraCheckHelper {

    /**
     * onCameraCheckStart before each check; onCheckSuccess once all passed.
     */
    public interface CameraCheckListener {
        void onCameraCheckStart(ICameraCheck check);

        void onCheckSuccess();
    }

    private final BaseCamera camera;
    private final List<ICameraCheck> checks;
    private final CameraCheckListener listener;

    public CameraCheckHelper(BaseCamera camera, List<ICameraCheck> checks, CameraCheckListener listener) {
        this.camera = camera;
        this.checks = checks;
        this.listener = listener;
    }

    public void start() {
        runFrom(0);
    }

    private void runFrom(int index) {
        if (index >= checks.size()) {
            listener.onCheckSuccess();
            return;
        }
        ICameraCheck check = checks.get(index);
        listener.onCameraCheckStart(check);
        // E.g. two checks: runFrom(0) runs check 0, whose continuation runs check 1, whose
        // continuation reaches runFrom(2) and success.
        check.run(camera, () -> runFrom(index + 1));
    }
}
