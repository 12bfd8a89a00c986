package com.weldevex.state;

public enum DYInitState
{
    INIT_SUCCEEDED,
    INIT_FAILED
}
