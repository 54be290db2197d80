/*
 * Callback contract for a firmware upgrade: fractional progress reports, then success, cancel, or
 * failure with a numeric code and a message.
 */
package com.melsatra.sdkcamera.upgrade;

/**
 * Progress of a firmware upgrade: progress from 0 to 1, then success, cancel or failure.
 */
public interface FwUpgradeListener {
    void onUpgradeProgress(double progress);

    void onUpgradeSuccess();

    void onUpgradeCancel();

    void onUpgradeFail(int errorCode, String message);
}
