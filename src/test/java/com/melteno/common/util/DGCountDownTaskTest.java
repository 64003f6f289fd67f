package com.melteno.common.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class DGCountDownTaskTest {

    @Test
    public void firesOnceWhenTheCountReachesZero() {
        AtomicInteger fired = new AtomicInteger();
        DGCountDownTask task = new DGCountDownTask(2, o -> fired.incrementAndGet());

        task.countDown();
        assertEquals(0, fired.get());
        task.countDown();
        assertEquals(1, fired.get());
        task.countDown();
        assertEquals(1, fired.get());
    }
}
