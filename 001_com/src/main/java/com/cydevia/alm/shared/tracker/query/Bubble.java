/*
 * Contract for one bubble in a query panel: a widget that can be enabled, reports its natural size
 * and label, and yields its query fragment, which may be null. A bubble learns its panel through
 * setBubblePanel and can be edited, cloned or shown vertically.
 */
package com.cydevia.alm.shared.tracker.query;

import com.cydevia.alm.shared.HasUiProxy;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.widget.CanBeEnabled;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.WithNaturalSize;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Bubble extends HasUiProxy, WithNaturalSize, CanBeEnabled<Bubble> {

	@NotNull
	String getLabel(@NotNull UiContext context, boolean isStart);

	@Nullable
	String getQueryPart();

	boolean isForSameField(@NotNull Bubble anotherBubble);

	void edit();

	void setBubblePanel(@NotNull BubblePanelBase panel);

	@NotNull
	Bubble myClone();

	@NotNull
	Bubble myCompleteClone();

	void showInVericalMode();

	void stopEdit();

	@NotNull
	SharedWidget<?> getUiProxy(@NotNull UiContext context, boolean vertical);

}
