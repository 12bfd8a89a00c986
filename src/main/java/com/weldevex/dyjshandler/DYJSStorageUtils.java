package com.weldevex.dyjshandler;

/**
 * The engine's persistent storage. Completed by the engine issue.
 */
public class DYJSStorageUtils
{
    public static boolean clearData()
    {
        return true;
    }
}
