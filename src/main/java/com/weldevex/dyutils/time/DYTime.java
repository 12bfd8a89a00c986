/*
 * Formats the current local time to milliseconds with a US-locale pattern, making a new formatter
 * on each call so that no two callers share one.
 */
package com.weldevex.dyutils.time;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DYTime
{
    public static String getCurrentDateAndTime()
    {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
    }
}
