/*
 * Carries the two sub-mode numbers reported with a camera mode change. Both are final, set once by
 * the constructor and afterwards only read through the getters.
 */
package com.melsatra.onecamera.cameranotification;

/**
 * The photo and video sub-modes a camera reports when its mode changes.
 */
public class NotifyCameraSubMode {

    private final int photoSubmode;
    private final int videoSubmode;

    public NotifyCameraSubMode(int photoSubmode, int videoSubmode) {
        this.photoSubmode = photoSubmode;
        this.videoSubmode = videoSubmode;
    }

    public int getPhotoSubmode() {
        return photoSubmode;
    }

    public int getVideoSubmode() {
        return videoSubmode;
    }
}
