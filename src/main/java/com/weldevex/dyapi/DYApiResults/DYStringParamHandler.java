/*
 * A DYTrackResult subtype that adds no members of its own.
 */
package com.weldevex.dyapi.DYApiResults;

public abstract class DYStringParamHandler extends DYTrackResult
{
}
