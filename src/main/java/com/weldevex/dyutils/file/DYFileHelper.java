/*
 * Whole kilobytes of a file, rounded down: 2047 bytes gives 1.
 */
package com.weldevex.dyutils.file;

import java.io.File;

public class DYFileHelper
{
    public static long getSizeInKB(File file)
    {
        return file.length() / 1024;
    }
}
