/*
 * Hands out increasing integer ids from one shared counter, starting at 500.
 */
package com.ixlevia.photostudio.utils;

import java.util.concurrent.atomic.AtomicInteger;

public class IdGenerator {
    private static final IdGenerator INSTANCE = new IdGenerator();
    private AtomicInteger counter;

    private IdGenerator() {
        counter = new AtomicInteger(500);
    }

    public static IdGenerator getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the value from before the increment, so the first call gives 500. After 16777215
     * (0xFFFFFF) is handed out, the counter is set to 1, and the next call returns 1.
     */
    public synchronized int nextId() {
        int expected;
        int value;
        do {
            expected = counter.get();
            value = expected + 1;

            // wrap around to keep the ID within 24 bits
            if (value > 0xFFFFFF) {
                value = 1;
            }
        } while (!counter.compareAndSet(expected, value));

        return expected;
    }

}
