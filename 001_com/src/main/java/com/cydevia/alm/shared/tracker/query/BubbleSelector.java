/*
 * Selector from which bubbles are picked. Its UI context is set through setUiContext, which
 * returns the selector for chaining, and picks are reported through the Callback's addBubble and
 * close.
 */
package com.cydevia.alm.shared.tracker.query;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.widget.SharedWidget;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface BubbleSelector {

	@NotNull
	BubbleSelector setUiContext(@NotNull UiContext uiContext);

	@NotNull
	SharedWidget<?> getUiProxy();

	void setCallback(@NotNull Callback callback);

	public interface Callback extends IsSerializable {

		void addBubble(@NotNull Bubble bubble, boolean isEditable, boolean generateEditEvent);

		void close();
	}

	void rememberBubble(@NotNull Bubble bubble);

	void setQueryContext(@NotNull BubbleQueryContext context);

	@Nullable
	BubbleQueryContext getQueryContext();

	void resetFilter();

	@Nullable
	Bubble findBubbleForSameField(@NotNull Bubble bubble);

}
