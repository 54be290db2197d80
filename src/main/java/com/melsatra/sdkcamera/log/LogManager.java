/*
 * Routes log messages from four modules to Android logcat and, once a root path is set, to text
 * files on disk. Each onLog call checks a per-module print threshold for logcat and a separate
 * per-module cache threshold for the file, comparing LogLv ordinals. Lines to cache go into a
 * shared list under a synchronized append, and the first append with no write in progress hands
 * the whole list to a background thread that appends it to the file. setLogRootPath must run
 * before anything is cached, and print-level changes are reported to one registered listener. The
 * class also starts and stops a logcat dumper held by LogDirectory.
 */
package com.melsatra.sdkcamera.log;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.logcat.LogDirectory;
import app.logcat.LogcatDumper;

/**
 * The single enum constant serves as the process-wide instance.
 */
public enum LogManager {
    instance;

    /**
     * Stays null until setLogRootPath; while null or empty, no onLog method caches anything for
     * the file.
     */
    private String logRootPath = null;

    private LogLevelChangedListener levelListener;

    /**
     * Formatted lines waiting for the next write, including lines returned after a failed write.
     */
    private final CopyOnWriteArrayList<String> cacheList = new CopyOnWriteArrayList<>();
    /**
     * Set while a background write runs, so at most one writer thread is started per append.
     */
    private boolean isWriting = false;
    /**
     * Holds -1 until setLogRootPath stores the current time; its hour names the cache file.
     */
    private long logStartTime = -1;

    private LogLv cameraSdkPrintLevel = LogLv.VERBOSE;
    private LogLv mediaSdkPrintLevel = LogLv.VERBOSE;
    private LogLv cameraNativePrintLevel = LogLv.VERBOSE;
    private LogLv mediaNativePrintLevel = LogLv.VERBOSE;

    private LogLv cameraSdkCacheLevel = LogLv.VERBOSE;
    private LogLv mediaSdkCacheLevel = LogLv.VERBOSE;
    private LogLv cameraNativeCacheLevel = LogLv.VERBOSE;
    private LogLv mediaNativeCacheLevel = LogLv.VERBOSE;

    /**
     * A message passes unless its level ordinal is below the module's threshold, so with a
     * threshold at ordinal 2, a level at ordinal 1 is dropped and ordinals 2 and up pass.
     */
    private boolean isLogPrintable(LogModule module, LogLv level) {

        switch (module) {
            case CAMERA_SDK:
                if (level.ordinal() < cameraSdkPrintLevel.ordinal()) {
                    return false;
                }
                break;
            case MEDIA_SDK:
                if (level.ordinal() < mediaSdkPrintLevel.ordinal()) {
                    return false;
                }
                break;
            case CAMERA_NATIVE:
                if (level.ordinal() < cameraNativePrintLevel.ordinal()) {
                    return false;
                }
                break;
            case MEDIA_NATIVE:
                if (level.ordinal() < mediaNativePrintLevel.ordinal()) {
                    return false;
                }
                break;
        }
        return true;
    }

    /**
     * Same ordinal rule as isLogPrintable, but against the cache thresholds, so logcat output and
     * file output filter independently.
     */
    private boolean isCacheable(LogModule module, LogLv level) {
        switch (module) {
            case CAMERA_SDK:
                if (level.ordinal() < cameraSdkCacheLevel.ordinal()) {
                    return false;
                }
                break;
            case MEDIA_SDK:
                if (level.ordinal() < mediaSdkCacheLevel.ordinal()) {
                    return false;
                }
                break;
            case CAMERA_NATIVE:
                if (level.ordinal() < cameraNativeCacheLevel.ordinal()) {
                    return false;
                }
                break;
            case MEDIA_NATIVE:
                if (level.ordinal() < mediaNativeCacheLevel.ordinal()) {
                    return false;
                }
                break;
        }
        return true;
    }

    public String getLogRootPath() {
        return this.logRootPath;
    }

    public void onLogD(LogModule module, String tag, String msg) {
        if (this.isLogPrintable(module, LogLv.DEBUG)) {
            Log.d(tag, msg);
        }
        if (logRootPath != null && !logRootPath.isEmpty() && isCacheable(module, LogLv.DEBUG)) {
            appendToCache("D", tag, msg);
        }
    }

    public void onLogE(LogModule module, String tag, String msg) {
        if (this.isLogPrintable(module, LogLv.ERROR)) {
            Log.e(tag, msg);
        }


        if (logRootPath != null && !logRootPath.isEmpty() && isCacheable(module, LogLv.ERROR)) {
            appendToCache("E", tag, msg);
        }
    }

