/*
 * Records a log root path and makes sure that folder exists, creating any missing parent folders.
 */
package app.logcat;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class LogDirectory {

    public static LogDirectory instance;

    public String dirPath;
    public LogcatDumper dumper = null;

    public final void createDirectory(String folderPath) {

        // The path is stored before any creation attempt, so dirPath is set even if creation
        // fails.
        this.dirPath = folderPath;
        Path logDirPath = Paths.get(folderPath);

        if (!Files.exists(logDirPath) || !Files.isDirectory(logDirPath)) {
            try {
                Files.createDirectories(logDirPath);
            } catch (Exception ex) {
                File folder = new File(folderPath);
                if (folder.exists() && folder.isDirectory()) {
                    return;
                }
                folder.mkdirs();
            }
        }
    }
}
