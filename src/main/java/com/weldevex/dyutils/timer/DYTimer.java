/*
 * Keeps at most one pending timer: each start cancels the previous timer and makes a new daemon
 * Timer named mName for the stored task.
 */
package com.weldevex.dyutils.timer;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs one task once after a delay on a named daemon timer thread.
 */
public class DYTimer
{
    private final String mName;
    private final TimerTask mTask;
    private Timer mTimer;

    public DYTimer(String name, TimerTask task)
    {
        mName = name;
        mTask = task;
    }

    public synchronized void startOneTimeWithDelay(int seconds)
    {
        cancelTimer();
        mTimer = new Timer(mName, true);
        // Multiplying by 1000L is done in long arithmetic, so large second counts do not overflow
        // int.
        mTimer.schedule(mTask, seconds * 1000L);
    }

    public synchronized void cancelTimer()
    {
        if (mTimer != null)
        {
            mTimer.cancel();
            // Nulling the field makes a second cancel do nothing.
            mTimer = null;
        }
    }
}
