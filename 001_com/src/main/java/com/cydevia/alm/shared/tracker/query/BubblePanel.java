/*
 * Bubble panel extended with an automatic search trigger handler, closing of the bubble list and a
 * width source for its container.
 */
package com.cydevia.alm.shared.tracker.query;

import com.cydevia.alm.shared.SharedEventHandler;

import org.jetbrains.annotations.NotNull;

public interface BubblePanel extends BubblePanelBase {

	public interface ContainerWidth {
		int getWidth();
	}

	void setSearchAutoTrigger(@NotNull SharedEventHandler handler);

	@Override
	void rememberBubble(@NotNull Bubble bubble);

	void closeBubblesList();

}
