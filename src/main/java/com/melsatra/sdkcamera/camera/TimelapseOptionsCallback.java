/*
 * Walks through timelapse option ids in order, issuing fetchTimelapseOptions for the next id from
 * each successful result. It shares its progress, completion and failure flags with other
 * callbacks through one-element arrays. The returned TimelapseOptionsInfo is not read.
 */
package com.melsatra.sdkcamera.camera;

import com.melsatra.insta360.basecamera.camera.BaseCamera;
import com.melsatra.insta360.basecamera.camera.ICameraController;
import com.melsatra.onecamera.camerarequest.TimelapseOptionsInfo;
import com.melsatra.sdkcamera.camera.callback.ICameraOperateCallback;

public final class TimelapseOptionsCallback implements ICameraController.IGetTimelapseOptionsCallback {

    public final int[] index;
    public final int[] ids;
    public final BaseCamera camera;
    public final boolean[] allFetched;
    public final boolean[] timelapseFetched;
    public final boolean[] photoFetched;
    public final ICameraOperateCallback callback;
    public final boolean[] failed;

    public TimelapseOptionsCallback(int[] index, int[] ids, BaseCamera camera, boolean[] allFetched, boolean[] timelapseFetched, boolean[] photoFetched, ICameraOperateCallback callback, boolean[] failed) {
        this.index = index;
        this.ids = ids;
        this.camera = camera;
        this.allFetched = allFetched;
        this.timelapseFetched = timelapseFetched;
        this.photoFetched = photoFetched;
        this.callback = callback;
        this.failed = failed;
    }

    @Override
    public final void onGetTimelapseOptionsResult(int errCode, TimelapseOptionsInfo optionsInfo) {
        if (errCode == 0) {
            // With three ids and index 0 after the first fetch, successes move index to 1, then 2,
            // then 3, where the chain stops.
            index[0]++;
            if (index[0] < ids.length) {
                camera.fetchTimelapseOptions(ids[index[0]], this);
            } else {
                // Sets its own completion flag. It calls onSuccessful only when timelapseFetched
                // and photoFetched are both already true.
                allFetched[0] = true;
                if (timelapseFetched[0] && photoFetched[0]) {
                    if (callback != null) {
                        callback.onSuccessful();
                    }
                }
            }
        } else {
            // The shared failed flag limits onFailed to one call across callbacks holding the same
            // array, and the chain ends without fetching the next id.
            if (!failed[0]) {
                failed[0] = true;
                if (callback != null) {
                    callback.onFailed();
                }
            }
        }
    }
}