    public void onLogI(LogModule module, String tag, String msg) {
        if (this.isLogPrintable(module, LogLv.INFO)) {
            Log.i(tag, msg);
        }
        if (logRootPath != null && !logRootPath.isEmpty() && isCacheable(module, LogLv.INFO)) {
            appendToCache("I", tag, msg);
        }
    }

    /**
     * Logcat gets one error line per stack frame, but the file gets only tr.toString(), the
     * exception class and message, without frames.
     */
    public void onLogT(LogModule module, String tag, Throwable tr) {
        if (this.isLogPrintable(module, LogLv.ERROR)) {
            StackTraceElement[] stackTraceElements = tr.getStackTrace();
            for (StackTraceElement stackTraceElement : stackTraceElements) {
                Log.e(tag, stackTraceElement.toString());
            }
        }
        if (logRootPath != null && !logRootPath.isEmpty() && isCacheable(module, LogLv.ERROR)) {
            appendToCache("E", tag, tr.toString());
        }
    }

    public void onLogV(LogModule module, String tag, String msg) {
        if (this.isLogPrintable(module, LogLv.VERBOSE)) {
            Log.v(tag, msg);
        }
        if (logRootPath != null && !logRootPath.isEmpty() && isCacheable(module, LogLv.VERBOSE)) {
            appendToCache("V", tag, msg);
        }
    }

    public void onLogW(LogModule module, String tag, String msg) {
        if (this.isLogPrintable(module, LogLv.WARN)) {
            Log.w(tag, msg);
        }
        if (logRootPath != null && !logRootPath.isEmpty() && isCacheable(module, LogLv.WARN)) {
            appendToCache("W", tag, msg);
        }
    }

    /**
     * Changing cache levels does not notify the level listener, unlike setLogPrintLevel.
     */
    public void setLogCacheLevel(LogLv level) {
        this.setModuleLogCacheLevel(LogModule.CAMERA_SDK, level);
        this.setModuleLogCacheLevel(LogModule.MEDIA_SDK, level);
        this.setModuleLogCacheLevel(LogModule.MEDIA_NATIVE, level);
        this.setModuleLogCacheLevel(LogModule.CAMERA_NATIVE, level);
    }

    /**
     * Only the first listener is kept and later calls are ignored; it is immediately sent the
     * current print level of all four modules so it starts in sync.
     */
    public void setLogLevelChangedListener(LogLevelChangedListener levelListener) {
        if (this.levelListener == null) {
            this.levelListener = levelListener;
            this.levelListener.onLogLevelChanged(LogModule.CAMERA_SDK, this.cameraSdkPrintLevel);
            this.levelListener.onLogLevelChanged(LogModule.MEDIA_SDK, this.mediaSdkPrintLevel);
            this.levelListener.onLogLevelChanged(LogModule.CAMERA_NATIVE, this.cameraNativePrintLevel);
            this.levelListener.onLogLevelChanged(LogModule.MEDIA_NATIVE, this.mediaNativePrintLevel);
        }
    }

    public void setLogPrintLevel(LogLv level) {
        this.setModuleLogPrintLevel(LogModule.CAMERA_SDK, level);
        this.setModuleLogPrintLevel(LogModule.MEDIA_SDK, level);
        this.setModuleLogPrintLevel(LogModule.MEDIA_NATIVE, level);
        this.setModuleLogPrintLevel(LogModule.CAMERA_NATIVE, level);
    }

    /**
     * Storing the start time here fixes the hour used in every cache file name until this is
     * called again.
     */
    public void setLogRootPath(String logPath) {
        this.logRootPath = logPath;
        this.logStartTime = System.currentTimeMillis();
        if (LogDirectory.instance == null) {
            LogDirectory.instance = new LogDirectory();
        }
        LogDirectory.instance.createDirectory(this.logRootPath);
    }

    public void setModuleLogCacheLevel(LogModule module, LogLv level) {
        switch (module) {
            case CAMERA_SDK:
                this.cameraSdkCacheLevel = level;
                break;
            case MEDIA_SDK:
                this.mediaSdkCacheLevel = level;
                break;
            case MEDIA_NATIVE:
                this.mediaNativeCacheLevel = level;
                break;
            case CAMERA_NATIVE:
                this.cameraNativeCacheLevel = level;
                break;
        }
    }

