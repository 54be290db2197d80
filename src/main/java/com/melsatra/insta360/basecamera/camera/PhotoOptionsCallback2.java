/*
 * Steps through an array of photo types one request at a time, passing itself as the callback for
 * each syncPhotoOptions call. The overall fetch result is reported once the photo-mode group and
 * the size, quality and format groups are all finished. Its state is shared with other callbacks
 * through one-element arrays: the position, the finish flag of each group and a flag that limits
 * failure reports to one.
 */
package com.melsatra.insta360.basecamera.camera;

import com.melsatra.onecamera.PhotoOptions;

import java.util.List;

public final class PhotoOptionsCallback2 implements ICameraController.IGetPhotoOptionsCallback {
    public final List allPhotoTypes;
    public final boolean[] sizeFinish;
    public final boolean[] qualityFinish;
    public final boolean[] formatFinish;
    public final ICameraController.IFetchOptionsListener listener;
    public final boolean[] modeFinish;
    public final boolean[] result;
    public final BaseCameraController controller;
    public final int[] index;
    public final int[] allPhotoTypes1;

    public PhotoOptionsCallback2(BaseCameraController controller, int[] index, int[] allPhotoTypes, List allPhotoTypes1, boolean[] modeFinish, boolean[] sizeFinish, boolean[] qualityFinish, boolean[] formatFinish, ICameraController.IFetchOptionsListener listener, boolean[] result) {
        this.controller = controller;
        this.index = index;
        // The constructor's int[] parameter is stored in the field allPhotoTypes1 and its List
        // parameter in allPhotoTypes, so the names cross over.
        this.allPhotoTypes1 = allPhotoTypes;
        this.allPhotoTypes = allPhotoTypes1;
        this.modeFinish = modeFinish;
        this.sizeFinish = sizeFinish;
        this.qualityFinish = qualityFinish;
        this.formatFinish = formatFinish;
        this.listener = listener;
        this.result = result;
    }

    @Override
    public void onGetPhotoOptionsResult(int state, PhotoOptions photoOptions) {
        if (state == 0) {
            // Sync the next photo type; success is reported once every option group is done
            if (++index[0] < allPhotoTypes1.length) {
                // If index starts at 0 and there are three types, the first two replies raise it
                // to 1 and 2 and request those types. The third reply raises it to 3 and falls
                // through.
                controller.syncPhotoOptions(allPhotoTypes1[index[0]], allPhotoTypes, this);
                return;
            }

            modeFinish[0] = true;
            // Success is sent here only if the size, quality and format groups have already set
            // their flags; otherwise this reply sends nothing.
            if (sizeFinish[0] && qualityFinish[0] && formatFinish[0] && listener != null) {
                listener.onFetchOptionsResult(0);
            }
        } else {
            // The shared result flag lets only the first failure among the groups reach the
            // listener, and later failures are swallowed. A failure also ends the loop, because no
            // further type is requested.
            if (!result[0]) {
                result[0] = true;
                if (listener != null) {
                    listener.onFetchOptionsResult(state);
                }
            }
        }
    }
}
