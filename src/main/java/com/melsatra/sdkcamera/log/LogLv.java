/*
 * Log levels, listed from VERBOSE through ERROR and ending with DISABLE.
 */
package com.melsatra.sdkcamera.log;

public enum LogLv {

    VERBOSE,

    DEBUG,

    INFO,

    WARN,

    ERROR,

    DISABLE

}
