/*
 * Base contract for a panel that holds bubbles: it builds the non-null query string, removes and
 * remembers bubbles, fires searches and exposes its query context.
 */
package com.cydevia.alm.shared.tracker.query;

import com.cydevia.alm.shared.HasUiProxy;

import org.jetbrains.annotations.NotNull;

public interface BubblePanelBase extends HasUiProxy {

	@NotNull
	String getQuery(); 

	void setParserRequest(@NotNull BubbleParserRequest request);

	void fireSearchTrigger();

	void remove(@NotNull Bubble bubble);

	@NotNull
	BubbleQueryContext getQueryContext();

	void rememberBubble(@NotNull Bubble bubble);

	void updateBubbleWidth();

	void convertToText();

}
