/*
 * Debounces a runnable. Each lazyExecute call records the current time and, if no timer is
 * pending, schedules one through the browser proxy. When the timer fires, the runnable runs only
 * if no newer call came within delayTimeMillis; otherwise a new timer is scheduled. The
 * timeoutScheduled flag keeps at most one timer pending at a time.
 */
package com.cydevia.alm.shared.util;

import com.cydevia.alm.shared.UiContext;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

public final class LazyExecutor {
    
    private boolean timeoutScheduled;
    
    private long lastTime;
    
    private boolean canceled;
    
    private final int delayTimeMillis;
    
    @NotNull
    private final UiContext context;
    
    @NotNull
    private final Runnable runnable;
    
    public LazyExecutor(int delayTimeMillis, @NotNull UiContext context, @NotNull Runnable runnable) {
	this.delayTimeMillis = delayTimeMillis;
	this.context = context;
	this.runnable = runnable;
    }
    
    /**
     * Resets canceled, so a call after cancel or executeNow arms the executor again. The first
     * timer waits delayTimeMillis plus 50 ms.
     */
    public void lazyExecute() {
	
	lastTime = new Date().getTime();
	canceled = false;
	
	if (!timeoutScheduled) {
	    schedule(delayTimeMillis + 50);
	}
    }
    
    public void cancel() {
	canceled = true;
    }
    
    private void schedule(int delay) {
	context.browserProxy().scheduleTimeout(delay, new Runnable() {
	    @Override
	    public void run() {
		timeoutScheduled = false;
		handleTimeOut();
	    }
	});
	timeoutScheduled = true;
    }
    
    /**
     * A fired timer does nothing after cancel. For example, with a 500 ms delay, a timer that
     * fires 250 ms after the last call gets delta 250, which is below 500, so it reschedules for
     * 300 ms.
     */
    private void handleTimeOut() {
	if (canceled) {
	    return;
	}
	
	if (lastTime == 0) {
	    runnable.run();
	} else {
	    int delta = Math.max(0, (int) (new Date().getTime() - lastTime));
	    
	    if (delta < delayTimeMillis) {
		schedule(delta + 50);
	    } else {
		runnable.run();
	    }
	}
    }
    
    /**
     * Cancels any pending timer run and calls the runnable at once on the caller's thread.
     */
    public void executeNow() {
	cancel();
	runnable.run();
    }
    
}
