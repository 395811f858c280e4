/*
 * Adapts a Runnable to the shared task contract. It can run the Runnable once after a delay or
 * repeatedly through a CydeviaTimer, or once after the current event loop through GWT's deferred
 * scheduler. The cancelled and scheduledDeferred flags let isRunning and cancel cover the deferred
 * path, which the timer does not track.
 */
package com.cydevia.alm.client;

import com.google.gwt.core.client.Scheduler;
import com.cydevia.alm.shared.SharedTask;
import com.cydevia.alm.ui.client.gwt.CydeviaTimer;

import org.jetbrains.annotations.NotNull;

public class ClientTask implements SharedTask {

    @NotNull
    private Runnable runnable;
    @NotNull
    private CydeviaTimer timer;
    private boolean scheduledDeferred;
    private boolean cancelled;

    public ClientTask(@NotNull Runnable runnable) {
        this.runnable = runnable;
        timer = new CydeviaTimer() {
            @Override
            public void run() {
                ClientTask.this.runnable.run();
            }
        };
    }

    @Override
    public void schedule(int delayMillis) {
        cancelled = false;
        timer.schedule(delayMillis);
    }

    @Override
    public void scheduleRepeating(int periodMillis) {
        cancelled = false;
        timer.scheduleRepeating(periodMillis);
    }

    @Override
    public void scheduleDeferred() {
        cancelled = false;
        scheduledDeferred = true;

        Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {
            @Override
            public void execute() {
                // A queued deferred command cannot be withdrawn, so cancel() only sets the flag,
                // and the command skips the runnable when it finally executes.
                if (!ClientTask.this.cancelled) {
                    ClientTask.this.runnable.run();
                }
                // Cleared even when the run was skipped, so isRunning stops reporting a pending
                // deferred run.
                ClientTask.this.scheduledDeferred = false;
            }
        });
    }

    @Override
    public void cancel() {
        cancelled = true;
        timer.cancel();
    }

    @Override
    public boolean isRunning() {
        if (!cancelled && (timer.isRunning() || scheduledDeferred)) {
            return true;
        } else {
            return false;
        }
    }
}
