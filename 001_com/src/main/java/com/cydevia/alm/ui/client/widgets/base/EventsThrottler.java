package com.cydevia.alm.ui.client.widgets.base;

import com.cydevia.alm.shared.SharedTask;
import com.cydevia.alm.shared.UiContext;

import org.jetbrains.annotations.NotNull;

/**
 * Debounces events: each call cancels the pending one, so only the last event in a burst runs,
 * threshold milliseconds after it arrived.
 */
public class EventsThrottler {

	@NotNull
	private final UiContext context;
	private final int threshold;

	private SharedTask previousTask;

	public EventsThrottler(@NotNull UiContext context, int threshold) {
		this.context = context;
		this.threshold = threshold;
	}

	public void handleEvent(@NotNull final Runnable event) {
		// Throttle the events: a pending task is cancelled, so only the latest one runs after the threshold.
		if (null != previousTask) {
			previousTask.cancel();
		}

		// A zero or negative threshold still goes through the task scheduler rather than running
		// inline.
		final SharedTask newTask = context.browserProxy().createTask(event);
		newTask.schedule(threshold);
		previousTask = newTask;
	}
}
