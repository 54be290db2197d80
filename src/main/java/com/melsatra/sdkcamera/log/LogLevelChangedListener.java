/*
 * Callback carrying a log module and the level it now has.
 */
package com.melsatra.sdkcamera.log;

/**
 * 日志等级变更监听
 */
public interface LogLevelChangedListener {

    void onLogLevelChanged(LogModule module, LogLv level);

}
