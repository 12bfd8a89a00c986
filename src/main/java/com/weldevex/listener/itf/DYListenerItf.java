/*
 * Callbacks the SDK makes into the app: the experiments state once known, and each returned smart
 * action's data.
 */
package com.weldevex.listener.itf;

import com.weldevex.state.DYExperimentsState;

import org.json.JSONObject;

/**
 * The app's listener.
 */
public interface DYListenerItf
{
    void experimentsReadyWithState(DYExperimentsState state);

    void onSmartActionReturned(String smartActionName, JSONObject data);
}
