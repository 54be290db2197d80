package com.renvaren.dmdplayground.profile;

import android.graphics.Bitmap;

/** Callback fired when a profile photo pick completes or is cancelled. */
public interface ProfilePhotoCallback {
    /**
     * Gets the cropped bitmap. saveProfilePhoto ignores a null bitmap.
     */
    void onProfilePhotoResult(Bitmap cropped);
    void onProfilePhotoCancelled();
}
