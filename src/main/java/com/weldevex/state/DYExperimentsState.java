package com.weldevex.state;

public enum DYExperimentsState
{
    DY_NOT_READY,
    DY_READY,
    /** The engine was read from the local cache because the server could not be reached. */
    DY_READY_LOCAL_CACHE
}
