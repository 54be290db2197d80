/*
 * Fetches photo options for a list of ids one at a time, passing itself as the listener for each
 * next id. It joins a completion check shared with other fetch chains through one-element arrays,
 * which let several listener objects read and update the same counter and flags.
 */
package com.melsatra.sdkcamera.camera;

import com.melsatra.insta360.basecamera.camera.BaseCamera;
import com.melsatra.insta360.basecamera.camera.ICameraController;
import com.melsatra.sdkcamera.camera.callback.ICameraOperateCallback;

import java.util.List;

public final class PhotoOptionsFetchListener implements ICameraController.IFetchOptionsListener {

    public final int[] index;
    public final int[] ids;
    public final BaseCamera camera;
    public final List options;
    public final boolean[] optionsFetched;
    public final boolean[] photoFetched;
    public final boolean[] timelapseFetched;
    public final ICameraOperateCallback callback;
    public final boolean[] failed;

    public PhotoOptionsFetchListener(int[] index, int[] ids, BaseCamera camera, List options, boolean[] optionsFetched, boolean[] photoFetched, boolean[] timelapseFetched, ICameraOperateCallback callback, boolean[] failed) {
        this.index = index;
        this.ids = ids;
        this.camera = camera;
        this.options = options;
        this.optionsFetched = optionsFetched;
        this.photoFetched = photoFetched;
        this.timelapseFetched = timelapseFetched;
        this.callback = callback;
        this.failed = failed;
    }

    @Override
    public final void onFetchOptionsResult(int errCode) {
        if (errCode == 0) {
            // index[0] must hold the position of the id just fetched. Example with ids {a, b}: the
            // first success raises it to 1 and fetches b, and the second raises it to 2, which
            // ends the chain.
            index[0]++;
            if (index[0] < ids.length) {
                camera.fetchPhotoOptions(ids[index[0]], options, this);
            } else {
                // onSuccessful fires only if photoFetched and timelapseFetched are already true
                // when this chain finishes.
                optionsFetched[0] = true;
                if (photoFetched[0] && timelapseFetched[0]) {
                    if (callback != null) {
                        callback.onSuccessful();
                    }
                }
            }
        } else {
            // Because failed is shared, onFailed is reported at most once among listeners holding
            // the same array. No further id is fetched after an error.
            if (!failed[0]) {
                failed[0] = true;
                if (callback != null) {
                    callback.onFailed();
                }
            }
        }
    }
}
