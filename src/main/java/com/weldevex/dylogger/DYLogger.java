/*
 * Static logger whose level methods filter against sLogLvl, then record the caller's thread name
 * and Class.method on the calling thread. Formatting and output are handed to one serial executor.
 * That task appends the line to the log file when file writing is on, switches files on every
 * hundredth row if the file is over 150 KB, and writes to logcat at the matching priority.
 * Developer logs (level 4) ignore sLogLvl, are gated by sShowDeveloperLogs, and can be recorded
 * into an in-memory buffer.
 */
package com.weldevex.dylogger;

import android.util.Log;

import com.weldevex.dyutils.file.DYFileHelper;
import com.weldevex.dyutils.file.DYFilePaths;
import com.weldevex.dyutils.file.DYFileWriter;
import com.weldevex.dyutils.str.DYStrUtils;
import com.weldevex.dyutils.threads.DYThreadFactory;
import com.weldevex.dyutils.time.DYTime;
import com.weldevex.engine.DYEngine;
import com.weldevex.eventsdispatcher.DYEventMsgHolder;
import com.weldevex.eventsdispatcher.DYEvents;
import com.weldevex.eventsdispatcher.msgs.DYErrorLogMsg;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DYLogger
{
    //data:
    // levels: 0 verbose, 1 debug, 2 warn, 3 error, 4 developer
    private static int sLogLvl = 2;
    private static boolean sWriteLogsToFile = true;
    /**
     * Rows written since the last file switch; changed only on the executor thread.
     */
    private static int sRowsInLogFile;

    private static boolean sShowDeveloperLogs;
    /**
     * Developer flag to restore when recording stops.
     */
    private static boolean sSavedShowDeveloperLogs;
    private static boolean sRecordDevLogs;
    private static long sTimeStarted = System.currentTimeMillis();
    private static ExecutorService sSerialExecutor = Executors.newSingleThreadExecutor(new DYThreadFactory("Logger"));

    /**
     * Volatile so a buffer replaced by recordDevLogs on a caller thread is seen by the executor
     * thread appending to it.
     */
    private static volatile StringBuffer sDevSb = new StringBuffer();
    // --------------------------------  PUBLIC ----------------------------------------------------

    public static void d(Object... msg)
    {
        // With the default level 2, d and v are dropped while w and e pass.
        if (sLogLvl > 1)
        {
            return;
        }
        log(DYStrUtils.buildStr(msg), 1, null);
    }

    public static void developer(Object... msg)
    {
        if (sShowDeveloperLogs)
        {
            log(DYStrUtils.buildStr(msg), 4, null);
        }
        // Also sent as a debug message, so with the developer flag on and level at most 1 it is
        // logged twice.
        d(msg);
    }

    public static void e(Throwable throwable, Object... msg)
    {
        // Errors are dropped only when the level is set above 3.
        if (sLogLvl > 3)
        {
            return;
        }
        log(DYStrUtils.buildStr(msg), 3, throwable);
    }

    public static String getDevLog()
    {
        return (sDevSb != null) ? sDevSb.toString() : null;
    }

    public static int getLogLevel()
    {
        return sLogLvl;
    }

    public static long getTimeSinceStartImMillis()
    {
        return System.currentTimeMillis() - sTimeStarted;
    }

    public static boolean isDeveloperLogsOn()
    {
        return sShowDeveloperLogs;
    }

    public static void recordDevLogs(boolean record)
    {
        boolean wasRecording = sRecordDevLogs;
        sRecordDevLogs =record;
        // Turning recording on saves the current developer flag and forces it on. Turning it off
        // clears the buffer and restores the saved flag. Only the first of two calls with true in
        // a row saves it, so the forced value is never saved.
        if (record)
        {
            if (!wasRecording)
                sSavedShowDeveloperLogs = sShowDeveloperLogs;
            setShowDeveloperLogs(record);
        }
        else
        {
            sDevSb = new StringBuffer();
            setShowDeveloperLogs(sSavedShowDeveloperLogs);
        }
    }

    public static void sendErrorLogMsg(Throwable e, Object... msg)
    {
        e(e, msg);
        // The dispatched event carries only the throwable, not the message text.
        DYEngine.getDispatcher().onEvent(new DYEventMsgHolder(DYEvents.DY_ON_EXCEPTION_HAPPENED, new DYErrorLogMsg(e)));
    }

    public static void setLogLevel(int level)
    {
        sLogLvl = level;
    }

    public static void setShowDeveloperLogs(boolean show)
    {
        sShowDeveloperLogs = show;
    }

    public static void setWriteLogsToFile(boolean write)
    {
        sWriteLogsToFile = write;
    }

    public static void v(Object... msg)
    {
        if (sLogLvl > 0)
        {
            return;
        }
        log(DYStrUtils.buildStr(msg), 0, null);
    }

    public static void w(Object... msg)
    {
        if (sLogLvl > 2)
        {
            return;
        }
        log(DYStrUtils.buildStr(msg), 2, null);
    }


    // -------------------------------- PRIVATE ----------------------------------------------------
    private static void appendDevLogStr(String msg)
    {
        // Each entry is a timestamp, the message and a line separator.
        sDevSb.append(DYTime.getCurrentDateAndTime()).append(msg).append(DYStrUtils.getLineSeparator());
    }

    private static String getCallingFunc()
    {
        StringBuilder res = null;
        try
        {
            // Frame 5 is the caller of the public log method, past log and this method. A logger
            // method in between, such as sendErrorLogMsg, is skipped to name its own caller.
            StackTraceElement[] elemArr = Thread.currentThread().getStackTrace();
            int frame = 5;
            while (DYLogger.class.getName().equals(elemArr[frame].getClassName()))
                frame++;
            String className = elemArr[frame].getClassName();
            // Keeps the simple class name, e.g. a caller com.x.Foo.bar becomes "Foo.bar".
            String[] cNames = className.split("\\.");
            res = new StringBuilder(cNames[cNames.length - 1]);
            res.append(".").append(elemArr[frame].getMethodName());
        }
        catch(Throwable t){}
        return res.toString();
    }

    public static String getStackTrace(Throwable throwable)
    {
        return Log.getStackTraceString(throwable);
    }

    private static void handleDevLog(String msg)
    {
        String fullMsg = DYStrUtils.buildStr(" DYDeveloper logs: ", msg);
        Log.d("DYLogger", fullMsg);
        if (sRecordDevLogs)
        {
            appendDevLogStr(fullMsg);
        }
    }

    private static void log(final String msg, final int level, final Throwable throwable)
    {
        // Captured here because inside the runnable they would describe the logger thread.
        final String threadName = Thread.currentThread().getName();
        final String callingFunc = getCallingFunc();
        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    StringBuilder fullMsg = new StringBuilder();
                    fullMsg.append(" [").append(threadName).append("] - ").append(callingFunc)
                            .append(" - ").append(msg);

                    if (sWriteLogsToFile)
                    {
                        // Counted before the write, so the count includes the row just appended.
                        sRowsInLogFile++;
                        DYFileWriter.appendToEOF(DYFilePaths.getLogFilePath().toString(), fullMsg.toString());
                        switchLogFileIfNeeded();
                    }

                    switch (level)
                    {
                        case 2:
                            Log.w("DYLogger", fullMsg.toString());
                            break;
                        case 3:
                            Log.e("DYLogger", fullMsg.toString(), throwable);
                            break;
                        case 1:
                            Log.d("DYLogger", fullMsg.toString());
                            break;
                        case 0:
                            Log.v("DYLogger", fullMsg.toString());
                            break;
                        case 4:
                            // Logcat and the dev buffer get the bare msg; the file line above
                            // already carries the thread and caller prefix.
                            handleDevLog(msg);
                            break;
                    }
                }
                catch (Throwable e)
                {
                    // Only to logcat: logging the failure through this logger would fail again.
                    Log.e("DYLogger", "DYLogger Error", e);
                }
            }
        };
        sSerialExecutor.execute(runnable);
    }

    private static void switchLogFileIfNeeded()
    {
        // Example: the size is checked only at rows 100, 200 and so on. At row 200 with a 160 KB
        // file the file is switched and the count resets to 0. At 120 KB nothing changes until row
        // 300.
        if (sRowsInLogFile % 100 == 0)
        {
            boolean biggerFileSize = DYFileHelper.getSizeInKB(DYFilePaths.getLogFilePath()) > 150L;
            if (biggerFileSize)
            {
                // Runs on the executor thread, so this debug line is queued behind the current
                // task and, if file writing is on, counts as a row in the new file.
                DYLogger.d("switching log file, biggerFileSize: ", biggerFileSize);
                DYFilePaths.switchLogFile();
                sRowsInLogFile = 0;
            }
        }
    }
}
