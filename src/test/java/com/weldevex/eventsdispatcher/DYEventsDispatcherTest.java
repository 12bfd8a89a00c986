/*
 * Checks DYEventsDispatcher and PausableExecutorService on their own. The dispatcher holds events
 * until startWorking, then delivers them to each registered receiver in arrival order.
 * pauseAndClear drops what is queued, so a later start delivers none of it. The executor built
 * paused runs its tasks only after resume, in the order they were scheduled.
 */
package com.weldevex.eventsdispatcher;

import static org.junit.Assert.assertEquals;

import com.weldevex.dyutils.threads.DYThreadFactory;
import com.weldevex.dyutils.threads.PausableExecutorService;
import com.weldevex.testutil.TestWait;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DYEventsDispatcherTest {

    /**
     * Builds a receiver that records its name and each event type, for example a:DY_INIT_CALLED.
     */
    private static DYAbstractEventsDispatcher recorder(final String name, final List<String> seen) {
        return new DYAbstractEventsDispatcher() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public void onEvent(DYEventMsgHolder holder) {
                seen.add(name + ":" + holder.getEventType());
            }
        };
    }

    @Test
    public void holdsEventsUntilStartedThenDeliversInOrderAndDropsOnPause() throws Exception {
        DYEventsDispatcher dispatcher = new DYEventsDispatcher();
        List<String> a = new CopyOnWriteArrayList<>();
        List<String> b = new CopyOnWriteArrayList<>();
        dispatcher.register(recorder("a", a));
        dispatcher.register(recorder("b", b));

        // Null payloads are enough because the recorder reads only the event type.
        dispatcher.onEvent(new DYEventMsgHolder(DYEvents.DY_INIT_CALLED, null));
        dispatcher.onEvent(new DYEventMsgHolder(DYEvents.DY_PAGE_VIEW_CALLED, null));
        TestWait.forMillis(100);
        // Nothing is delivered before startWorking, even after the wait.
        assertEquals(List.of(), a);

        dispatcher.startWorking();
        dispatcher.onEvent(new DYEventMsgHolder(DYEvents.DY_TRACK_EVENT_CALLED, null));
        TestWait.until(() -> a.size() == 3 && b.size() == 3);
        assertEquals(List.of("a:DY_INIT_CALLED", "a:DY_PAGE_VIEW_CALLED", "a:DY_TRACK_EVENT_CALLED"), a);
        assertEquals(List.of("b:DY_INIT_CALLED", "b:DY_PAGE_VIEW_CALLED", "b:DY_TRACK_EVENT_CALLED"), b);

        dispatcher.pauseAndClear();
        // Posted after pauseAndClear while paused; after startWorking a still holds only its first
        // three events.
        dispatcher.onEvent(new DYEventMsgHolder(DYEvents.DY_SET_AFFINITIES, null));
        dispatcher.startWorking();
        TestWait.forMillis(100);
        assertEquals(3, a.size());
    }

    @Test
    public void pausableExecutorHoldsTasksUntilResumed() throws Exception {
        // The test expects the executor to start paused, since nothing runs before resume.
        PausableExecutorService executor = new PausableExecutorService(1, new DYThreadFactory("test"), true);
        List<Integer> ran = new CopyOnWriteArrayList<>();
        executor.schedule(() -> ran.add(1));
        executor.schedule(() -> ran.add(2));
        TestWait.forMillis(100);
        assertEquals(List.of(), ran);

        executor.resume();
        executor.schedule(() -> ran.add(3));
        TestWait.until(() -> ran.size() == 3);
        assertEquals(List.of(1, 2, 3), ran);
    }
}