    public void setModuleLogPrintLevel(LogModule module, LogLv level) {
        switch (module) {
            case CAMERA_SDK:
                this.cameraSdkPrintLevel = level;
                break;
            case MEDIA_SDK:
                this.mediaSdkPrintLevel = level;
                break;
            case MEDIA_NATIVE:
                this.mediaNativePrintLevel = level;
                break;
            case CAMERA_NATIVE:
                this.cameraNativePrintLevel = level;
                break;
        }
        // Fires for every print-level change, including each of the four calls made by
        // setLogPrintLevel.
        if (this.levelListener != null) {
            this.levelListener.onLogLevelChanged(module, level);
        }
    }

    public void startLogDumper() {
        if (LogDirectory.instance == null) {
            LogDirectory.instance = new LogDirectory();
        }
        LogDirectory directory = LogDirectory.instance;

        // A dumper can only be built once LogDirectory has a directory path, so setLogRootPath
        // normally comes first.
        if (directory.dumper == null && directory.dirPath != null) {
            directory.dumper = new LogcatDumper(directory.dirPath);
        }
        final LogcatDumper dumper = directory.dumper;
        // The started flag keeps a second startLogDumper call from starting the same dumper again.
        if (dumper != null && !dumper.started) {
            dumper.start();
        }
    }

    public void stopLogDumper() {
        if (LogDirectory.instance == null) {
            LogDirectory.instance = new LogDirectory();
        }
        LogDirectory directory = LogDirectory.instance;

        LogcatDumper dumper = directory.dumper;
        if (dumper != null) {
            // Clearing the flags and dropping the reference means the next startLogDumper builds a
            // fresh dumper.
            dumper.started = false;
            dumper.running = false;
            directory.dumper = null;
        }
    }

    private synchronized void appendToCache(String level, String tag, String msg) {
        long createTime = System.currentTimeMillis();
        // Builds a tab-separated line such as "<MM-dd HH:mm:ss.SSS>\tpid\tthreadId\tE\tCam: fail"
        // for level "E", tag "Cam" and message "fail".
        String logcat = LocalDateTime
                .ofInstant(Instant.ofEpochMilli(createTime), ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("MM-dd HH:mm:ss.SSS"))
                + "\t"
                + android.os.Process.myPid()
                + "\t"
                + Thread.currentThread().getId()
                + "\t"
                + level
                + "\t"
                + tag
                + ": "
                + msg;

        cacheList.add(logcat);
        // A write is already running, so this line stays in the list until an append after that
        // write finishes; if no such append comes, it stays cached.
        if (isWriting) {
            return;
        }
        isWriting = true;
        // Snapshot and clear happen inside the synchronized method, so no line can be in both the
        // written batch and the list.
        List<String> writeList = new ArrayList<>(cacheList);
        cacheList.clear();

        String dateString = LocalDateTime.ofInstant(Instant.ofEpochMilli(createTime), ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
        String hourString = LocalDateTime.ofInstant(Instant.ofEpochMilli(logStartTime), ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("HH"));
        // The day folder follows the time of this message, but the hour follows logStartTime, so
        // after midnight lines go to the new day's folder under the same logcat_HH.log name, e.g.
        // logcat_14.log for a root set at 14:05.
        String dirpath = logRootPath + "/" + dateString + "/cache/logcat_" + hourString + ".log";

        File cacheFile = new File(dirpath);

        // File I/O runs off the caller's thread; the new thread clears isWriting when it finishes
        // or fails.
        new Thread(() -> {
            this.writeCache(cacheFile, writeList);
        }, "insta_sdk_write_log").start();
    }

    private void writeCache(File cacheFile, List<String> writeList) {
        BufferedWriter br = null;

        try {
            if (!cacheFile.exists()) {
                // Without a parent directory, nothing can be created, so the batch returns to the
                // list and the flag is cleared for a later retry.
                if (cacheFile.getParentFile() == null) {
                    isWriting = false;
                    cacheList.addAll(writeList);
                    return;
                }
                // Creates the date and cache folders on first use each day.
                cacheFile.getParentFile().mkdirs();
                cacheFile.createNewFile();
            }
            br = new BufferedWriter(new FileWriter(cacheFile.getAbsolutePath(), true));//true = append file
            for (String item : writeList) {
                br.append(item);
                br.newLine();
            }
            br.flush();
            br.close();
            // Cleared only after the batch is fully flushed, so a concurrent append cannot start a
            // second writer on the same file.
            isWriting = false;
        } catch (IOException e) {
            // put the lines back so the next write retries them
            isWriting = false;
            cacheList.addAll(writeList);
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException ignore) {
                }
            }
        }
    }
}
