/*
 * Reports a change of state: the current DYState, which kind of change it is, and JSON describing
 * the change.
 */
package com.weldevex.eventsdispatcher.msgs;

import com.weldevex.state.DYState;

import org.json.JSONObject;

public class DYStateChangedMsg
{
    /**
     * These three values are the only kinds of change this message can name.
     */
    public enum DYStateEnum
    {
        INIT_STATE,
        DEV_MODE_UPDATED,
        DEV_MODE_DISCONNECTED
    }

    private final DYState mState;
    private final DYStateEnum mStateEnum;
    /**
     * Stored as given; its content depends on the kind of change.
     */
    private final JSONObject mChangeData;

    public DYStateChangedMsg(DYState state, DYStateEnum stateEnum, JSONObject changeData)
    {
        mState = state;
        mStateEnum = stateEnum;
        mChangeData = changeData;
    }

    public DYState getState()
    {
        return mState;
    }

    public DYStateEnum getStateEnum()
    {
        return mStateEnum;
    }

    public JSONObject getChangeData()
    {
        return mChangeData;
    }
}
