/*
 * Drives a gimbal device over an InstaCamera link, caching its settings and status and turning
 * numbered replies into callbacks. Request methods file their callback in callbackMap under the
 * request id that instaCamera returns; onCameraInfoNotify picks the reply type, looks that id up,
 * calls the matching interface and usually removes the entry. startSync reads device info, active
 * time, UUID, settings, trim, device status and AI-tracker data, then startAuthorization, the
 * camera check and markCameraReady step the sync status up to READY through updateSyncStatus. A 30
 * second timeout marks a stalled sync ERROR, and destroy fails pending callbacks with 4417 before
 * returning to IDLE.
 */
package com.melsatra.insta360.basecamera.camera;

import android.os.Handler;
import android.os.Looper;

import com.melsatra.camera.InstaCamera;
import com.melsatra.fmg.RcScrValueData;
import com.melsatra.fmg.fmgparser.ptz.msg.resp.PtzBasketballG2ARespMsg;
import com.melsatra.fmg.response.FmgBackCenterResp;
import com.melsatra.fmg.response.FmgGetActiveTimeResp;
import com.melsatra.fmg.response.FmgGetAiTrackerDeviceInfoResp;
import com.melsatra.fmg.response.FmgGetAiTrackerSettingsResp;
import com.melsatra.fmg.response.FmgGetAnalyticsDataResp;
import com.melsatra.fmg.response.FmgGetDeviceInfoResp;
import com.melsatra.fmg.response.FmgGetEtsResp;
import com.melsatra.fmg.response.FmgGetRunControlResp;
import com.melsatra.fmg.response.FmgGetSettingsResp;
import com.melsatra.fmg.response.FmgGetUUIDResp;
import com.melsatra.fmg.response.FmgGetVerticalTrimDegreeResp;
import com.melsatra.fmg.response.FmgOTACancelResp;
import com.melsatra.fmg.response.FmgOTACompleteResp;
import com.melsatra.fmg.response.FmgOTAProgressChangedResp;
import com.melsatra.fmg.response.FmgSetActiveTimeResp;
import com.melsatra.fmg.response.FmgSetAiTrackerSettingsResp;
import com.melsatra.fmg.response.FmgSetAngleSeqResp;
import com.melsatra.fmg.response.FmgSetEtsResp;
import com.melsatra.fmg.response.FmgSetResetSettingsResp;
import com.melsatra.fmg.response.FmgSetRoll360ModeResp;
import com.melsatra.fmg.response.FmgSetRunControlResp;
import com.melsatra.fmg.response.FmgSetSettingsResp;
import com.melsatra.fmg.response.FmgSetTimeElapseResp;
import com.melsatra.fmg.response.FmgSetVerticalTrimDegreeResp;
import com.melsatra.fmg.response.FmgZoomScaleResp;
import com.melsatra.fmg.response.model.FmgAiTrackerSettingsParams;
import com.melsatra.fmg.response.model.FmgAngleBean;
import com.melsatra.fmg.response.model.FmgButtonAbleParams;
import com.melsatra.fmg.response.model.FmgCalibrateState;
import com.melsatra.fmg.response.model.FmgDeviceStatus;
import com.melsatra.fmg.response.model.FmgModel;
import com.melsatra.fmg.response.model.FmgResetSettingsParams;
import com.melsatra.fmg.response.model.FmgSettingsParams;
import com.melsatra.fmg.response.model.FmgTargetFollowParams;
import com.melsatra.fmg.upgrade.AITrackUpgradeConfig;
import com.melsatra.insta360.basecamera.camera.BaseCamera.CameraSyncStatus;
import com.melsatra.insta360.basecamera.camera.BaseCamera.ConnectType;
import com.melsatra.insta360.basecamera.log.CameraLogger;
import com.melsatra.onecamera.camerarequest.WifiInfo;
import com.melsatra.onecamera.cameraresponse.AsyncReqResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class FmgCameraController implements ICameraController {
    public static final CameraLogger LOGGER = CameraLogger.getLogger(FmgCameraController.class);
    public BaseCamera baseCamera;
    public InstaCamera instaCamera;
    /**
     * Moves from IDLE through SYNCING_OPTIONS and the later steps to READY. Several checks compare
     * ordinals rather than single values, so they depend on the declaration order of
     * CameraSyncStatus; reordering the enum changes which statuses the timeout and the
     * device-status handler accept.
     */
    public CameraSyncStatus syncStatus = CameraSyncStatus.IDLE;
    public ISyncStatusChangedListener syncStatusListener;
    public CameraCheck.CameraCheckDelegate cameraCheckDelegate;
    /**
     * While set, startCameraCheck stops at CHECKING without creating a delegate, and unfreeze
     * restarts the check only if the status is still CHECKING. destroy clears it so a later
     * connection is not blocked.
     */
    public boolean frozen;
    /**
     * Handed unchanged to every new CameraCheckDelegate that startCameraCheck creates.
     */
    public List checkActivationList;
    /**
     * Maps a request id, boxed from the long that instaCamera returns, to the callback waiting for
     * its reply. Most replies remove their entry; upgrade progress and angle sequences read it
     * with get and leave it in place until a final reply removes it. Putting the same id twice
     * replaces the earlier callback, which then never hears its reply.
     */
    public final HashMap callbackMap = new HashMap();
    /**
     * Holds the status in force before the latest updateSyncStatus call, not the last different
     * one: setting the same status twice makes both fields equal.
     */
    public CameraSyncStatus lastSyncStatus = CameraSyncStatus.IDLE;
    public ConnectType connectType;
    public IBaseCameraChangedCallback baseCameraChangedCallback;
    /**
     * Bound to the main looper, so syncTimeoutRunnable runs on the main thread. destroy removes
     * every message and callback it holds, the pending timeout included.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    // sync options
    public boolean deviceInfoSynced, activeTimeSynced, uuidSynced, settingsSynced, verticalTrimSynced, deviceStatusSynced, aiTrackerSettingsSynced, aiTrackerDeviceInfoSynced;
    /**
     * Filled by the device-info reply during sync. It is null before that and after syncOptions
     * resets it, and then getSerial, getFWVersion and getCameraType return empty strings.
     */
    public CameraInfoHolder.CameraInfo cameraInfoHolder;
    /**
     * -1 until the active-time reply arrives; syncOptions sets it back to -1, and setActiveTime
     * overwrites it before the device confirms.
     */
    public long activeTime = -1;
    public String uuid = "";
    /**
     * Local copy of the device settings. Every settings setter writes here before the device
     * answers, and device-status pushes keep ptzMode and ptzHvMode in step. Setters do nothing
     * while it is null, and a successful reset reply replaces the whole object.
     */
    public FmgSettingsParams settings;
    /**
     * Read by the AI-tracker getters and required non-null by their setters. No method body in
     * this class assigns it directly.
     */
    public FmgAiTrackerSettingsParams aiTrackerSettings;
    public CameraInfoHolder.AiTrackerDeviceInfo aiTrackerDeviceInfo;
    /**
     * Reset to 0 by syncOptions and by a successful settings-reset reply while the controller is
     * not IDLE; setFmgVerticalTrimDegree overwrites it before the device answers.
     */
    public float verticalTrimDegree; // 垂直前俯仰角
    /**
     * Latest status pushed by the device as reply type 2000. It is stored only while the sync
     * status lies between SYNCING_OPTIONS and READY by ordinal. The is... getters and
     * getBatteryLevel fall back to fixed defaults while it is null.
     */
    public FmgDeviceStatus deviceStatus;
    public BasketballFmgStatusCallback basketballFmgStatusCallback; // 篮球模式状态回调
    public final ArrayList<IFmgButtonClickListener> buttonClickListeners = new ArrayList<>(); // 按键点击监听列表
    /**
     * Request id of the running angle sequence, or -1 when none. Type 2010 notifications carry no
     * request id, so this field is the only way they find the sequence callback in callbackMap.
     */
    public long angleSeqRequestId = -1;
    /**
     * At most one calibration runs at a time: calibrateGyro refuses a new one while this is set.
     * It is cleared when calibration ends, fails at start, or destroy reports 4417.
     */
    public ICalibrateGyroCallback calibrateGyroCallback;
    /**
     * These three hold callbacks for motions whose completion arrives as a type 2010 notification
     * rather than as a reply with a request id. Each is set by its setter, copied and cleared
     * before it is called, and cleared by destroy.
     */
    public IFmgSetPanoIndexCallback fmgSetPanoIndexCallback;
    public IFmgSetAngleCallback fmgSetAngleCallback;
    public IFmgSetRoll360ActionCallback fmgSetRoll360ActionCallback;

    /**
     * The continuation of the current option sync, set by syncOptions to startAuthorization. The
     * device-status handler and the AI-tracker info reply use it because they are not created
     * inside syncOptions and cannot capture its local callback.
     */
    public INormalCallback normalCallback;

    /**
     * Called on every type 2012 notification and never cleared by it, so it fires for each
     * finished surround shot until replaced.
     */
    public FmgSurroundShootFinishCallback surroundShootFinishCallback;
    /**
     * Posted 30 seconds after syncOptions starts and removed once all eight sync flags are set. If
     * it still runs, a status strictly after IDLE and strictly before READY by ordinal becomes
     * ERROR with code 4103; READY, IDLE, or anything ordered after READY is left alone.
     */
    public final Runnable syncTimeoutRunnable = () -> {
        boolean ready = isReady();
        if (!ready) {
            LOGGER.sd("SyncTimeout, sync status = " + syncStatus + ", connect type = " + connectType);
            if (syncStatus.ordinal() > CameraSyncStatus.IDLE.ordinal()
                    && syncStatus.ordinal() < CameraSyncStatus.READY.ordinal()) {
                updateSyncStatus(CameraSyncStatus.ERROR, 4103, syncStatus + " timeout");
            }
        }
    };

    /**
     * Records the outgoing status in lastSyncStatus, then gives the listener the old and new
     * status with the error details. Nothing stops setting the current status again or skipping
     * steps, so callers that chain several calls, such as markCameraReady, make the listener hear
     * each one in order.
     */
    public void updateSyncStatus(CameraSyncStatus syncStatus, int errorCode, String errorMsg) {
        LOGGER.sd("changeCameraSyncStatus, newCameraSyncStatus: [" + syncStatus + "], oldCameraSyncStatus: [" + this.syncStatus + "], connectType: [" + connectType + "]");
        CameraSyncStatus oldCameraSyncStatus = this.syncStatus;
        this.lastSyncStatus = oldCameraSyncStatus;
        this.syncStatus = syncStatus;
        ISyncStatusChangedListener listener = this.syncStatusListener;
        if (listener != null) {
            listener.onSyncStatusChanged(oldCameraSyncStatus, syncStatus, errorCode, errorMsg);
        }
    }

    /**
     * Single entry point for request replies and pushed notifications, chosen by cameraInfoType.
     * Replies carry their requestID inside obj; the removed callback is called only if it
     * implements the interface that type expects, so a mismatched callback is dropped silently.
     * Everything is ignored while CLOSING so destroy's teardown is not disturbed by late arrivals.
     */
    @Override
    public void onCameraInfoNotify(int cameraInfoType, int errorCode, Object obj) {
        if (syncStatus == CameraSyncStatus.CLOSING) {
            return;
        }
        LOGGER.sd("onCameraInfoNotify, type: " + cameraInfoType + ", error: " + errorCode + ", obj: " + obj);
        AsyncReqResult asyncReqResult;
        ICameraController.IBaseOperationCallback iBaseOperationCallback;
        FmgGetDeviceInfoResp fmgGetDeviceInfoResp;
        FmgSetActiveTimeResp fmgSetActiveTimeResp;
        FmgGetActiveTimeResp fmgGetActiveTimeResp;
        FmgSetVerticalTrimDegreeResp fmgSetVerticalTrimDegreeResp;
        FmgSetEtsResp fmgSetEtsResp;
        FmgGetRunControlResp fmgGetRunControlResp;
        FmgGetEtsResp fmgGetEtsResp;

        FmgGetAnalyticsDataResp fmgGetAnalyticsDataResp;

        switch (cameraInfoType) {
            // Track-sensitivity read: the entry is removed whatever it is, and the mode from the
            // response reaches the getter together with errorCode.
            case 1031:
                fmgGetEtsResp = (FmgGetEtsResp) obj;
                iBaseOperationCallback = (ICameraController.IBaseOperationCallback) callbackMap.remove(fmgGetEtsResp.requestID);
                if (iBaseOperationCallback instanceof IFmgGetTrackSensitivityModeCallback) {
                    ((IFmgGetTrackSensitivityModeCallback) iBaseOperationCallback).onGetTrackSensitivityModeCallback(errorCode, fmgGetEtsResp.mode);
                    return;
                }
                return;
            case 1032:
                fmgSetEtsResp = (FmgSetEtsResp) obj;
                iBaseOperationCallback = (IBaseOperationCallback) callbackMap.remove(fmgSetEtsResp.requestID);
                if (iBaseOperationCallback instanceof IFmgSetTrackSensitivityModeCallback) {
                    ((IFmgSetTrackSensitivityModeCallback) iBaseOperationCallback).onSetTrackSensitivityModeCallback(errorCode);
                    return;
                }
                return;
            case 1000:
            case 1034:
                // Both completion types report the error carried inside the response object, not
                // the errorCode argument. The two interface checks are not exclusive, so a
                // listener implementing both hears the result twice. Removing the entry means
                // later progress for the same id finds nothing.
                FmgOTACompleteResp completeResp = (FmgOTACompleteResp) obj;
                iBaseOperationCallback = (ICameraController.IBaseOperationCallback) callbackMap.remove(completeResp.requestID);
                if (iBaseOperationCallback instanceof ICameraController.IFmgUpgradeListener) {
                    ((ICameraController.IFmgUpgradeListener) iBaseOperationCallback).onResult(completeResp.errorCode);
                }
                if (iBaseOperationCallback instanceof ICameraController.IFmgAiTrackerUpgradeListener) {
                    ((ICameraController.IFmgAiTrackerUpgradeListener) iBaseOperationCallback).onResult(completeResp.errorCode);
                    return;
                }
                return;
            case 1001:
            case 1035:
                FmgOTAProgressChangedResp progressChangedResp = (FmgOTAProgressChangedResp) obj;
                // Uses get rather than remove because progress repeats until completion. percent
                // is scaled by 100 and truncated: 0.456 becomes 45 and 0.999 becomes 99.
                iBaseOperationCallback = (IBaseOperationCallback) callbackMap.get(progressChangedResp.requestID);
                if (iBaseOperationCallback instanceof IFmgUpgradeListener) {
                    ((IFmgUpgradeListener) iBaseOperationCallback).onProgress((int) (progressChangedResp.percent * 100));
                }
                if (iBaseOperationCallback instanceof IFmgAiTrackerUpgradeListener) {
                    ((IFmgAiTrackerUpgradeListener) iBaseOperationCallback).onProgress((int) (progressChangedResp.percent * 100));
                    return;
                }
                return;
            case 1002:
            case 1036:
                FmgOTACancelResp cancelResp = (FmgOTACancelResp) obj;
                // The waiting listener is dropped without being called, so a cancelled upgrade
                // reports no result to it.
                callbackMap.remove(cancelResp.requestID);
                return;
            case 1003:
                fmgGetDeviceInfoResp = (FmgGetDeviceInfoResp) obj;
                iBaseOperationCallback = (ICameraController.IBaseOperationCallback) callbackMap.remove(fmgGetDeviceInfoResp.requestID);
                if (iBaseOperationCallback instanceof IFmgGetDeviceInfoCallback) {
                    // Only cameraType, serial and fwVersion are copied into a new CameraInfo. It
                    // goes to whichever IFmgGetDeviceInfoCallback asked, the sync step in
                    // syncOptions or fetchCameraType.
                    CameraInfoHolder.CameraInfo info = new CameraInfoHolder.CameraInfo();
                    info.cameraType = fmgGetDeviceInfoResp.cameraType;
                    info.serial = fmgGetDeviceInfoResp.serial;
                    info.fwVersion = fmgGetDeviceInfoResp.fwVersion;
                    ((IFmgGetDeviceInfoCallback) iBaseOperationCallback).onGetDeviceInfoResult(errorCode, info);
                    return;
                }
                return;
            case 1004:
                fmgSetActiveTimeResp = (FmgSetActiveTimeResp) obj;
                iBaseOperationCallback = (ICameraController.IBaseOperationCallback) callbackMap.remove(fmgSetActiveTimeResp.requestID);
                if (iBaseOperationCallback instanceof IFmgSetActiveTimeCallback) {
                    ((IFmgSetActiveTimeCallback) iBaseOperationCallback).onSetActiveTimeResult(errorCode);
                    return;
                }
                return;
            case 1005:
                fmgGetActiveTimeResp = (FmgGetActiveTimeResp) obj;
                iBaseOperationCallback = (ICameraController.IBaseOperationCallback) callbackMap.remove(fmgGetActiveTimeResp.requestID);
                if (iBaseOperationCallback instanceof IFmgGetActiveTimeCallback) {
                    ((IFmgGetActiveTimeCallback) iBaseOperationCallback).onGetActiveTimeResult(errorCode, fmgGetActiveTimeResp.activeTime);
                    return;
                }
                return;
            case 1006:
                FmgGetSettingsResp settingsGetResp = (FmgGetSettingsResp) obj;
                iBaseOperationCallback = (ICameraController.IBaseOperationCallback) callbackMap.remove(settingsGetResp.requestID);
                if (iBaseOperationCallback instanceof IFmgGetSettingsCallback) {
                    ((IFmgGetSettingsCallback) iBaseOperationCallback).onGetSettingsCallback(errorCode, settingsGetResp.settingsParams);
                    return;
                }
                return;
            case 1007:
                FmgSetSettingsResp settingsSetResp = (FmgSetSettingsResp) obj;
                iBaseOperationCallback = (ICameraController.IBaseOperationCallback) callbackMap.remove(settingsSetResp.requestID);
                if (iBaseOperationCallback instanceof IFmgSetSettingsCallback) {
                    ((IFmgSetSettingsCallback) iBaseOperationCallback).onSetSettingsCallback(errorCode);
                    return;
                }
                return;
            case 1008:
                FmgGetVerticalTrimDegreeResp getTrimDegreeResp = (FmgGetVerticalTrimDegreeResp) obj;
                iBaseOperationCallback = (IBaseOperationCallback) callbackMap.remove(getTrimDegreeResp.requestID);
                if (iBaseOperationCallback instanceof IFmgGetVerticalTrimDegreeCallback) {
                    ((IFmgGetVerticalTrimDegreeCallback) iBaseOperationCallback).onGetVerticalTrimDegreeCallback(errorCode,
                            getTrimDegreeResp.degree);
                    return;
                }
                return;
            case 1009:
                fmgSetVerticalTrimDegreeResp = (FmgSetVerticalTrimDegreeResp) obj;
                iBaseOperationCallback = (ICameraController.IBaseOperationCallback) callbackMap.remove(fmgSetVerticalTrimDegreeResp.requestID);
                if (iBaseOperationCallback instanceof IFmgSetVerticalTrimDegreeCallback) {
                    ((IFmgSetVerticalTrimDegreeCallback) iBaseOperationCallback).onSetVerticalTrimDegreeCallback(errorCode);
                    return;
                }
                return;
            case 1010:
                // result of starting the gyro calibration
                if (calibrateGyroCallback != null) {
                    // Success reports 0 percent and keeps the callback for the type 1011 progress
                    // notifications; any error ends the calibration at once and frees the slot for
                    // another calibrateGyro call.
                    if (errorCode == 0) {
                        calibrateGyroCallback.onCalibrateGyroProgressChanged(0);
                        return;
                    }
                    calibrateGyroCallback.onCalibrateGyroResult(errorCode);
                    calibrateGyroCallback = null;
                    return;
                }
                return;
            case 1011:
                ICalibrateGyroCallback gyroCallback = this.calibrateGyroCallback;
                if (gyroCallback != null) {
                    FmgCalibrateState calibrateState = (FmgCalibrateState) obj;
                    gyroCallback.onCalibrateGyroProgressChanged(calibrateState.percentage);
                    // At 100 percent or more the calibration ends with this notification's
                    // errorCode and the slot is freed; lower values only report progress, for
                    // example 40 reports 40 and waits.
                    if (calibrateState.percentage >= 100) {
                        calibrateGyroCallback.onCalibrateGyroResult(errorCode);
                        this.calibrateGyroCallback = null;
                        return;
                    }
                    return;
                }
                return;
            case 1012:
            case 1013:
                // Both types carry a plain AsyncReqResult and answer
                // INormalResultOperationCallback, which is where callbacks registered by
                // setFmgButtonEnabled and setFmgButtonDisabled are answered.
                asyncReqResult = (AsyncReqResult) obj;
                iBaseOperationCallback = (ICameraController.IBaseOperationCallback) callbackMap.remove(asyncReqResult.requestID);
                if (iBaseOperationCallback instanceof ICameraController.INormalResultOperationCallback) {
                    ((ICameraController.INormalResultOperationCallback) iBaseOperationCallback).onResult(errorCode);
                    return;
                }
                return;
            case 1016:
                // Zoom-scale reply; setFmgZoomScale registers no callback, so only an entry put
                // under this id by other means is answered here.
                FmgZoomScaleResp zoomScaleResp = (FmgZoomScaleResp) obj;
                iBaseOperationCallback = (IBaseOperationCallback) callbackMap.remove(zoomScaleResp.requestID);
                if (iBaseOperationCallback instanceof IFmgSetZoomScaleCallback) {
                    ((IFmgSetZoomScaleCallback) iBaseOperationCallback).onSetZoomScaleCallback(errorCode);
                    return;
                }
                return;
            case 1017:
                // One reply type serves angle, speed, idle and pano-index requests, and the checks
                // are not exclusive, so a callback implementing several interfaces hears each. For
                // angle and pano-index requests this is only acceptance; completion comes later as
                // type 2010 through the fields set by setFmgAngle and setFmgPanoIndex.
                FmgSetRunControlResp fmgSetRunControlResp = (FmgSetRunControlResp) obj;
                iBaseOperationCallback = (IBaseOperationCallback) callbackMap.remove(fmgSetRunControlResp.requestID);
                if (iBaseOperationCallback instanceof IFmgSetAngleCallback) {
                    ((IFmgSetAngleCallback) iBaseOperationCallback).onSetAngleCallback(errorCode);
                }
                if (iBaseOperationCallback instanceof IFmgSetSpeedCallback) {
                    ((IFmgSetSpeedCallback) iBaseOperationCallback).onSetSpeedCallback(errorCode);
                }
                if (iBaseOperationCallback instanceof IFmgSetIdleCallback) {
                    ((IFmgSetIdleCallback) iBaseOperationCallback).onSetIdleCallback(errorCode);
                }
                if (iBaseOperationCallback instanceof IFmgSetPanoIndexCallback) {
                    ((IFmgSetPanoIndexCallback) iBaseOperationCallback).onSetPanoIndexCallback(errorCode);
                    return;
                }
                return;
            case 1018:
                fmgGetRunControlResp = (FmgGetRunControlResp) obj;
                // The whole FmgGetRunControlResp is passed unchanged to the angle or speed getter
                // callback, which asked with GRF_ANGLE or GRF_SPEED respectively.
                iBaseOperationCallback = (IBaseOperationCallback) callbackMap.remove(fmgGetRunControlResp.requestID);
                if (iBaseOperationCallback instanceof IFmgGetAngleCallback) {
                    ((IFmgGetAngleCallback) iBaseOperationCallback).onGetAngleCallback(errorCode, fmgGetRunControlResp);
                }
                if (iBaseOperationCallback instanceof IFmgGetSpeedCallback) {
                    ((IFmgGetSpeedCallback) iBaseOperationCallback).onGetSpeedCallback(errorCode, fmgGetRunControlResp);
                    return;
                }
                return;
            case 1019:
                FmgSetTimeElapseResp rlt = (FmgSetTimeElapseResp) obj;
                iBaseOperationCallback = (IBaseOperationCallback) callbackMap.remove(rlt.requestID);
                if (iBaseOperationCallback instanceof IFmgSetTimeElapseCallback) {
                    ((IFmgSetTimeElapseCallback) iBaseOperationCallback).onSetTimeElapseCallback(errorCode);
                    return;
                }
                return;
            case 1020:
                FmgSetResetSettingsResp settingsResp = (FmgSetResetSettingsResp) obj;
                iBaseOperationCallback = (IBaseOperationCallback) callbackMap.remove(settingsResp.requestID);
                // On success the cached settings are replaced by the reset values and the trim
                // returns to 0, unless the controller is IDLE. The caller's callback is told the
                // errorCode in either case.
                if (errorCode == 0) {
                    FmgResetSettingsParams resetSettingsParams = settingsResp.resetSettingsParams;
                    if (syncStatus != CameraSyncStatus.IDLE) {
                        settings = resetSettingsParams.fmgSettingsParams;
                        verticalTrimDegree = 0;
                    }
                }
                if (iBaseOperationCallback instanceof ICameraController.IFmgSetResetDefaultCallback) {
                    ((ICameraController.IFmgSetResetDefaultCallback) iBaseOperationCallback).onSetResetDefaultCallback(errorCode);
                    return;
                }
                return;
            case 1026:
                fmgGetAnalyticsDataResp = (FmgGetAnalyticsDataResp) obj;
                iBaseOperationCallback = (IBaseOperationCallback) callbackMap.remove(fmgGetAnalyticsDataResp.requestID);
                if (iBaseOperationCallback instanceof IFmgGetAnalyticsDataCallback) {
                    ((IFmgGetAnalyticsDataCallback) iBaseOperationCallback).onGetAnalyticsDataResult(errorCode, fmgGetAnalyticsDataResp);
                    return;
                }
                return;
            case 1027:
                asyncReqResult = (AsyncReqResult) obj;
                // The entry is released without calling anything.
                callbackMap.remove(asyncReqResult.requestID);
                return;
            case 1028:
                FmgGetUUIDResp fmgGetUUIDResp = (FmgGetUUIDResp) obj;
                iBaseOperationCallback = (IBaseOperationCallback) callbackMap.remove(fmgGetUUIDResp.requestID);
                if (iBaseOperationCallback instanceof IFmgGetUUIDCallback) {
                    ((IFmgGetUUIDCallback) iBaseOperationCallback).onGetUUIDResult(errorCode, fmgGetUUIDResp.uuid);
                    return;
                }
                return;
            case 1029:
                FmgSetAngleSeqResp angleSeqResp = (FmgSetAngleSeqResp) obj;
                // Acceptance of an angle sequence. On success the entry stays so that type 2010
                // progress and completion can still reach it through angleSeqRequestId; on error
                // it is removed and the id cleared, so a later 2010 finds no sequence.
                iBaseOperationCallback = (IBaseOperationCallback) callbackMap.get(angleSeqResp.requestID);
                if (errorCode != 0) {
                    callbackMap.remove(angleSeqResp.requestID);
                    angleSeqRequestId = -1;
                }
                if (iBaseOperationCallback instanceof ICameraController.IFmgSetFmgAngleSeqCallback) {
                    ((ICameraController.IFmgSetFmgAngleSeqCallback) iBaseOperationCallback).onSetFmgAngleSeqCallback(errorCode);
                    return;
                }
                return;
            case 1039:
                // Pushed basketball-mode state: errors and payloads of any other type are dropped
                // before the listener is reached.
                if (errorCode != 0 || !(obj instanceof PtzBasketballG2ARespMsg)) {
                    // ignore other data
                    return;
                }
                if (basketballFmgStatusCallback != null) {
                    basketballFmgStatusCallback.onFmgResult((PtzBasketballG2ARespMsg) obj);
                }
                return;
            case 1040:
                FmgSetRoll360ModeResp roll360ModeResp = (FmgSetRoll360ModeResp) obj;
                iBaseOperationCallback = (IBaseOperationCallback) callbackMap.remove(roll360ModeResp.requestID);
                if (iBaseOperationCallback instanceof ICameraController.IFmgSetRoll360ActionCallback) {
                    ((ICameraController.IFmgSetRoll360ActionCallback) iBaseOperationCallback).onSetRoll360ActionCallback(errorCode);
                    return;
                }
                return;
            case 1041:
                if (!(obj instanceof FmgGetAiTrackerDeviceInfoResp)) {
                    // ignore other data
                    return;
                }
                // Only the reply object reaches the callback; errorCode is not passed on, so the
                // callback must judge success from the response itself.
                FmgGetAiTrackerDeviceInfoResp aiTrackerDeviceInfoResp = (FmgGetAiTrackerDeviceInfoResp) obj;
                iBaseOperationCallback = (IBaseOperationCallback) callbackMap.remove(aiTrackerDeviceInfoResp.requestID);
                if (iBaseOperationCallback instanceof IFmgGetAiTrackerDeviceInfoCallback) {
                    ((IFmgGetAiTrackerDeviceInfoCallback) iBaseOperationCallback).onResult(aiTrackerDeviceInfoResp);
                    return;
                }
                return;
            case 1042:
                if (!(obj instanceof FmgBackCenterResp)) {
                    // ignore other data
                    return;
                }
                FmgBackCenterResp backCenterResp = (FmgBackCenterResp) obj;
                iBaseOperationCallback = (IBaseOperationCallback) callbackMap.remove(backCenterResp.requestID);
                if (iBaseOperationCallback instanceof IFmgBackCenterCallback) {
                    ((IFmgBackCenterCallback) iBaseOperationCallback).onResult(errorCode);
                    return;
                }
                return;
            case 1043:
                if (!(obj instanceof FmgGetAiTrackerSettingsResp)) {
                    return;
                }
                FmgGetAiTrackerSettingsResp getAiTrackerSettingsResp = (FmgGetAiTrackerSettingsResp) obj;
                iBaseOperationCallback = (IBaseOperationCallback) callbackMap.remove(getAiTrackerSettingsResp.requestID);
                if (iBaseOperationCallback instanceof IFmgGetAiTrackerSettingsCallback) {
                    ((IFmgGetAiTrackerSettingsCallback) iBaseOperationCallback).onGetAiTrackerSettingsCallback(errorCode, getAiTrackerSettingsResp.aiTrackerSettingsParams);
                }
                return;
            case 1044:
                if (!(obj instanceof FmgSetAiTrackerSettingsResp)) {
                    // ignore other data
                    return;
                }
                FmgSetAiTrackerSettingsResp setAiTrackerSettingsResp = (FmgSetAiTrackerSettingsResp) obj;
                iBaseOperationCallback = (IBaseOperationCallback) callbackMap.remove(setAiTrackerSettingsResp.requestID);
                if (iBaseOperationCallback instanceof IFmgSetAiTrackerSettingsCallback) {
                    // errorCode 0 maps to onSuccess and anything else to onError with the code.
                    if (errorCode == 0) {
                        ((IFmgSetAiTrackerSettingsCallback) iBaseOperationCallback).onSuccess();
                    } else {
                        ((IFmgSetAiTrackerSettingsCallback) iBaseOperationCallback).onError(errorCode);
                    }
                    return;
                }
                return;
            case 2000:
                FmgDeviceStatus newDeviceStatus = (FmgDeviceStatus) obj;
                // Outside SYNCING_OPTIONS..READY by ordinal the push is ignored entirely, so
                // status arriving before a sync starts or after destroy is not stored. Between
                // those bounds it is always stored, even when nothing else is done with it.
                if (syncStatus.ordinal() >= CameraSyncStatus.SYNCING_OPTIONS.ordinal() && syncStatus.ordinal() <= CameraSyncStatus.READY.ordinal()) {
                    FmgDeviceStatus oldDeviceStatus = deviceStatus;
                    deviceStatus = newDeviceStatus;
                    // Once READY, each watched field is compared with the previous status and its
                    // listener fires only on change; the first status after READY (previous null)
                    // fires every compared listener once.
                    if (isReady()) {
                        if (oldDeviceStatus == null || oldDeviceStatus.batteryLevel != newDeviceStatus.batteryLevel || oldDeviceStatus.isCharging != newDeviceStatus.isCharging) {
                            LOGGER.sd("onFmgBatteryUpdate, batteryLevel = " + newDeviceStatus.batteryLevel + ", isCharging = " + newDeviceStatus.isCharging);
                            if (baseCameraChangedCallback != null) {
                                baseCameraChangedCallback.onCameraBatteryUpdate(baseCamera);
                            }
                        }
                        if (oldDeviceStatus == null || oldDeviceStatus.isOverTemp != newDeviceStatus.isOverTemp) {
                            // The callback receives 3 when isOverTemp is set and 0 otherwise.
                            int temperatureStatus = 0;
                            if (baseCameraChangedCallback != null) {
                                if (newDeviceStatus.isOverTemp) {
                                    temperatureStatus = 3;
                                }
                                baseCameraChangedCallback.onCameraTemperatureChanged(baseCamera, temperatureStatus);
                            }
                        }

                        if (oldDeviceStatus == null || oldDeviceStatus.ptzMode != newDeviceStatus.ptzMode
                                || oldDeviceStatus.sportMode != newDeviceStatus.sportMode) {
                            LOGGER.sd("onFmgModeChanged, mode = " + newDeviceStatus.ptzMode);
                            // The cached settings follow the device's mode so getFmgMode and the
                            // settings agree without a fresh read.
                            if (settings != null) {
                                settings.ptzMode = newDeviceStatus.ptzMode;
                            }
                            if (baseCameraChangedCallback != null) {
                                baseCameraChangedCallback.onFmgModeChanged(baseCamera);
                            }
                        }

                        // These two fire on every status update once a previous status exists; the
                        // limit flags themselves are not compared.
                        if (oldDeviceStatus != null) {
                            LOGGER.sd("onFmgLimitChanged, isLimited = " + newDeviceStatus.isLimitedYaw);
                            if (baseCameraChangedCallback != null) {
                                baseCameraChangedCallback.onFmgLimitYawChanged(baseCamera);
                            }
                        }

                        if (oldDeviceStatus != null) {
                            LOGGER.sd("onFmgLimitChanged, isLimited = " + newDeviceStatus.isLimitedPitch);
                            if (baseCameraChangedCallback != null) {
                                baseCameraChangedCallback.onFmgLimitPitchChanged(baseCamera);
                            }
                        }

                        if (oldDeviceStatus == null || oldDeviceStatus.isStalled != newDeviceStatus.isStalled) {
                            LOGGER.sd("onFmgStallChanged, isStalled = " + newDeviceStatus.isStalled);
                            if (baseCameraChangedCallback != null) {
                                baseCameraChangedCallback.onFmgStallChanged(baseCamera);
                            }
                        }

                        if (oldDeviceStatus == null || oldDeviceStatus.hasPayload != newDeviceStatus.hasPayload) {
                            LOGGER.sd("onFmgPayloadChanged, hasPayload = " + newDeviceStatus.hasPayload);
                            if (baseCameraChangedCallback != null) {
                                baseCameraChangedCallback.onFmgPayloadChanged(baseCamera);
                            }
                        }

                        if (oldDeviceStatus == null || oldDeviceStatus.imbalance != newDeviceStatus.imbalance) {
                            LOGGER.sd("onFmgImbalanceChanged, imbalance = " + newDeviceStatus.imbalance);
                            if (baseCameraChangedCallback != null) {
                                baseCameraChangedCallback.onFmgImbalanceChanged(baseCamera);
                            }
                        }

                        if (oldDeviceStatus == null || oldDeviceStatus.isLowTemp != newDeviceStatus.isLowTemp) {
                            LOGGER.sd("onFmgImbalanceChanged, isLowTemp = " + newDeviceStatus.isLowTemp);
                            if (baseCameraChangedCallback != null) {
                                baseCameraChangedCallback.onFmgLowTemperatureChanged(baseCamera);
                            }
                        }

                        if (oldDeviceStatus == null || oldDeviceStatus.sleep != newDeviceStatus.sleep) {
                            LOGGER.sd("onFmgSleepChanged, sleep = " + newDeviceStatus.sleep);
                            if (baseCameraChangedCallback != null) {
                                baseCameraChangedCallback.onFmgSleepChanged(baseCamera);
                            }
                        }

                        if (oldDeviceStatus == null || oldDeviceStatus.hvMode != newDeviceStatus.hvMode) {
                            LOGGER.sd("onFmgHvModeChanged, hvMode = " + newDeviceStatus.hvMode);
                            // The cached settings follow the device's hv mode, as ptzMode does
                            // above, so getFmgHvMode reflects a change made on the device.
                            if (settings != null) {
                                settings.ptzHvMode = newDeviceStatus.hvMode;
                            }
                            if (baseCameraChangedCallback != null) {
                                baseCameraChangedCallback.onFmgHvModeChanged(baseCamera);
                            }
                        }

                        if (oldDeviceStatus == null || oldDeviceStatus.aiOnline != newDeviceStatus.aiOnline) {
                            LOGGER.sd("onFmgAiOnlineChanged, aiOnline = " + newDeviceStatus.aiOnline);
                            // AI-tracker info and settings are refetched each time the tracker
                            // comes online. Their replies only finish a sync that is still in
                            // progress.
                            if (newDeviceStatus.aiOnline) {
                                updateAiTrackerDeviceInfo();
                                updateAiTrackerSettings();
                            }
                            if (baseCameraChangedCallback != null) {
                                baseCameraChangedCallback.onFmgAiOnlineChanged(baseCamera);
                            }
                        }
                        // Sent on every status update while READY, whether cfMode changed or not.
                        if (baseCameraChangedCallback != null) {
                            baseCameraChangedCallback.onFmgRolloverModeUpdate(baseCamera, newDeviceStatus.cfMode);
                        }
                        return;
                    } else if (oldDeviceStatus == null && syncStatus == CameraSyncStatus.SYNCING_OPTIONS) {
                        // first device status during option sync; AI tracker data is only fetched when it is online
                        if (newDeviceStatus != null && newDeviceStatus.aiOnline) {
                            updateAiTrackerDeviceInfo();
                            updateAiTrackerSettings();
                        } else {
                            // With the tracker offline its two sync steps count as done; otherwise
                            // the sync would wait on replies that were never requested and end
                            // only by timeout.
                            aiTrackerDeviceInfoSynced = true;
                            aiTrackerSettingsSynced = true;
                        }
                        LOGGER.d("onDeviceStatusUpdate when SYNCING_OPTIONS");
                        // Only the first status during option sync completes this step; later ones
                        // before READY are stored but trigger nothing else.
                        deviceStatusSynced = true;
                        notifyIfAllSynced(normalCallback);
                        return;
                    } else {
                        return;
                    }
                }
                return;
            case 2001:
                // Each button type walks a copy of the listener list, so a listener may add or
                // remove listeners during its own call without breaking the loop.
                ArrayList<IFmgButtonClickListener> _listeners = new ArrayList<>(buttonClickListeners);
                for (final IFmgButtonClickListener listener : _listeners) {

                    listener.onModeButtonEvent((FmgModel.PtzButtonEvent) obj);
                }
                return;
            case 2002:
                ArrayList<IFmgButtonClickListener> _listeners2 = new ArrayList<>(buttonClickListeners);
                for (final IFmgButtonClickListener listener : _listeners2) {

                    listener.onShutterButtonEvent((FmgModel.PtzButtonEvent) obj);
                }
                return;
            case 2003:
                ArrayList<IFmgButtonClickListener> listeners5 = new ArrayList<>(buttonClickListeners);
                for (final IFmgButtonClickListener listener : listeners5) {

                    listener.onHoldButtonEvent((FmgModel.PtzButtonEvent) obj);
                }
                return;
            case 2004:
            case 2005:
                ArrayList<IFmgButtonClickListener> _listeners3 = new ArrayList<>(buttonClickListeners);
                for (final IFmgButtonClickListener listener : _listeners3) {

                    listener.onMiddleButtonEvent((FmgModel.PtzButtonEvent) obj);
                }
                return;
            case 2006:
                ArrayList<IFmgButtonClickListener> _listeners4 = new ArrayList<>(buttonClickListeners);
                for (final IFmgButtonClickListener listener : _listeners4) {

                    listener.onTouchPanelEvent((FmgModel.PtzButtonEvent) obj);
                }
                return;

            case 2007:
                ArrayList<IFmgButtonClickListener> _listeners5 = new ArrayList<>(buttonClickListeners);
                for (final IFmgButtonClickListener listener : _listeners5) {

                    listener.onDialWheelEvent((FmgModel.PtzButtonEvent) obj);
                }
                return;

            case 2008:
                ArrayList<IFmgButtonClickListener> _listeners6 = new ArrayList<>(buttonClickListeners);
                for (final IFmgButtonClickListener listener : _listeners6) {

                    // obj must hold a Byte here; the cast unboxes it, and any other payload type
                    // throws.
                    listener.onDialWheelSrcValueEvent((byte) obj);
                }
                return;

            case 2009:
                ArrayList<IFmgButtonClickListener> _listeners7 = new ArrayList<>(buttonClickListeners);
                for (final IFmgButtonClickListener listener : _listeners7) {

                    listener.onPowerBtnEvent((FmgModel.PtzButtonEvent) obj);
                }
                return;

            case 2010:
                // angle sequence progress and finish notifications, the state is carried in errorCode
                if (errorCode == FmgModel.PtzAngleSqeState.GRF_ANGLE_SEQ_PROCESS.getNativeValue()) {
                    if (angleSeqRequestId != -1) {
                        iBaseOperationCallback = (IBaseOperationCallback) callbackMap.get(angleSeqRequestId);
                        if (iBaseOperationCallback instanceof IFmgSetFmgAngleSeqCallback) {
                            ((IFmgSetFmgAngleSeqCallback) iBaseOperationCallback).onProcess((Integer) obj);
                            return;
                        }
                    }
                    return;
                }
                // A finished pano index goes only to the pano callback. The field is cleared
                // before the call so a new setFmgPanoIndex made inside onComplete is not wiped.
                // With no pano callback set, the state falls through to the checks below.
                if (errorCode == FmgModel.PtzAngleSqeState.GRF_INDEX_FINISH.getNativeValue()
                        && fmgSetPanoIndexCallback != null) {
                    IFmgSetPanoIndexCallback panoIndexCallback = fmgSetPanoIndexCallback;
                    fmgSetPanoIndexCallback = null;
                    panoIndexCallback.onComplete();
                    return;
                }
                if (errorCode == FmgModel.PtzAngleSqeState.GRF_ANGLE_NOT_SUPPORT.getNativeValue()
                        && fmgSetPanoIndexCallback != null) {
                    IFmgSetPanoIndexCallback panoIndexCallback = fmgSetPanoIndexCallback;
                    fmgSetPanoIndexCallback = null;
                    panoIndexCallback.onAngleNoSupportCallback();
                    return;
                }
                if (errorCode == FmgModel.PtzAngleSqeState.GRF_ROLL_FINISH.getNativeValue()
                        && fmgSetRoll360ActionCallback != null) {
                    IFmgSetRoll360ActionCallback callback = fmgSetRoll360ActionCallback;
                    fmgSetRoll360ActionCallback = null;
                    callback.onComplete();
                    return;
                }
                // Any state not matched above counts as completion of the single-angle motion and
                // of the angle sequence. For example, GRF_ROLL_FINISH with no roll callback set
                // ends up here. The sequence entry is removed here, ending the life that began
                // with the 1029 acceptance.
                if (fmgSetAngleCallback != null) {
                    IFmgSetAngleCallback angleCallback = fmgSetAngleCallback;
                    fmgSetAngleCallback = null;
                    angleCallback.onComplete();
                }
                if (angleSeqRequestId != -1) {
                    iBaseOperationCallback = (IBaseOperationCallback) callbackMap.remove(angleSeqRequestId);
                    if (iBaseOperationCallback instanceof IFmgSetFmgAngleSeqCallback) {
                        ((IFmgSetFmgAngleSeqCallback) iBaseOperationCallback).onComplete();
                    }
                    angleSeqRequestId = -1;
                    return;
                }
                return;

            case 2011:
                ArrayList<IFmgButtonClickListener> _listeners10 = new ArrayList<>(buttonClickListeners);
                for (final IFmgButtonClickListener listener : _listeners10) {
                    // Only RcScrValueData payloads are forwarded, split into left-right and
                    // up-down values; anything else reaches no listener.
                    if (obj instanceof RcScrValueData) {
                        listener.onjoyStickSrcValueEvent(((RcScrValueData) obj).getLeftRight(), ((RcScrValueData) obj).getUpDown());
                    }
                }
                return;

            case 2012:
                if (surroundShootFinishCallback != null) {
                    surroundShootFinishCallback.onComplete();
                }
                return;
        }
    }

    /**
     * Nothing to prepare; all state is set up by startSync and the setters.
     */
    @Override
    public void init() {
    }

    @Override
    public void setBaseCamera(BaseCamera baseCamera) {
        this.baseCamera = baseCamera;
    }

    @Override
    public void setInstaCamera(InstaCamera instaCamera) {
        this.instaCamera = instaCamera;
    }

    @Override
    public void setSyncStatusChangeListener(ISyncStatusChangedListener syncStatusListener) {
        this.syncStatusListener = syncStatusListener;
    }

    @Override
    public void setCheckActivationList(List checkActivationList) {
        this.checkActivationList = checkActivationList;
    }

    @Override
    public void setConnectType(ConnectType connectType) {
        this.connectType = connectType;
    }

    /**
     * 开始同步CheckList和options
     */
    @Override
    public void startSync() {
        syncOptions();
    }

    /**
     * Reports SYNCING_OPTIONS, arms the 30 second timeout, clears the cached data and all eight
     * flags, then sends five reads whose callbacks each set one flag and call notifyIfAllSynced.
     * The device-status and AI-tracker flags are set by the 2000 handler instead. Clearing must
     * precede the requests so no flag left from an earlier sync counts toward this one.
     */
    public void syncOptions() {
        // The continuation shared by the five read callbacks; whichever reply sets the last flag
        // moves the sync on to authorization.
        INormalCallback callback = () -> {
            startAuthorization();
        };
        normalCallback = callback;
        updateSyncStatus(CameraSyncStatus.SYNCING_OPTIONS, 0, "ok");
        mainHandler.postDelayed(syncTimeoutRunnable, 30000L);
        cameraInfoHolder = null;
        deviceStatus = null;
        activeTime = -1;
        uuid = "";
        settings = null;
        verticalTrimDegree = 0;
        deviceInfoSynced = false;
        activeTimeSynced = false;
        uuidSynced = false;
        settingsSynced = false;
        verticalTrimSynced = false;
        deviceStatusSynced = false;
        aiTrackerSettingsSynced = false;
        aiTrackerDeviceInfoSynced = false;
        // Each read sets its flag whatever errorCode says, so a failed read still counts toward
        // the sync and caches whatever value came with it.
        callbackMap.put(instaCamera.getFmgDeviceInfo(), (IFmgGetDeviceInfoCallback) (errorCode, cameraInfo) -> {
            cameraInfoHolder = cameraInfo;
            deviceInfoSynced = true;
            notifyIfAllSynced(callback);
        });
        callbackMap.put(instaCamera.getFmgActiveTime(), (IFmgGetActiveTimeCallback) (errorCode, activeTime) -> {
            this.activeTime = activeTime;
            activeTimeSynced = true;
            notifyIfAllSynced(callback);
        });
        callbackMap.put(instaCamera.getFmgUUID(), (IFmgGetUUIDCallback) (errorCode, uuid) -> {
            this.uuid = uuid;
            uuidSynced = true;
            notifyIfAllSynced(callback);
        });
        callbackMap.put(instaCamera.getFmgAllSettings(), (IFmgGetSettingsCallback) (errorCode, settings) -> {
            this.settings = settings;
            settingsSynced = true;
            notifyIfAllSynced(callback);
        });
        callbackMap.put(instaCamera.getFmgVerticalTrimDegree(), (IFmgGetVerticalTrimDegreeCallback) (errorCode, degree) -> {
            this.verticalTrimDegree = degree;
            verticalTrimSynced = true;
            notifyIfAllSynced(callback);
        });
        if (deviceStatus != null) {
            deviceStatusSynced = true;
            notifyIfAllSynced(callback);
        }
    }

    /**
     * Steps through SYNC_CAMERA_LANGUAGE and AUTHORIZATION back to back with no work between them,
     * so the listener hears both, then starts the camera check.
     */
    public void startAuthorization() {
        updateSyncStatus(CameraSyncStatus.SYNC_CAMERA_LANGUAGE, 0, "ok");
        updateSyncStatus(CameraSyncStatus.AUTHORIZATION, 0, "ok");
        startCameraCheck();
    }

    @Override
    public void startCameraCheck() {
        // An earlier check is told to stop by clearing its running flag before a new one is
        // created. The status becomes CHECKING even when frozen, which is what lets unfreeze
        // resume from there. markCameraReady is passed into the check's callback wrapper.
        INormalCallback callback = this::markCameraReady;
        CameraCheck.CameraCheckDelegate oldCameraCheckDelegate = cameraCheckDelegate;
        if (oldCameraCheckDelegate != null) {
            if (oldCameraCheckDelegate.running.get()) {
                oldCameraCheckDelegate.running.set(false);
            }
            cameraCheckDelegate = null;
        }
        updateSyncStatus(CameraSyncStatus.CHECKING, 0, "ok");
        if (frozen) {
            LOGGER.sd("startCameraCheckInner, but camera is frozen");
            return;
        }
        cameraCheckDelegate = new CameraCheck.CameraCheckDelegate(baseCamera, checkActivationList,
                new CameraCheckCallback2(this, callback));
        cameraCheckDelegate.start();
    }

    /**
     * Only when all eight flags are set does it cancel the timeout and run the continuation; with
     * any flag still false it does nothing, so it can safely be called after every single reply. A
     * null continuation still cancels the timeout.
     */
    public void notifyIfAllSynced(INormalCallback successCallback) {
        if (deviceInfoSynced && activeTimeSynced && uuidSynced
                && settingsSynced && verticalTrimSynced
                && deviceStatusSynced && aiTrackerSettingsSynced && aiTrackerDeviceInfoSynced) {
            mainHandler.removeCallbacks(syncTimeoutRunnable);
            if (successCallback != null) {
                successCallback.onCallback();
            }
        }
    }

    /**
     * Passes through WAITING_CAMERA_READY straight to READY; from READY on, the 2000 handler
     * starts reporting status changes to baseCameraChangedCallback.
     */
    public void markCameraReady() {
        updateSyncStatus(CameraSyncStatus.WAITING_CAMERA_READY, 0, "ok");
        updateSyncStatus(CameraSyncStatus.READY, 0, "ok");
    }

    @Override
    public void updateAiTrackerSettings() {
        // The reply is routed to an AiTrackerSettingsCallback built around this controller.
        callbackMap.put(instaCamera.getAiTrackerSettings(), new AiTrackerSettingsCallback(this));
    }


    @Override
    public void updateAiTrackerDeviceInfo() {
        // The reply always replaces aiTrackerDeviceInfo and sets its flag, but advances the sync
        // only while still SYNCING_OPTIONS, so a refetch after READY just refreshes the data.
        callbackMap.put(instaCamera.getAiTrackerDeviceInfo(), (IFmgGetAiTrackerDeviceInfoCallback) resp -> {
            LOGGER.d("updateAiTrackerDeviceInfo onhandle resp");
            aiTrackerDeviceInfo = new CameraInfoHolder.AiTrackerDeviceInfo(
                    resp.sn, resp.type, resp.kernelVersion, resp.modelVersionList);
            aiTrackerDeviceInfoSynced = true;
            if (syncStatus == CameraSyncStatus.SYNCING_OPTIONS) {
                notifyIfAllSynced(normalCallback);
            }
        });
    }

    @Override
    public boolean onlySupportBleConnect() {
        return true;
    }

    @Override
    public boolean isCaptureByUser() {
        return true;
    }

    /**
     * Does nothing and never calls the callback.
     */
    @Override
    public void fetchWifiInfo(IFetchCameraWifiInfoCallback callback) {
    }

    /**
     * Sends a fresh device-info read; with no callback nothing is sent. A null cameraInfo, which
     * destroy passes along with 4417, reaches the caller as an empty type string.
     */
    @Override
    public void fetchCameraType(IFetchCameraTypeCallback callback) {
        if (callback != null) {
            callbackMap.put(instaCamera.getFmgDeviceInfo(), (IFmgGetDeviceInfoCallback) (errorCode, cameraInfo) -> {
                callback.onFetchResult(errorCode, cameraInfo != null ? cameraInfo.cameraType : "");
            });
        }
    }

    /**
     * Acts only in CHECKING; in any other status, or with no delegate such as while frozen, it
     * only logs.
     */
    @Override
    public void continueCameraCheck() {
        if (syncStatus != CameraSyncStatus.CHECKING) {
            LOGGER.sd("continueCameraCheck, but status not match, syncStatus: " + syncStatus);
            return;
        }
        CameraCheck.CameraCheckDelegate checkDelegate = cameraCheckDelegate;
        if (checkDelegate != null) {
            checkDelegate.continueCheck();
        } else {
            LOGGER.sd("continueCameraCheck, but CameraCheckDelegate is null");
        }
    }

    /**
     * Returns early from IDLE or CLOSING, so it runs once per connection. CLOSING is set first so
     * onCameraInfoNotify ignores anything arriving during teardown. It then stops the check, drops
     * handler messages including the sync timeout, clears motion callbacks and button listeners,
     * fails a pending calibration and every mapped callback with 4417, empties the map, and
     * reports IDLE.
     */
    @Override
    public void destroy() {
        LOGGER.sd("destroy");
        if (syncStatus == CameraSyncStatus.IDLE || syncStatus == CameraSyncStatus.CLOSING) {
            LOGGER.sd("destroy, but syncStatus has already been " + syncStatus);
            return;
        }
        updateSyncStatus(CameraSyncStatus.CLOSING, 0, "ok");
        // The controller leaves teardown unfrozen, so the next startCameraCheck is not blocked.
        frozen = false;
        CameraCheck.CameraCheckDelegate checkDelegate = cameraCheckDelegate;
        if (checkDelegate != null) {
            if (checkDelegate.running.get()) {
                checkDelegate.running.set(false);
            }
            cameraCheckDelegate = null;
        }
        mainHandler.removeCallbacksAndMessages(null);
        angleSeqRequestId = -1;
        fmgSetAngleCallback = null;
        fmgSetPanoIndexCallback = null;
        fmgSetRoll360ActionCallback = null;
        buttonClickListeners.clear();
        if (calibrateGyroCallback != null) {
            calibrateGyroCallback.onCalibrateGyroResult(4417);
            calibrateGyroCallback = null;
        }
        if (callbackMap.values().size() > 0) {
            // The entries are copied so callbacks that touch callbackMap cannot disturb the loop.
            // An entry implementing none of these interfaces is cleared below without a call. Get
            // callbacks receive null or sentinel values (-1, 0) alongside 4417.
            // Pending sync reads must not complete the option sync during teardown.
            deviceStatusSynced = false;
            ArrayList<IBaseOperationCallback> iBaseOperationCallbackList = new ArrayList(callbackMap.values());
            for (IBaseOperationCallback iBaseOperationCallback : iBaseOperationCallbackList) {
                if (iBaseOperationCallback instanceof IFmgUpgradeListener) {
                    ((IFmgUpgradeListener) iBaseOperationCallback).onResult(4417);
                }
                if (iBaseOperationCallback instanceof IFmgAiTrackerUpgradeListener) {
                    ((IFmgAiTrackerUpgradeListener) iBaseOperationCallback).onResult(4417);
                }
                if (iBaseOperationCallback instanceof IFmgGetDeviceInfoCallback) {
                    ((IFmgGetDeviceInfoCallback) iBaseOperationCallback).onGetDeviceInfoResult(4417, null);
                }
                if (iBaseOperationCallback instanceof IFmgGetActiveTimeCallback) {
                    ((IFmgGetActiveTimeCallback) iBaseOperationCallback).onGetActiveTimeResult(4417, -1);
                }
                if (iBaseOperationCallback instanceof IFmgSetActiveTimeCallback) {
                    ((IFmgSetActiveTimeCallback) iBaseOperationCallback).onSetActiveTimeResult(4417);
                }
                if (iBaseOperationCallback instanceof IFmgGetUUIDCallback) {
                    ((IFmgGetUUIDCallback) iBaseOperationCallback).onGetUUIDResult(4417, null);
                }
                if (iBaseOperationCallback instanceof IFmgGetSettingsCallback) {
                    ((IFmgGetSettingsCallback) iBaseOperationCallback).onGetSettingsCallback(4417, null);
                }
                if (iBaseOperationCallback instanceof IFmgSetSettingsCallback) {
                    ((IFmgSetSettingsCallback) iBaseOperationCallback).onSetSettingsCallback(4417);
                }
                if (iBaseOperationCallback instanceof IFmgGetVerticalTrimDegreeCallback) {
                    ((IFmgGetVerticalTrimDegreeCallback) iBaseOperationCallback).onGetVerticalTrimDegreeCallback(4417, 0);
                }
                if (iBaseOperationCallback instanceof IFmgSetVerticalTrimDegreeCallback) {
                    ((IFmgSetVerticalTrimDegreeCallback) iBaseOperationCallback).onSetVerticalTrimDegreeCallback(4417);
                }
                if (iBaseOperationCallback instanceof ICalibrateGyroCallback) {
                    ((ICalibrateGyroCallback) iBaseOperationCallback).onCalibrateGyroResult(4417);
                }
                if (iBaseOperationCallback instanceof IFmgGetAnalyticsDataCallback) {
                    ((IFmgGetAnalyticsDataCallback) iBaseOperationCallback).onGetAnalyticsDataResult(4417, null);
                }
                if (iBaseOperationCallback instanceof IFmgSetTrackSensitivityModeCallback) {
                    ((IFmgSetTrackSensitivityModeCallback) iBaseOperationCallback).onSetTrackSensitivityModeCallback(4417);
                }
                if (iBaseOperationCallback instanceof IFmgGetTrackSensitivityModeCallback) {
                    ((IFmgGetTrackSensitivityModeCallback) iBaseOperationCallback).onGetTrackSensitivityModeCallback(4417, null);
                }
            }
        }
        callbackMap.clear();
        basketballFmgStatusCallback = null;
        updateSyncStatus(CameraSyncStatus.IDLE, 0, "ok");
    }

    /**
     * Stops a running check and blocks new ones but leaves the sync status untouched, so a frozen
     * controller can sit in CHECKING. A second call changes nothing.
     */
    @Override
    public void freeze() {
        if (frozen) {
            return;
        }
        frozen = true;
        CameraCheck.CameraCheckDelegate checkDelegate = cameraCheckDelegate;
        if (checkDelegate != null) {
            if (checkDelegate.running.get()) {
                checkDelegate.running.set(false);
            }
            cameraCheckDelegate = null;
        }
    }

    /**
     * Resumes only a check that freeze interrupted; in any other status the flag is simply
     * cleared.
     */
    @Override
    public void unfreeze() {
        if (!frozen) {
            return;
        }
        frozen = false;
        if (syncStatus == CameraSyncStatus.CHECKING) {
            startCameraCheck();
        }
    }

    /**
     * Sets any status directly, outside the sync sequence; the listener is told with error 0 and
     * "ok".
     */
    @Override
    public void changeCameraSyncStatus(CameraSyncStatus cameraSyncStatus) {
        updateSyncStatus(cameraSyncStatus, 0, "ok");
    }

    @Override
    public CameraSyncStatus getCurCameraSyncStatus() {
        return syncStatus;
    }

    @Override
    public CameraSyncStatus getLastCameraSyncStatus() {
        return lastSyncStatus;
    }

    /**
     * Only READY counts as ready; the 2000 handler and the sync timeout both rely on this test.
     */
    @Override
    public boolean isReady() {
        return syncStatus == CameraSyncStatus.READY;
    }

    @Override
    public void setBaseCameraChangedCallback(IBaseCameraChangedCallback callback) {
        baseCameraChangedCallback = callback;
    }

    @Override
    public boolean isFrozen() {
        return frozen;
    }

    @Override
    public String getSerial() {
        CameraInfoHolder.CameraInfo cameraInfo = this.cameraInfoHolder;
        if (cameraInfo != null) {
            return cameraInfo.serial;
        }
        return "";
    }

    @Override
    public String getFWVersion() {
        CameraInfoHolder.CameraInfo cameraInfo = this.cameraInfoHolder;
        if (cameraInfo != null) {
            return cameraInfo.fwVersion;
        }
        return "";
    }

    /**
     * The request is sent even without a callback, and its answer then goes unheard; the reply
     * arrives as type 1018.
     */
    @Override
    public void getFmgAngle(final IFmgGetAngleCallback callback) {
        if (syncStatus == CameraSyncStatus.IDLE) {
            return;
        }
        long requestId = instaCamera.getFmgRunControl(FmgModel.PtzGrfState.GRF_ANGLE);
        if (callback != null) {
            callbackMap.put(requestId, callback);
        }
    }

    /**
     * The callback is held twice: in callbackMap for the 1017 acceptance and in
     * fmgSetAngleCallback for the 2010 completion. A second call replaces the field, so only the
     * latest motion receives onComplete.
     */
    @Override
    public void setFmgAngle(float p, float h, float r, final IFmgSetAngleCallback callback) {
        if (syncStatus == CameraSyncStatus.IDLE) {
            return;
        }
        fmgSetAngleCallback = callback;
        long requestId = instaCamera.setFmgRunControl(FmgModel.PtzGrfState.GRF_ANGLE, p, h, r);
        if (callback != null) {
            callbackMap.put(requestId, callback);
        }
    }

    /**
     * The callback is stored even when null, and angleSeqRequestId is set so type 2010
     * notifications, which carry no id, can find it. Starting a new sequence makes the new id the
     * one 2010 follows.
     */
    @Override
    public void setFmgAngleSeq(List anlgeBeanList, final IFmgSetFmgAngleSeqCallback callback) {
        if (syncStatus == CameraSyncStatus.IDLE) {
            return;
        }
        long requestId = instaCamera.setFmgAngleSeq(anlgeBeanList);
        angleSeqRequestId = requestId;
        callbackMap.put(requestId, callback);
    }

    @Override
    public void getFmgSpeed(final IFmgGetSpeedCallback callback) {
        if (syncStatus == CameraSyncStatus.IDLE) {
            return;
        }
        final long requestId = instaCamera.getFmgRunControl(FmgModel.PtzGrfState.GRF_SPEED);
        if (callback != null) {
            callbackMap.put(requestId, callback);
        }
    }

    @Override
    public void setFmgSpeed(float p, float h, float r, final IFmgSetSpeedCallback callback) {
        if (syncStatus == CameraSyncStatus.IDLE) {
            return;
        }
        long requestId = instaCamera.setFmgRunControl(FmgModel.PtzGrfState.GRF_SPEED, p, h, r);
        if (callback != null) {
            callbackMap.put(requestId, callback);
        }
    }

    /**
     * Idle is sent as a run-control state with all three values 0; the reply arrives as type 1017.
     */
    @Override
    public void setFmgIdle(final IFmgSetIdleCallback callback) {
        if (syncStatus == CameraSyncStatus.IDLE) {
            return;
        }
        long requestId = instaCamera.setFmgRunControl(FmgModel.PtzGrfState.GRF_IDLE, 0.0f, 0.0f, 0.0f);
        if (callback != null) {
            callbackMap.put(requestId, callback);
        }
    }

    /**
     * The callback is stored even when null; it is answered wherever an
     * IFmgGetAnalyticsDataCallback is called, that is type 1026 or destroy with 4417.
     */
    @Override
    public void getFmgAnalyticsData(IFmgGetAnalyticsDataCallback callback) {
        if (syncStatus == CameraSyncStatus.IDLE) {
            return;
        }
        long requestId = instaCamera.getFmgAnalyticsData();
        callbackMap.put(requestId, callback);
    }

    @Override
    public void clearFmgAnalyticsData() {
        if (syncStatus == CameraSyncStatus.IDLE) {
            return;
        }
        instaCamera.clearFmgAnalyticsData();
    }

    @Override
    public void clearFmgRc() {
        if (syncStatus == CameraSyncStatus.IDLE) {
            return;
        }
        instaCamera.setFmgAction((short) 3);
    }

    @Override
    public void setFmgAction(short action) {
        if (syncStatus == CameraSyncStatus.IDLE) {
            return;
        }
        instaCamera.setFmgAction(action);
    }

    /**
     * Joystick values are narrowed to short, so anything outside -32768..32767 wraps: 40000
     * becomes -25536.
     */
    @Override
    public void setFmgVirtualRc(final int joyStickU, final int joyStickV) {
        if (syncStatus == CameraSyncStatus.IDLE) {
            return;
        }
        instaCamera.setFmgVirtualRc((short) joyStickU, (short) joyStickV);
    }

    @Override
    public void setFmgDwSrcEventState(boolean open) {
        if (syncStatus == CameraSyncStatus.IDLE) {
            return;
        }
        instaCamera.setDwSrcEventState(open);
    }

    @Override
    public void enableFmgHandDrag(ArrayList typeList) {
        if (syncStatus == CameraSyncStatus.IDLE) {
            return;
        }
        instaCamera.enableFmgHandDrag(typeList);
    }

    @Override
    public void disableFmgHandDrag(ArrayList typeList) {
        if (syncStatus == CameraSyncStatus.IDLE) {
            return;
        }
        instaCamera.disableFmgHandDrag(typeList);
    }

    @Override
    public void setFmgCameraFacing(boolean isFront) {
        // Front facing is sent as 1, anything else as 0.
        if (syncStatus == CameraSyncStatus.IDLE) {
            return;
        }
        instaCamera.setFmgCameraFacing(isFront ? (short) 1 : (short) 0);
    }

    /**
     * Answered through type 1019; without a callback the request is still sent.
     */
    @Override
    public void setFmgTimeElapse(FmgModel.PtzTemMode mode, FmgModel.PtzTemState state, final int Interval,
                                 final IFmgSetTimeElapseCallback callback) {
        if (syncStatus == CameraSyncStatus.IDLE) {
            return;
        }
        long requestId = instaCamera.setFmgTimeElapse(mode, state, Interval);
        if (callback != null) {
            callbackMap.put(requestId, callback);
        }
    }

    @Override
    public void setOnFmgSurroundShootCallBack(FmgSurroundShootFinishCallback callBack) {
        surroundShootFinishCallback = callBack;
    }

    @Override
    public void compositionFmgTargetFollow() {
        if (syncStatus == CameraSyncStatus.IDLE) {
            return;
        }
        instaCamera.compositionFmgTargetFollow();
    }

    /**
     * Receives every valid type 1039 state push until replaced or until destroy clears it.
     */
    @Override
    public void setBasketballFmgStatusListener(final BasketballFmgStatusCallback listener) {
        this.basketballFmgStatusCallback = listener;
    }

    @Override
    public void setBasketballMode(FmgModel.PtzBaksetballMode basketballMode, FmgModel.PtzBaksetballState basketballState, FmgModel.PtzBaksetballTransition basketballTransition) {
        if (syncStatus == CameraSyncStatus.IDLE) {
            return;
        }
        instaCamera.ptzBasketballA2G(basketballMode, basketballState, basketballTransition);
    }


    /**
     * A listener already in the list, by equals, is not added again, so adding twice does not
     * double its events.
     */
    @Override
    public void addFmgButtonClickListener(final IFmgButtonClickListener listener) {
        synchronized (buttonClickListeners) {
            if (!buttonClickListeners.contains(listener)) {
                buttonClickListeners.add(listener);
            }
        }
    }

    @Override
    public void removeFmgButtonClickListener(final IFmgButtonClickListener listener) {
        synchronized (buttonClickListeners) {
            buttonClickListeners.remove(listener);
        }
    }

    @Override
    public FmgModel.PtzSwitchModeWay getFmgSwitchModeWay() {
        if (settings != null) {
            return settings.ptzSwitchModeWay;
        }
        return null;
    }

    /**
     * Like the other gimbal setters, it writes the new value into settings before the device
     * answers and gives the previous value to the reply callback; compare
     * setFmgDirectionMemoryMode, whose inline callback restores the previous value on a non-zero
     * error. Null values and missing settings are ignored without sending anything.
     */
    @Override
    public void setFmgSwitchModeWay(FmgModel.PtzSwitchModeWay ptzSwitchModeWay) {
        if (syncStatus == CameraSyncStatus.IDLE) {
            return;
        }
        if (settings == null) {
            return;
        }
        if (ptzSwitchModeWay == null) {
            return;
        }
        FmgModel.PtzSwitchModeWay old = getFmgSwitchModeWay();
        settings.ptzSwitchModeWay = ptzSwitchModeWay;
        callbackMap.put(instaCamera.SetFmgSettingSwitchModeWay(ptzSwitchModeWay),
                new SwitchModeWayCallback(this, old));
    }

    @Override
    public FmgModel.PtzSoundMode getFmgSoundEnable() {
        if (settings != null) {
            return settings.ptzSoundEnable;
        }
        return null;
    }

    /**
     * Unlike setFmgSwitchModeWay, a null mode is not rejected here and is written into settings
     * and sent.
     */
    @Override
    public void setFmgSoundEnable(FmgModel.PtzSoundMode ptzSoundEnable) {
        if (syncStatus == CameraSyncStatus.IDLE) {
            return;
        }
        if (settings == null) {
            return;
        }
        FmgModel.PtzSoundMode old = getFmgSoundEnable();
        settings.ptzSoundEnable = ptzSoundEnable;
        callbackMap.put(instaCamera.setFmgSettingSoundEnable(ptzSoundEnable),
                new SoundEnableCallback(this, old));
    }

    @Override
    public FmgModel.PtzHvMode getFmgHvMode() {
        if (settings != null) {
            return settings.ptzHvMode;
        }
        return null;
    }

    @Override
    public void setFmgHvMode(FmgModel.PtzHvMode ptzHvMode) {
        if (syncStatus == CameraSyncStatus.IDLE) {
            return;
        }
        if (settings == null) {
            return;
        }
        if (ptzHvMode == null) {
            return;
        }
        FmgModel.PtzHvMode old = getFmgHvMode();
        settings.ptzHvMode = ptzHvMode;
        callbackMap.put(instaCamera.setFmgSettingHvMode(ptzHvMode),
                new HvModeCallback(this, old));
    }

    @Override
    public FmgModel.PtzZoomSpeed getFmgZoomSpeed() {
        if (settings != null) {
            return settings.ptzZoomSpeed;
        }
        return null;
    }

    @Override
    public void setFmgZoomSpeed(FmgModel.PtzZoomSpeed ptzZoomSpeed) {
        if (syncStatus == CameraSyncStatus.IDLE) {
            return;
        }
        if (settings == null) {
            return;
        }
        if (ptzZoomSpeed == null) {
            return;
        }
        FmgModel.PtzZoomSpeed old = getFmgZoomSpeed();
        settings.ptzZoomSpeed = ptzZoomSpeed;
        callbackMap.put(instaCamera.setFmgSettingZoomSpeed(ptzZoomSpeed),
                new ZoomSpeedCallback(this, old));
    }

    @Override
    public FmgModel.PtzAiTrackerOnePlamShoot getAiTrackerOnePlamShoot() {
        if (aiTrackerSettings != null) {
            return aiTrackerSettings.onePlamShoot;
        }
        return null;
    }

    /**
     * aiTrackerSettings is left untouched here; the requested value and the caller's callback both
     * go to OnePlamShootCallback. The caller's callback is not told when a guard returns early.
     */
    @Override
    public void setAiTrackerOnePlamShoot(FmgModel.PtzAiTrackerOnePlamShoot onePlamShoot, final IFmgSetAiTrackerSettingsCallback callback) {
        if (syncStatus == CameraSyncStatus.IDLE) {
            return;
        }
        if (aiTrackerSettings == null) {
            return;
        }
        if (onePlamShoot == null) {
            return;
        }
        callbackMap.put(instaCamera.setAiTrackerOnePlamShoot(onePlamShoot),
                new OnePlamShootCallback(this, onePlamShoot, callback));
    }

    @Override
    public FmgModel.PtzSurroundShoot getPtzSurroundShoot() {
        if (settings != null) {
            return settings.ptzSurroundShoot;
        }
        return null;
    }

    @Override
    public void setFmgSurroundShoot(FmgModel.PtzSurroundShoot ptzSurroundShoot) {
        if (syncStatus == CameraSyncStatus.IDLE) {
            return;
        }
        if (settings == null) {
            return;
        }
        FmgModel.PtzSurroundShoot old = getPtzSurroundShoot();
        settings.ptzSurroundShoot = ptzSurroundShoot;
        callbackMap.put(instaCamera.setFmgSettingSurroundShoot(ptzSurroundShoot),
                new SurroundShootCallback(this, old));
    }

    @Override
    public FmgModel.PtzQuickStart getQuickStartEnable() {
        if (settings != null) {
            return settings.ptzQuickStart;
        }
        return null;
    }

    @Override
    public void setQuickStartEnable(FmgModel.PtzQuickStart ptzQuickStart) {
        if (syncStatus == CameraSyncStatus.IDLE) {
            return;
        }
        if (settings == null) {
            return;
        }
        FmgModel.PtzQuickStart old = getQuickStartEnable();
        settings.ptzQuickStart = ptzQuickStart;
        callbackMap.put(instaCamera.setFmgSettingQuickStart(ptzQuickStart),
                new QuickStartCallback(this, old));
    }

    @Override
    public FmgModel.PtzMotorStrength getMotorStrength() {
        if (settings != null) {
            return settings.ptzMotorStrength;
        }
        return null;
    }

    @Override
    public void setMotorStrength(FmgModel.PtzMotorStrength ptzMotorStrength) {
        if (syncStatus == CameraSyncStatus.IDLE) {
            return;
        }
        if (settings == null) {
            return;
        }
        FmgModel.PtzMotorStrength old = getMotorStrength();
        settings.ptzMotorStrength = ptzMotorStrength;
        callbackMap.put(instaCamera.setFmgSettingMotorStrength(ptzMotorStrength),
                new MotorStrengthCallback(this, old));
    }

    @Override
    public FmgModel.PtzRcHorizontalDir getFmgHorizontalDir() {
        if (settings != null) {
            return settings.ptzRcHorizontalDir;
        }
        return null;
    }

    @Override
    public void setFmgHorizontalDir(FmgModel.PtzRcHorizontalDir ptzRcHorizontalDir) {
        if (syncStatus == CameraSyncStatus.IDLE) {
            return;
        }
        if (settings == null) {
            return;
        }
        if (ptzRcHorizontalDir == null) {
            return;
        }
        FmgModel.PtzRcHorizontalDir old = getFmgHorizontalDir();
        settings.ptzRcHorizontalDir = ptzRcHorizontalDir;
        callbackMap.put(instaCamera.setFmgSettingRcHorizontalDir(ptzRcHorizontalDir),
                new HorizontalDirCallback(this, old));
    }

    @Override
    public FmgModel.PtzRcVerticalDir getFmgVerticalDir() {
        if (settings != null) {
            return settings.ptzRcVerticalDir;
        }
        return null;
    }

    @Override
    public void setFmgVerticalDir(FmgModel.PtzRcVerticalDir ptzRcVerticalDir) {
        if (syncStatus == CameraSyncStatus.IDLE) {
            return;
        }
        if (settings == null) {
            return;
        }
        if (ptzRcVerticalDir == null) {
            return;
        }
        FmgModel.PtzRcVerticalDir old = getFmgVerticalDir();
        settings.ptzRcVerticalDir = ptzRcVerticalDir;
        callbackMap.put(instaCamera.setFmgSettingRcVerticalDir(ptzRcVerticalDir),
                new VerticalDirCallback(this, old));
    }

    @Override
    public FmgModel.PtzRcSpeed getFmgRcSpeed() {
        if (settings != null) {
            return settings.ptzRcSpeed;
        }
        return null;
    }

    @Override
    public void setFmgRcSpeed(FmgModel.PtzRcSpeed ptzRcSpeed) {
        if (syncStatus == CameraSyncStatus.IDLE) {
            return;
        }
        if (settings == null) {
            return;
        }
        if (ptzRcSpeed == null) {
            return;
        }
        FmgModel.PtzRcSpeed old = getFmgRcSpeed();
        settings.ptzRcSpeed = ptzRcSpeed;
        callbackMap.put(instaCamera.setFmgSettingRcSpeed(ptzRcSpeed),
                new RcSpeedCallback(this, old));
    }

    @Override
    public FmgModel.PtzFollowSpeed getFmgFollowSpeed() {
        if (settings != null) {
            return settings.ptzFollowSpeed;
        }
        return null;
    }

    @Override
    public void setFmgFollowSpeed(FmgModel.PtzFollowSpeed ptzFollowSpeed) {
        if (syncStatus == CameraSyncStatus.IDLE) {
            return;
        }
        if (settings == null) {
            return;
        }
        if (ptzFollowSpeed == null) {
            return;
        }
        FmgModel.PtzFollowSpeed old = getFmgFollowSpeed();
        settings.ptzFollowSpeed = ptzFollowSpeed;
        callbackMap.put(instaCamera.setFmgSettingFollowSpeed(ptzFollowSpeed),
                new FollowSpeedCallback(this, old));
    }

    /**
     * Needs no settings object, since the trim has its own field; it is updated at once and the
     * previous value goes to the reply callback.
     */
    @Override
    public void setFmgVerticalTrimDegree(float degree) {
        if (syncStatus == CameraSyncStatus.IDLE) {
            return;
        }
        float old = verticalTrimDegree;
        verticalTrimDegree = degree;
        callbackMap.put(instaCamera.setFmgVerticalTrimDegree(degree),
                new SetVerticalTrimCallback(this, old));
    }

    @Override
    public FmgModel.PtzRoll360 getRoll360() {
        if (settings != null) {
            return settings.ptzRoll360;
        }
        return null;
    }

    @Override
    public void setRoll360(FmgModel.PtzRoll360 ptzRoll360) {
        if (syncStatus == CameraSyncStatus.IDLE) {
            return;
        }
        if (settings == null) {
            return;
        }
        FmgModel.PtzRoll360 old = getRoll360();
        settings.ptzRoll360 = ptzRoll360;
        callbackMap.put(instaCamera.setFmgSettingRoll360(ptzRoll360),
                new Roll360Callback(this, old));
    }

    @Override
    public void setFmgDirectionMemoryMode(FmgModel.PtzEnableSaveHv enableSaveHv) {
        if (syncStatus == CameraSyncStatus.IDLE) {
            return;
        }
        if (settings == null) {
            return;
        }
        FmgModel.PtzEnableSaveHv old = getFmgDirectionMemoryMode();
        settings.ptzEnableSaveHv = enableSaveHv;
        callbackMap.put(instaCamera.setFmgSettingEnableSaveHv(enableSaveHv),
                (IFmgSetSettingsCallback) errorCode -> {
                    // On a non-zero error the previous value is put back, provided settings still
                    // exists; this lambda is reached from reply type 1007 or from destroy with
                    // 4417.
                    if (errorCode != 0) {
                        LogUtils.ErrorCodeLogger.log("setFmgDirectionMemoryMode failed, errorCode: ", errorCode, LOGGER);
                        if (settings != null) {
                            settings.ptzEnableSaveHv = old;
                        }
                    }
                });
    }


    @Override
    public FmgModel.PtzEnableSaveHv getFmgDirectionMemoryMode() {
        if (settings != null) {
            return settings.ptzEnableSaveHv;
        }
        return null;
    }

    @Override
    public FmgModel.PtzPitchLed getPitchLed() {
        if (settings != null) {
            return settings.ptzPitchLed;
        }
        return null;
    }

    @Override
    public void setPitchLed(FmgModel.PtzPitchLed ptzPitchLed) {
        if (syncStatus == CameraSyncStatus.IDLE) {
            return;
        }
        if (settings == null) {
            return;
        }
        FmgModel.PtzPitchLed old = getPitchLed();
        settings.ptzPitchLed = ptzPitchLed;
        callbackMap.put(instaCamera.setFmgSettingPitchLed(ptzPitchLed),
                new PitchLedCallback(this, old));
    }

    @Override
    public void setFmgZoomScale(short zoomScale) {
        if (syncStatus == CameraSyncStatus.IDLE) {
            return;
        }
        instaCamera.setFmgZoomScale(zoomScale);
    }

    @Override
    public void setFmgPano(FmgModel.PtzPanoMode panoMode) {
        if (syncStatus == CameraSyncStatus.IDLE) {
            return;
        }
        instaCamera.setFmgPano(panoMode);
    }

    /**
     * Same double registration as setFmgAngle: acceptance through type 1017, then completion or an
     * unsupported-angle notice through type 2010 via fmgSetPanoIndexCallback.
     */
    @Override
    public void setFmgPanoIndex(short index, FmgModel.PtzPanoIndexFrame frame, final IFmgSetPanoIndexCallback callback) {
        if (syncStatus == CameraSyncStatus.IDLE) {
            return;
        }
        fmgSetPanoIndexCallback = callback;
        long requestId = instaCamera.setPanoIndex(index, frame);
        if (callback != null) {
            callbackMap.put(requestId, callback);
        }
    }

    @Override
    public void fmgVibration() {
        if (syncStatus == CameraSyncStatus.IDLE) {
            return;
        }
        instaCamera.fmgVibration();
    }

    /**
     * Unlike most commands it is not blocked while IDLE. The listener stays in callbackMap through
     * progress notifications until the completion reply removes it; a cancel reply removes it
     * without a call.
     */
    @Override
    public void startFmgUpgrade(byte[] otaData, boolean applyFactory, int min, boolean calibration,
                                final IFmgUpgradeListener listener) {
        long requestID = instaCamera.startFmgUpgrade(otaData, applyFactory, min, calibration);
        callbackMap.put(requestID, listener);
    }

    @Override
    public void cancelFmgUpgrade() {
        instaCamera.cancelFmgUpgrade();
    }

    @Override
    public void startFmgAITrackUpgrade(AITrackUpgradeConfig config, IFmgAiTrackerUpgradeListener listener) {
        long requestID = instaCamera.startFmgAITrackUpgrade(config);
        callbackMap.put(requestID, listener);
    }

    @Override
    public void cancelFmgAiTrackerUpgrade() {
        instaCamera.cancelFmgAITrackUpgrade();
    }

    /**
     * Answered through type 1032; getFmgTrackSensitivityMode below is answered through type 1031.
     */
    @Override
    public void setFmgTrackSensitivityMode(FmgModel.PtzTrackSensitivityMode mode, final IFmgSetTrackSensitivityModeCallback callback) {
        if (syncStatus == CameraSyncStatus.IDLE) {
            return;
        }
        long requestId = instaCamera.setFmgTrackSensitivityMode(mode);
        if (callback != null) {
            callbackMap.put(requestId, callback);
        }
    }

    @Override
    public void getFmgTrackSensitivityMode(final IFmgGetTrackSensitivityModeCallback callback) {
        if (syncStatus == CameraSyncStatus.IDLE) {
            return;
        }
        long requestId = instaCamera.getFmgTrackSensitivityMode();
        if (callback != null) {
            callbackMap.put(requestId, callback);
        }
    }

    @Override
    public void initFmgRecMode(FmgModel.PtzRecMode recMode) {
        if (syncStatus == CameraSyncStatus.IDLE) {
            return;
        }
        instaCamera.initFmgRecMode(recMode);
    }

    @Override
    public void startFmgRecMode(FmgModel.PtzRecMode recMode) {
        if (syncStatus == CameraSyncStatus.IDLE) {
            return;
        }
        instaCamera.startFmgRecMode(recMode);
    }

    @Override
    public void stopFmgRecMode(FmgModel.PtzRecMode fmgRecMode) {
        if (syncStatus == CameraSyncStatus.IDLE) {
            return;
        }
        instaCamera.stopFmgRecMode(fmgRecMode);
    }

    @Override
    public void startOrUpdateFmgTargetFollow(FmgTargetFollowParams fmgTargetFollowBean) {
        if (syncStatus == CameraSyncStatus.IDLE) {
            return;
        }
        instaCamera.startOrUpdateFmgTargetFollow(fmgTargetFollowBean);
    }

    @Override
    public void exitFmgTargetFollow() {
        if (syncStatus == CameraSyncStatus.IDLE) {
            return;
        }
        instaCamera.exitFmgTargetFollow();
    }

    @Override
    public void speculateFmgTargetFollow(FmgTargetFollowParams fmgTargetFollowParams) {
        if (syncStatus == CameraSyncStatus.IDLE) {
            return;
        }
        instaCamera.speculateFmgTargetFollow(fmgTargetFollowParams);
    }

    @Override
    public void lostFmgTargetFollow() {
        if (syncStatus == CameraSyncStatus.IDLE) {
            return;
        }
        instaCamera.lostFmgTargetFollow();
    }


    @Override
    public void startFmgHeartBeat() {
        if (syncStatus == CameraSyncStatus.IDLE) {
            return;
        }
        instaCamera.startFmgHeartBeat();
    }

    @Override
    public void stopFmgHeartBeat() {
        if (syncStatus == CameraSyncStatus.IDLE) {
            return;
        }
        instaCamera.stopFmgHeartBeat();
    }

    @Override
    public void updateHbRecMode(FmgModel.PtzRecMode recMode) {
        if (syncStatus == CameraSyncStatus.IDLE) {
            return;
        }
        instaCamera.updateHbRecMode(recMode);
    }

    @Override
    public void setFmgAppStatus(int status, int arg) {
        if (syncStatus == CameraSyncStatus.IDLE) {
            return;
        }
        instaCamera.setFmgAppStatus((short) status, (short) arg);
    }

    @Override
    public void getFmgBleAnalyticsData(IFmgGetAnalyticsDataCallback callback) {
        if (syncStatus == CameraSyncStatus.IDLE) {
            return;
        }
        long requestId = instaCamera.getFmgBleAnalyticsData();
        callbackMap.put(requestId, callback);
    }

    @Override
    public void clearFmgBleAnalyticsData() {
        if (syncStatus == CameraSyncStatus.IDLE) {
            return;
        }
        instaCamera.clearFmgBleAnalyticsData();
    }

    @Override
    public void updateFmgPhoneImu(float[] fmgPhoneData) {
        if (syncStatus == CameraSyncStatus.IDLE) {
            return;
        }
        instaCamera.updateFmgAppImuInfo(fmgPhoneData);
    }

    @Override
    public void updateFmgPhoneImuAngle(FmgAngleBean computeAngle) {
        if (syncStatus == CameraSyncStatus.IDLE) {
            return;
        }
        instaCamera.updateFmgAppImuAngle(computeAngle);
    }

    /**
     * While IDLE the callback hears -9999 at once instead of silence; otherwise the answer comes
     * through reply type 1012 or 1013, the only ones that call INormalResultOperationCallback.
     */
    @Override
    public void setFmgButtonEnabled(final FmgButtonAbleParams buttonParams, final INormalResultOperationCallback callback) {
        if (syncStatus == CameraSyncStatus.IDLE) {
            if (callback != null) {
                callback.onResult(-9999);
            }
            return;
        }
        long requestId = instaCamera.setFmgButtonEnable(buttonParams);
        if (callback != null) {
            callbackMap.put(requestId, callback);

        }

    }

    @Override
    public void setFmgButtonDisabled(final FmgButtonAbleParams buttonParams, final INormalResultOperationCallback callback) {
        if (syncStatus == CameraSyncStatus.IDLE) {
            if (callback != null) {
                callback.onResult(-9999);
            }
            return;
        }
        long requestId = instaCamera.setFmgButtonDisable(buttonParams);
        if (callback != null) {
            callbackMap.put(requestId, callback);

        }
    }

    @Override
    public FmgModel.PtzAiTrackerAutoStandbyTime getAiTrackerAutoStandbyTime() {
        return aiTrackerSettings != null ? aiTrackerSettings.autoStandbyTime : null;
    }

    /**
     * All three guards fail silently: the callback is not called when IDLE, without AI-tracker
     * settings, or for a null value.
     */
    @Override
    public void setAiTrackerAutoStandbyTime(final FmgModel.PtzAiTrackerAutoStandbyTime autoStandbyTime, final IFmgSetAiTrackerSettingsCallback callback) {
        if (syncStatus == CameraSyncStatus.IDLE || aiTrackerSettings == null || autoStandbyTime == null) {
            return;
        }
        final long requestId = instaCamera.setAiTrackerAutoStandbyTime(autoStandbyTime);
        callbackMap.put(requestId, new AutoStandbyTimeCallback(this, autoStandbyTime, callback));
    }

    @Override
    public FmgModel.PtzAiTrackerStandbyMode getAiTrackerStandbyMode() {
        return aiTrackerSettings != null ? aiTrackerSettings.standbyMode : null;
    }

    @Override
    public void setAiTrackerStandbyMode(final FmgModel.PtzAiTrackerStandbyMode standbyMode, final IFmgSetAiTrackerSettingsCallback callback) {
        if (syncStatus == CameraSyncStatus.IDLE || aiTrackerSettings == null || standbyMode == null) {
            return;
        }
        final long requestId = instaCamera.setAiTrackerStandbyMode(standbyMode);
        callbackMap.put(requestId, new StandbyModeCallback(this, standbyMode, callback));
    }

    @Override
    public String getAiTrackerDeviceKernelVersion() {
        return aiTrackerDeviceInfo != null ? aiTrackerDeviceInfo.kernelVersion : null;
    }

    @Override
    public List getAiTrackerDeviceModelVersionList() {
        return aiTrackerDeviceInfo != null ? aiTrackerDeviceInfo.modelVersionList : null;
    }

    @Override
    public String getAiTrackerDeviceType() {
        return aiTrackerDeviceInfo != null ? aiTrackerDeviceInfo.type : null;
    }

    @Override
    public String getAiTrackerDeviceSn() {
        return aiTrackerDeviceInfo != null ? aiTrackerDeviceInfo.sn : null;
    }

    /**
     * FMG_2 and FMG_2_PRO give 3, every other type 4.
     */
    @Override
    public int getVersionValidLength() {
        if (getCameraType().equals(CameraType.FMG_2) || getCameraType().equals(CameraType.FMG_2_PRO)) {
            return 3;
        } else {
            return 4;
        }
    }

    @Override
    public WifiInfo getWifiInfo() {
        final WifiInfo mWifiInfo = new WifiInfo();
        String cameraType = getCameraType();
        // The SSID is the type's prefix, then getCameraName(), then ".OSC".
        mWifiInfo.setSsid(CameraWifiPrefix.getCameraWifiPrefixByCameraType(cameraType).prefix + getCameraName() + ".OSC");
        mWifiInfo.setPwd("");
        return mWifiInfo;
    }

    /**
     * Ignored while IDLE or while a calibration is already running, and in neither case is the
     * callback told. Progress and result come from types 1010 and 1011 through the field, not from
     * callbackMap.
     */
    @Override
    public void calibrateGyro(final ICalibrateGyroCallback callback) {
        if (syncStatus == CameraSyncStatus.IDLE || calibrateGyroCallback != null) {
            return;
        }
        calibrateGyroCallback = callback;
        instaCamera.startFmgCalibrate();
    }

    @Override
    public float getFmgVerticalTrimDegree() {
        return verticalTrimDegree;
    }

    /**
     * Prefers the cached settings and falls back to the last device status, so a mode is available
     * once either has arrived.
     */
    @Override
    public FmgModel.PtzMode getFmgMode() {
        if (settings != null) {
            return settings.ptzMode;
        }
        if (deviceStatus != null) {
            return deviceStatus.ptzMode;
        }
        return null;
    }

    /**
     * Optimistic like the other setters: settings takes the new mode at once and FmgModeCallback
     * receives the previous one.
     */
    @Override
    public void setFmgMode(FmgModel.PtzMode mode) {
        if (syncStatus == CameraSyncStatus.IDLE || settings == null || mode == null) {
            return;
        }
        FmgModel.PtzMode old = getFmgMode();
        settings.ptzMode = mode;
        callbackMap.put(instaCamera.setFmgSettingsMode(mode),
                new FmgModeCallback(this, old));
    }

    /**
     * Only GROLL_INIT, GROLL_MOVE and GROLL_STOP are sent; any other action answers the callback
     * with -9999 at once. Acceptance arrives as type 1040 and completion as a GRF_ROLL_FINISH
     * notification through fmgSetRoll360ActionCallback.
     */
    @Override
    public void setFmgRoll360Action(final FmgModel.PtzRoll360Action action, final IFmgSetRoll360ActionCallback callback) {
        if (syncStatus == CameraSyncStatus.IDLE) {
            return;
        }
        if (action == FmgModel.PtzRoll360Action.GROLL_INIT || action == FmgModel.PtzRoll360Action.GROLL_MOVE || action == FmgModel.PtzRoll360Action.GROLL_STOP) {
            fmgSetRoll360ActionCallback = callback;
            long requestId = instaCamera.setFmgRoll360Action(action);
            if (callback != null) {
                callbackMap.put(requestId, callback);
            }
        } else if (callback != null) {
            callback.onSetRoll360ActionCallback(-9999);
        }

    }

    /**
     * Drops the completion callback after sending stop, so a later GRF_ROLL_FINISH finds none and
     * falls through to the general completion in the 2010 handler.
     */
    @Override
    public void stopFmgRoll360Action() {
        if (syncStatus == CameraSyncStatus.IDLE) {
            return;
        }
        instaCamera.setFmgRoll360Action(FmgModel.PtzRoll360Action.GROLL_STOP);
        fmgSetRoll360ActionCallback = null;

    }

    @Override
    public boolean isAiOnline() {
        if (deviceStatus != null) {
            return deviceStatus.aiOnline;
        }
        return false;
    }

    @Override
    public boolean isFmgRollMode() {
        if (deviceStatus != null) {
            return deviceStatus.cfMode;
        }

        return false;
    }

    @Override
    public boolean isHighTemperature() {
        if (deviceStatus != null) {
            return deviceStatus.isOverTemp;
        }
        return false;
    }

    @Override
    public boolean isLowTemperature() {
        if (deviceStatus != null) {
            return deviceStatus.isLowTemp;
        }
        return false;
    }

    @Override
    public boolean isFmgPayload() {
        if (deviceStatus != null) {
            return deviceStatus.hasPayload;
        }
        return false;
    }

    /**
     * With no status yet it reports imbalance, unlike the other flags, which default to false.
     */
    @Override
    public boolean isFmgImbalance() {
        if (deviceStatus != null) {
            return deviceStatus.imbalance;
        }
        return true;
    }

    @Override
    public boolean isFmgLimitedPitch() {
        if (deviceStatus != null) {
            return deviceStatus.isLimitedPitch;
        }
        return false;
    }

    @Override
    public boolean isFmgLimitedYaw() {
        if (deviceStatus != null) {
            return deviceStatus.isLimitedYaw;
        }
        return false;
    }

    @Override
    public boolean isFmgStalled() {
        if (deviceStatus != null) {
            return deviceStatus.isStalled;
        }
        return false;
    }

    @Override
    public boolean isFmgSleep() {
        if (deviceStatus != null) {
            return deviceStatus.sleep;
        }
        return false;
    }

    @Override
    public boolean isFmgSportMode() {
        if (deviceStatus != null) {
            return deviceStatus.sportMode;
        }
        return false;
    }

    @Override
    public String getCameraType() {
        CameraInfoHolder.CameraInfo cameraInfo = this.cameraInfoHolder;
        if (cameraInfo != null) {
            return cameraInfo.cameraType;
        } else {
            return "";
        }
    }

    /**
     * The cache takes the new time at once; SetActiveTimeCallback receives the previous time
     * together with the caller's callback.
     */
    @Override
    public void setActiveTime(long time, ISetOptionsCallback callback) {
        if (syncStatus == CameraSyncStatus.IDLE) {
            return;
        }
        long old = this.activeTime;
        this.activeTime = time;
        callbackMap.put(instaCamera.setFmgActiveTime(time),
                new SetActiveTimeCallback(this, old, callback));
    }

    @Override
    public long getActiveTime() {
        return activeTime;
    }

    @Override
    public String getUUID() {
        return uuid;
    }

    /**
     * 0 until a device status arrives, the same value a reported empty battery would give.
     */
    @Override
    public int getBatteryLevel() {
        if (deviceStatus != null) {
            return deviceStatus.batteryLevel;
        }
        return 0;
    }

    @Override
    public boolean isCharging() {
        if (deviceStatus != null) {
            return deviceStatus.isCharging;
        }
        return false;
    }

    /**
     * -9999 while IDLE; otherwise the result arrives as type 1042.
     */
    @Override
    public void backCenter(final IFmgBackCenterCallback callback) {
        if (syncStatus == CameraSyncStatus.IDLE) {
            if (callback != null) {
                callback.onResult(-9999);
            }
            return;
        }
        long requestId = instaCamera.backCenter();
        if (callback != null) {
            callbackMap.put(requestId, callback);

        }
    }

    /**
     * The reply at type 1020 also overwrites the cached settings and trim on success.
     */
    @Override
    public void resetFmgDefaultSettings(IFmgSetResetDefaultCallback callback) {
        if (syncStatus == CameraSyncStatus.IDLE) {
            return;
        }
        long requestId = instaCamera.resetFmgDefaultSettings();
        if (callback != null) {
            callbackMap.put(requestId, callback);
        }
    }

    @Override
    public void basketballInitNoBask() {
        if (syncStatus == CameraSyncStatus.IDLE) {
            return;
        }
        instaCamera.ptzBasketballInitNoBask();
    }

    /**
     * The percentage is clamped to 0..100 before use: 150 is sent as 100 and -5 as 0. The previous
     * value, -1 if none was cached, goes to the reply callback.
     */
    @Override
    public void setFmgLedBrightness(int percent) {
        if (syncStatus == CameraSyncStatus.IDLE) {
            return;
        }
        if (settings == null) {
            return;
        }
        percent = percent > 100 ? 100 : percent;
        percent = percent < 0 ? 0 : percent;
        int old = getFmgLedBrightness();
        settings.ptzLedBrightness = percent;
        callbackMap.put(instaCamera.setSettingLedBrightness(percent),
                new LedBrightnessCallback(this, old));
    }

    /**
     * -1 means no value: either no settings yet or the settings carry no brightness.
     */
    @Override
    public int getFmgLedBrightness() {
        if (settings != null && settings.ptzLedBrightness != null) {
            return settings.ptzLedBrightness;
        }
        return -1;
    }

}
