/*
 * Initialization outcomes kept in the state; failure is the only value.
 */
package com.weldevex.state;

public enum DYInitState
{
    INIT_FAILED
}
