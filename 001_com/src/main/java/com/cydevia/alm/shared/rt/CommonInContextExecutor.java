/*
 * Declares the entry points for running a callback with an event context of type C. As
 * AbstractInContextExecutor implements them, the variants differ in initial focus, toolbar update
 * after the run, and selection handling.
 */
package com.cydevia.alm.shared.rt;

import com.cydevia.alm.shared.widget.input.RunnableInContext;
import com.cydevia.alm.shared.widget.input.RunnableInContextWithResult;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface CommonInContextExecutor<C extends CommonEventContextWithParts> {

	void forEvent(boolean updateToolbarAtEnd, @NotNull final RunnableInContext<C> runnable);

	void forEventWithoutSelection(@NotNull final RunnableInContext<C> runnable);

	void withFocus(@NotNull final RunnableInContext<C> runnable);

	void withFocusAndTimer(@NotNull final RunnableInContext<C> runnable);

	void withoutToolbarUpdate(@NotNull final RunnableInContext<C> runnable);

	/**
	 * The only variant that returns the callback's value, which may be null.
	 */
	@Nullable
	<R> R withResult(@NotNull final RunnableInContextWithResult<C, R> runnable);

	void forFindAndReplace(@NotNull final RunnableInContext<C> runnable);

	void normal(@NotNull final RunnableInContext<C> runnable);

}
