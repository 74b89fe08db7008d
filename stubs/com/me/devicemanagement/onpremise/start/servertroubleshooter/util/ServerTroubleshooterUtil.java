/* Stand-in for the host server framework: only the members the RMM code calls. */
package com.me.devicemanagement.onpremise.start.servertroubleshooter.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Copies files for troubleshooting into server.home/logs. */
public class ServerTroubleshooterUtil
{
    private static File getLogsDir()
    {
        File logsDir = new File(System.getProperty("server.home"), "logs");
        logsDir.mkdirs();
        return logsDir;
    }

    /** Copies the files of the given folder into logs/debuglogs. */
    public static void copyDebuggerLogs(String dirName)
    {
        File target = new File(getLogsDir(), "debuglogs");
        target.mkdirs();
        File[] files = new File(dirName).listFiles(File::isFile);
        for (File file : (files == null) ? new File[0] : files) {
            copyFile(file, new File(target, file.getName()));
        }
    }

    public static void copyFilesToLog(String fileName, String targetName)
    {
        copyFile(new File(fileName), new File(getLogsDir(), targetName));
    }

    private static void copyFile(File source, File target)
    {
        try {
            Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        catch (IOException e) {
            throw new IllegalStateException("Can't copy " + source, e);
        }
    }
}
