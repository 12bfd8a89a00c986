/*
 * Registers an extra dispatcher named "recorder" on the engine's dispatcher. For each event of the
 * given type that reaches it after registration, it applies the given function to the event holder
 * and appends the result to the caller's list. Events dispatched before the call are not seen.
 */
package com.weldevex.testutil;

import com.weldevex.engine.DYEngine;
import com.weldevex.eventsdispatcher.DYAbstractEventsDispatcher;
import com.weldevex.eventsdispatcher.DYEventMsgHolder;
import com.weldevex.eventsdispatcher.DYEvents;

import java.util.List;
import java.util.function.Function;

/** Records, from now on, what the engine's dispatcher hands on of one event type. */
public final class TestEvents {

    public static <T> void record(final DYEvents type, final Function<DYEventMsgHolder, T> value, final List<T> into) {
        DYEngine.getDispatcher().register(new DYAbstractEventsDispatcher() {
            @Override
            public String getName() {
                return "recorder";
            }

            @Override
            public void onEvent(DYEventMsgHolder holder) {
                if (holder.getEventType() == type)
                    into.add(value.apply(holder));
            }
        });
    }
}
