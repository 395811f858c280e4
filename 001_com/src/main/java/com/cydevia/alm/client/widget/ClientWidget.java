/*
 * Exposes the GWT widget behind a shared widget so client code can reach it.
 */
package com.cydevia.alm.client.widget;

import com.google.gwt.user.client.ui.Widget;
import com.cydevia.alm.shared.widget.SharedWidget;

import org.jetbrains.annotations.NotNull;

public interface ClientWidget<T extends SharedWidget<T>> {

	@NotNull
	Widget getGwtWidget();

}
