/*
 * Stand-in for the clock of the com.castify.common utility library, which no package registry
 * serves. Only the members that this project calls.
 */
package com.castify.common.util.clock;

/**
 * Source of the current time, so that time can be replaced where needed.
 */
public interface Clock {

    /**
     * @return the current time in milliseconds since the epoch
     */
    long currentTimeMillis();

    /**
     * Clock on the system time.
     */
    class Default implements Clock {
        @Override
        public long currentTimeMillis() {
            return System.currentTimeMillis();
        }
    }
}
