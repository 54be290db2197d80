package com.melsatra.sdkcamera.upgrade;

/**
 * Listener of the upgrade of the camera's own firmware.
 */
public interface CameraFwUpgradeListener extends FwUpgradeListener {
}
