/*
 * Checks that a MsgTask whose listener throws does not kill the shared daemon Timer thread: the
 * first task records its argument and throws, and a second task must still be accepted by the same
 * timer and run.
 */
package com.sap.sbo.mailer.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Timer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class MsgTaskTest {

    @Test
    public void failingListenerLeavesTheSharedTimerRunning() throws Exception {
        Timer timer = new Timer(true);
        BlockingQueue<Boolean> calls = new ArrayBlockingQueue<Boolean>(4);
        timer.schedule(new MsgTask(reschedule -> {
            calls.add(reschedule);
            throw new IllegalStateException("database gone");
        }), 0);
        // The first run hands true to the listener.
        assertEquals(Boolean.TRUE, calls.poll(5, TimeUnit.SECONDS));

        MsgTask last = new MsgTask(calls::add);
        // Kill-after-next-call makes that run pass false.
        last.setKillAfterNextCall(true);
        timer.schedule(last, 0); // throws IllegalStateException once the timer thread has died
        assertEquals("the last call asks for no reschedule", Boolean.FALSE, calls.poll(5, TimeUnit.SECONDS));
        assertTrue(calls.isEmpty());
        timer.cancel();
    }
}
