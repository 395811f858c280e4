/*
 * Runs editor callbacks inside one shared event context that exists only while the outermost call
 * lasts. Each public entry point first checks whether a context is already active and, if so, runs
 * the callback in it directly. Otherwise it picks flags for focus, toolbar update and selection
 * handling and goes through internal or internalWithResult. Those ask the subclass to
 * executeInContext, build the context with createContext and run the callback. They then call
 * finish, which hands the context's finish a runnable that calls finished and clears the field.
 */
package com.cydevia.alm.shared.rt;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.widget.input.HtmlEventContext;
import com.cydevia.alm.shared.widget.input.RunnableInContext;
import com.cydevia.alm.shared.widget.input.RunnableInContextWithResult;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractInContextExecutor<C extends CommonEventContextWithParts> implements CommonInContextExecutor<C> {
	/**
	 * Non-null from createContext until eventProcessingFinished; while it is set, nested calls
	 * reuse it with no new focus, selection handling or toolbar update.
	 */
	protected C eventContext;

	public AbstractInContextExecutor() {
		super();
	}

	@Override
	public void forEvent(final boolean updateToolbarAtEnd, @NotNull final RunnableInContext<C> runnable) {
		if(eventContext != null) {
			runnable.run(this.eventContext);
		} else {
			internal(false, updateToolbarAtEnd, runnable);
		}
	}

	@Override
	public void forEventWithoutSelection(@NotNull final RunnableInContext<C> runnable) {
		if(eventContext != null) {
			runnable.run(this.eventContext);
		} else {
			internal(false, false, runnable, true, true);
		}
	}

	@Override
	public void withFocus(@NotNull final RunnableInContext<C> runnable) {
		if(eventContext != null) {
			runnable.run(this.eventContext);
		} else {
			internal(true, true, runnable);
		}
	}

	@Override
	public void withFocusAndTimer(@NotNull final RunnableInContext<C> runnable) {
		// On Chrome, focus is set to the area at once and withFocus runs after a 1 ms timeout; in
		// other browsers withFocus runs immediately.
		UiContext uiContext = getUiContext();
		if (uiContext.browserType().isChrome()) {
			setFocusToArea();
			uiContext.browserProxy().scheduleTimeout(1, new Runnable() {

				@Override
				public void run() {
					withFocus(runnable);
				}
			});
		} else {
			withFocus(runnable);
		}
	}

	@Override
	public void withoutToolbarUpdate(@NotNull final RunnableInContext<C> runnable) {
		if(eventContext != null) {
			runnable.run(this.eventContext);
		} else {
			internal(false, false, runnable);
		}
	}

	@Override
	@Nullable
	public <R> R withResult(@NotNull final RunnableInContextWithResult<C, R> runnable) {
		if (eventContext != null) {
			return runnable.run(this.eventContext);
		}
		return internalWithResult(false, false, runnable);
	}

	@Override
	public void forFindAndReplace(@NotNull final RunnableInContext<C> runnable) {
		if(eventContext != null) {
			runnable.run(this.eventContext);
		} else {
			// Keeps the selection but passes withoutSelectionFix as true, unlike
			// forEventWithoutSelection, which sets both flags to true.
			internal(false, false, runnable, false, true);
		}
	}

	@Override
	public void normal(@NotNull final RunnableInContext<C> runnable) {
		if(eventContext != null) {
			runnable.run(this.eventContext);
		} else {
			internal(false, true, runnable);
		}
	}

	public void internal(boolean focusAtStart, final boolean updateToolbarAtEnd, @NotNull final RunnableInContext<C> runnable) {
		// withoutSelection follows isInitializing() and withoutSelectionFix is false; for example,
		// normal(r) while not initializing becomes internal(false, true, r, false, false).
		internal(focusAtStart, updateToolbarAtEnd, runnable, isInitializing(), false);
	}

	public void internal(boolean focusAtStart, final boolean updateToolbarAtEnd, @NotNull final RunnableInContext<C> runnable, final boolean withoutSelection, final boolean withoutSelectionFix) {
		if(eventContext != null) {
			runnable.run(this.eventContext);
			return;
		}

		this.executeInContext(focusAtStart, new RunnableInContextWithResult<HtmlEventContext, Void>() {
			@Override
			public Void run(@NotNull final HtmlEventContext htmlContext) {
				// Assigned before the callback runs, so entry points called from inside it see an
				// active context and run directly.
				eventContext = createContext(htmlContext, withoutSelection, withoutSelectionFix);
				// Set only after the callback returns normally; if the callback throws, finish
				// still runs but without a toolbar update, and the exception propagates.
				boolean finished = false;
				try {
					runnable.run(eventContext);
					finished = true;
				} finally {
					finish(finished && updateToolbarAtEnd);
				}
				return null;
			}
		});
	}

	<R> R internalWithResult(boolean focusAtStart, final boolean updateToolbarAtEnd, @NotNull final RunnableInContextWithResult<C, R> runnable) {
		return internalWithResult(focusAtStart, updateToolbarAtEnd, runnable, isInitializing());
	}

	<R> R internalWithResult(boolean focusAtStart, final boolean updateToolbarAtEnd, @NotNull final RunnableInContextWithResult<C, R> runnable, final boolean withoutSelection) {
		if(eventContext != null) {
			return runnable.run(this.eventContext);
		}

		return this.executeInContext(focusAtStart, new RunnableInContextWithResult<HtmlEventContext, R>() {
			@Override
			public R run(@NotNull final HtmlEventContext htmlContext) {
				// Follows the same lifecycle as internal, except that withoutSelectionFix is
				// always false and the callback's value is returned.
				eventContext = createContext(htmlContext, withoutSelection, false);
				boolean finished = false;
				try {
					R returnResult = runnable.run(eventContext);
					finished = true;
					return returnResult;
				} finally {
					finish(finished && updateToolbarAtEnd);
				}
			}
		});
	}

	private void finish(final boolean update) {
		// The field is cleared only inside this runnable, so it stays set until the context
		// invokes the runnable.
		this.eventContext.finish(new Runnable() {
			@Override
			public void run() {
				eventProcessingFinished(update);
			}
		});
	}

	private void eventProcessingFinished(final boolean updateToolbarAtEnd) {
		try {
			finished(updateToolbarAtEnd);
		} finally {
			// Cleared in finally, so even if finished throws, the next entry point builds a fresh
			// context.
			eventContext = null;
		}
	}

	protected abstract void finished(final boolean updateToolbarAtEnd);

	@NotNull
	protected abstract <T extends CommonEventContextWithParts> T createContext(@NotNull final HtmlEventContext context, boolean withoutSelection, boolean withoutSelectionFix);

	@NotNull
	protected abstract UiContext getUiContext();

	protected abstract void setFocusToArea();

	protected abstract boolean isInitializing();

	protected abstract <R> R executeInContext(boolean focusAtStart, @NotNull RunnableInContextWithResult<HtmlEventContext, R> runnable);
}
