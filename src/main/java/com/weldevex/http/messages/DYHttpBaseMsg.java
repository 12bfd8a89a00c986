package com.weldevex.http.messages;

/**
 * A message for the server. Completed by the server messages issue.
 */
public class DYHttpBaseMsg
{
    public enum DYHttpMsgType
    {
        MSG_TRACK_SMART_OBJECT,
        MSG_TRACK_SMART_ACTION
    }
}
