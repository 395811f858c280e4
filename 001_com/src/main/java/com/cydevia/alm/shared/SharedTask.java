/*
 * Timer-style task contract with delayed, repeating, deferred scheduling, cancelling, and status.
 */
package com.cydevia.alm.shared;

public interface SharedTask {

    void schedule(int delayMs);

    void scheduleRepeating(int periodMs);

    void scheduleDeferred();

    void cancel();

    boolean isRunning();

}
