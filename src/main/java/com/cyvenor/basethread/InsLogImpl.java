/*
 * Receives the tag and the message separately; InsLog always passes its fixed tag.
 */
package com.cyvenor.basethread;

/**
 * Log output used by the thread library; set once through InsThreadManager.init.
 */
public interface InsLogImpl {

    void i(String tag, String msg);

    void w(String tag, String msg);
}
