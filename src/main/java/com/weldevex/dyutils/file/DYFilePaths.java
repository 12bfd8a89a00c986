package com.weldevex.dyutils.file;

import com.weldevex.engine.DYEngine;

import java.io.File;

/**
 * The SDK's files, in its own folder under the context's files dir: two log files that take turns,
 * and the cached engine.
 */
public class DYFilePaths
{
    private static final String[] LOG_FILES = {"dylog_0.txt", "dylog_1.txt"};
    private static int sLogFileIndex = 0;

    public static File getDYDir()
    {
        File dir = new File(DYEngine.getContext().getFilesDir(), "dy");
        dir.mkdirs();
        return dir;
    }

    public static File getEngineFile()
    {
        return new File(getDYDir(), "engine.js");
    }

    public static synchronized File getLogFilePath()
    {
        return new File(getDYDir(), LOG_FILES[sLogFileIndex]);
    }

    public static synchronized void switchLogFile()
    {
        sLogFileIndex = 1 - sLogFileIndex;
        getLogFilePath().delete();
    }

    public static boolean resetDYFiles()
    {
        File engine = getEngineFile();
        return !engine.exists() || engine.delete();
    }
}
