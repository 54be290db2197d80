/*
 * Declares one set-up check that reports success only through a callback, so it may finish later
 * or never, and says whether it pauses the set-up time limit.
 */
package com.melsatra.insta360.basecamera.camera.check;

import com.melsatra.insta360.basecamera.camera.BaseCamera;

/**
 * One check of a camera during set-up. A suspending check waits for something outside the SDK
 * (e.g. the user), so the set-up time limit pauses while it runs.
 */
public interface ICameraCheck {
    boolean isSuspend();

    /**
     * Runs the check; onPassed runs when the camera passed it. A camera that fails it is left
     * waiting, and the set-up time limit ends the set-up.
     */
    void run(BaseCamera camera, Runnable onPassed);
}
