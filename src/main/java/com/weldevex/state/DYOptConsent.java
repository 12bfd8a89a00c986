/*
 * The user's consent choice; a new DYState starts at OPT_IN.
 */
package com.weldevex.state;

public enum DYOptConsent
{
    OPT_IN,
    OPT_OUT
}
