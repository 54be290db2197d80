/*
 * Runs on its own thread, reads the output of the logcat command and appends each non-empty line
 * to a file at baseDir/yyyy-MM-dd/dumper/logcat_HH.log, named after the hour in which it was
 * opened. The constructor resolves and creates the current file. start sets the flags and launches
 * run. run then opens the process, a reader on its output and append streams on the file. For each
 * line, run switches to a new day folder when the date changes and reopens the file once it passes
 * 10 MB. The process and every stream are released in finally.
 */
package app.logcat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class LogcatDumper extends Thread {

//    ·将folder分割成两级，第一级文件夹yyyy-MM-dd，第二级文件夹dumper，dumper下的log文件按小时生成

    public final String baseDir;

    public Process logcatProcess;

    public BufferedReader reader = null;

    public boolean running = true;
    public boolean started = false;

    public File dumpDir;
    public File logFile;

    /**
     * Gives the two-digit hour 00 to 23 used in the file name; dayFormat gives the day folder
     * name.
     */
    public final SimpleDateFormat hourFormat = new SimpleDateFormat("HH");
    public final SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");

    public LogcatDumper(String baseDir) {
        this.baseDir = baseDir;
        initFiles(this.baseDir);
    }
    public FileOutputStream logOutputStream = null;
    public OutputStreamWriter writer;
    public FileInputStream logInputStream;

    @Override
    public final void run() {

        try {
            logcatProcess = Runtime.getRuntime().exec("logcat");
            reader = new BufferedReader(new InputStreamReader(logcatProcess.getInputStream(), StandardCharsets.UTF_8), 1024);
            logInputStream = new FileInputStream(logFile);
            logOutputStream = new FileOutputStream(logFile, true);
            writer = new OutputStreamWriter(logOutputStream, StandardCharsets.UTF_8);
            String line;
            // readLine blocks, so clearing running only takes effect once the next line arrives or
            // logcat's output ends.
            while (running && (line = reader.readLine()) != null) {
                // Checked again after the blocking read so that a line arriving after a stop is
                // not written.
                if (!running) {
                    break;
                }
                Date nowDate = new Date();
                // The day check runs before the empty-line skip, so even an empty line can trigger
                // the switch to a new day folder.
                if (needsRollover(nowDate, baseDir)) {
                    // initFiles moves dumpDir and logFile to the new day, the old input stream is
                    // closed, and reopenLogFile then points all streams at the new file.
                    initFiles(baseDir);
                    logInputStream.close();
                    reopenLogFile();
                }

                if (line.length() == 0) continue;
                if (writer != null) {
                    writer.write(line + "\n");
                }

//                文件大小超过10M时，重新打开当前小时的log文件
                if (logInputStream.available() > 1024*1024*10) {
                    // available() on a FileInputStream that is never read reports about the file's
                    // size on disk, not counting text still buffered in writer. The limit is
                    // 1024*1024*10 = 10,485,760 bytes. The reopened file is the one for the
                    // current hour.
                    logInputStream.close();
                    reopenLogFile();
                }
            }
        } catch (IOException e) {
            // Any I/O error ends the loop; cleanup still runs in finally.
            e.printStackTrace();
        } finally {
            if (logcatProcess != null) {
                // Destroying the process stops the logcat child process that exec started for this
                // thread.
                logcatProcess.destroy();
                logcatProcess = null;
            }
            if (reader != null) {
                try {
                    reader.close();
                    reader = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (logOutputStream != null) {
                try {
                    if (writer != null) {
                        // Closing writer first flushes its buffered characters into the file
                        // before the byte stream is closed.
                        writer.close();
                    }
                    logOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                logOutputStream = null;
            }
            if (logInputStream != null) {
                try {
                    logInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public final synchronized void start() {
        // The flags are set before super.start, so run sees running as true from its first check.
        running = true;
        started = true;
        super.start();
    }

    /**
     * Called from the constructor and on each day change. mkdirs creates the day folder and dumper
     * together, and errors are only printed.
     */
    public final void initFiles(String baseDir) {
        try {
            dumpDir = new File(baseDir + File.separator + dayFormat.format(new Date()) + File.separator + "dumper");
            if (!dumpDir.exists()) {
                dumpDir.mkdirs();
            }
            logFile = new File(dumpDir.getAbsolutePath() + File.separator + "logcat_" + hourFormat.format(new Date()) + ".log");
            if (!logFile.exists()) {
                logFile.createNewFile();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public final boolean needsRollover(Date target, String directory) {
        String dirString = directory + File.separator + dayFormat.format(target);
        File targetDir = new File(dirString);
        // dumpDir is base/<day>/dumper, so its parent is base/<day>. The method returns true once
        // the formatted day of target differs from that folder.
        return !targetDir.getAbsolutePath().equals(dumpDir.getParentFile().getAbsolutePath());
    }

    // Points the streams at the log file for the current hour, creating it if needed.
    public final void reopenLogFile() throws IOException {
        logFile = new File(dumpDir.getAbsolutePath() + File.separator + "logcat_" + hourFormat.format(new Date()) + ".log");
        if (!logFile.exists()) {
            logFile.createNewFile();
        }
        // The caller closes the previous input stream before calling this method, which then
        // replaces it.
        logInputStream = new FileInputStream(logFile);
        // Requires writer and logOutputStream to be open already, so it may only run after run has
        // created them. Closing writer flushes pending text into the old file.
        writer.close();
        logOutputStream.close();
        logOutputStream = new FileOutputStream(logFile, true);
        writer = new OutputStreamWriter(logOutputStream, StandardCharsets.UTF_8);
    }
}
