/*
 * String helpers: joining any objects, the platform line separator with "\n" as a fallback, and a
 * test for null or empty.
 */
package com.weldevex.dyutils.str;

public class DYStrUtils
{
    public static String buildStr(Object... parts)
    {
        StringBuilder sb = new StringBuilder();
        // A null array gives ""; a null element is appended as "null".
        if (parts != null)
            for (Object part : parts)
                sb.append(part);
        return sb.toString();
    }

    public static String getLineSeparator()
    {
        return System.getProperty("line.separator", "\n");
    }

    public static boolean isEmpty(String str)
    {
        return str == null || str.length() == 0;
    }
}
