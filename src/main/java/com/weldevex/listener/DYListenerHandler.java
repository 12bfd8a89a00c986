/*
 * Relays SDK events to the app: it records the listener and the init completion handler as they
 * arrive, settles on one experiments state, and once a state exists passes it to each completion
 * handler once and to each newly set listener once. Smart action results go straight to the
 * current listener and never wait for a state. The listener is static, so all instances share it,
 * while onEvent and reset hold the instance lock. Every handled event except a smart action ends
 * in tell(), which does nothing until a state is known.
 */
package com.weldevex.listener;

import com.weldevex.dyapi.DYApiResults.DYSetSecretResult;
import com.weldevex.eventsdispatcher.DYAbstractEventsDispatcher;
import com.weldevex.eventsdispatcher.DYEventMsgHolder;
import com.weldevex.eventsdispatcher.msgs.DYSmartActionLoadedMsg;
import com.weldevex.eventsdispatcher.msgs.DYStateChangedMsg;
import com.weldevex.listener.itf.DYListenerItf;
import com.weldevex.state.DYExperimentsState;
import com.weldevex.state.DYInitState;

/**
 * Tells the app: the init completion handler and the app's listener each get the experiments state
 * once, and the listener gets the smart actions the SDK returns.
 */
public class DYListenerHandler extends DYAbstractEventsDispatcher
{
    /**
     * Static and volatile, so it is shared by every instance, replaced by the listener constructor
     * and by DY_LISTENER_SET, and read by getListener without the lock.
     */
    private static volatile DYListenerItf sListener;

    private DYSetSecretResult mInitHandler;
    private DYExperimentsState mExpState;
    /**
     * Keeps experimentsReadyWithState to one call per listener; DY_LISTENER_SET clears it so a
     * replacement listener is told too.
     */
    private boolean mListenerTold;

    public DYListenerHandler()
    {
    }

    public DYListenerHandler(DYListenerItf listener)
    {
        sListener = listener;
    }

    public static DYListenerItf getListener()
    {
        return sListener;
    }

    public synchronized void reset()
    {
        sListener = null;
        mInitHandler = null;
        mExpState = null;
    }

    @Override
    public String getName()
    {
        return "DYListenerHandler";
    }

    @Override
    public synchronized void onEvent(DYEventMsgHolder holder)
    {
        switch (holder.getEventType())
        {
            case DY_LISTENER_SET:
                sListener = holder.getDYDelegetaSetEventMsg().getListener();
                mListenerTold = false;
                break;
            case DY_INIT_CALLED:
                mInitHandler = holder.getDYInitEventMsg().getCompletionHandler();
                break;
            case DY_STATE_CHANGED:
                DYStateChangedMsg msg = holder.getDYStateChanged();
                // An init failure sets DY_NOT_READY even over a state already stored.
                if (msg.getStateEnum() == DYStateChangedMsg.DYStateEnum.INIT_STATE && msg.getState() != null
                        && msg.getState().getInitState() == DYInitState.INIT_FAILED)
                    mExpState = DYExperimentsState.DY_NOT_READY;
                break;
            case DY_ON_EXPERIMENTS_READY:
                // The first reported state is kept; later ready events are ignored while a state
                // is stored.
                if (mExpState == null)
                    mExpState = holder.getDYExperimentsState();
                break;
            case DY_SMART_ACTION_LOADED:
                DYSmartActionLoadedMsg loaded = holder.getDYSmartActionLoadedMsg();
                if (sListener != null)
                    sListener.onSmartActionReturned(loaded.getObjectName(), loaded.getData());
                // Returns instead of breaking, so a smart action never reaches tell().
                return;
            default:
                return;
        }
        // A handler or listener that arrives after the state is told at once. Example: DY_READY
        // arrives with no handler, then DY_INIT_CALLED stores one, and this call sends it
        // DY_READY.
        tell();
    }

    private void tell()
    {
        if (mExpState == null)
            return;
        if (mInitHandler != null)
        {
            mInitHandler.sendResult(mExpState);
            // Cleared so later events do not send the result to the same handler again.
            mInitHandler = null;
        }
        if (sListener != null && !mListenerTold)
        {
            mListenerTold = true;
            sListener.experimentsReadyWithState(mExpState);
        }
    }
}
