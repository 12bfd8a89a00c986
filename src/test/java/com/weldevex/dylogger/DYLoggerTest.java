/*
 * Checks DYLogger's log file and developer log. Writes appear in the file named by
 * DYFilePaths.getLogFilePath after a delay, so each check polls the file contents. Past a size
 * limit the logger moves to another file. A log path that cannot be written must not raise
 * DY_ON_EXCEPTION_HAPPENED events. Developer lines are kept only between recordDevLogs(true) and
 * recordDevLogs(false).
 */
package com.weldevex.dylogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.weldevex.dyapi.DYApi;
import com.weldevex.dyutils.file.DYFilePaths;
import com.weldevex.eventsdispatcher.DYEvents;
import com.weldevex.testutil.TestEvents;
import com.weldevex.testutil.TestWait;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DYLoggerTest {

    /**
     * Returns false for a missing file, so polling can begin before the first write creates it.
     */
    private static boolean contains(File file, String text) throws Exception {
        return file.exists() && new String(Files.readAllBytes(file.toPath())).contains(text);
    }

    @Test
    public void writesTheLogFileAndSwitchesPastItsSize() throws Exception {
        DYApi.setContextAndSecret(RuntimeEnvironment.getApplication(), "logger-section", null);
        final File first = DYFilePaths.getLogFilePath();
        DYLogger.w("first line");
        TestWait.until(() -> contains(first, "first line"));

        // Three hundred rows of 1024 characters, about 300 KiB in all, push the log past its
        // limit. The file in use afterwards is a different one and holds under 150 KiB.
        String row = "x".repeat(1024);
        for (int i = 0; i < 300; i++)
            DYLogger.w(row);
        DYLogger.w("after switch");
        TestWait.until(() -> contains(DYFilePaths.getLogFilePath(), "after switch"));
        assertNotEquals(first, DYFilePaths.getLogFilePath());
        assertTrue(DYFilePaths.getLogFilePath().length() < 150 * 1024);
    }

    @Test
    public void aLogFileThatCannotBeWrittenIsNotReportedOverAndOver() throws Exception {
        DYApi.setContextAndSecret(RuntimeEnvironment.getApplication(), "logger-broken-section", null);
        File log = DYFilePaths.getLogFilePath();
        // A directory with the log file's name makes every write to that path fail.
        log.delete();
        assertTrue(log.mkdir());
        List<Object> errors = new CopyOnWriteArrayList<>();
        TestEvents.record(DYEvents.DY_ON_EXCEPTION_HAPPENED, holder -> holder, errors);
        DYLogger.w("cannot be written");
        // Waits long enough for any error event to arrive, then expects none.
        TestWait.forMillis(500);
        assertEquals(0, errors.size());
        // Removes the directory again once the check is done.
        log.delete();
    }

    @Test
    public void recordsDeveloperLogsOnlyWhileAsked() throws Exception {
        DYApi.setContextAndSecret(RuntimeEnvironment.getApplication(), "logger-dev-section", null);
        DYLogger.developer("before recording");
        DYLogger.recordDevLogs(true);
        DYLogger.developer("while recording");
        TestWait.until(() -> DYLogger.getDevLog().contains("while recording"));
        // A line written before recording began is not in the developer log.
        assertTrue(!DYLogger.getDevLog().contains("before recording"));

        DYLogger.recordDevLogs(false);
        DYLogger.developer("after recording");
        TestWait.forMillis(300);
        // Once recording stops, new developer lines are no longer kept.
        assertTrue(!DYLogger.getDevLog().contains("after recording"));
    }
}
