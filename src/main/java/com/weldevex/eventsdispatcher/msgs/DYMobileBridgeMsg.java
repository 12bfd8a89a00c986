/*
 * Carries a JSON payload as raw text, leaving the parsing to the handler that receives it.
 */
package com.weldevex.eventsdispatcher.msgs;

public class DYMobileBridgeMsg
{
    private final String mJsonDataStr;

    public DYMobileBridgeMsg(String jsonDataStr)
    {
        mJsonDataStr = jsonDataStr;
    }

    public String getJsonDataStr()
    {
        return mJsonDataStr;
    }
}
