/*
 * Client-side toolbar that reuses SharedToolbar's logic and exposes the GWT widget of its
 * delegate. The delegate must be a ClientWidget for the cast to succeed.
 */
package com.cydevia.alm.client.widget.composite;

import com.google.gwt.user.client.ui.Widget;
import com.cydevia.alm.client.widget.ClientWidget;
import com.cydevia.alm.shared.widget.SharedWidgetFactory;
import com.cydevia.alm.shared.widget.composite.SharedToolbar;

import org.jetbrains.annotations.NotNull;

public class ClientToolbar extends SharedToolbar implements ClientWidget<SharedToolbar> {
	public ClientToolbar(final SharedWidgetFactory factory) {
		super(factory);
	}

	@NotNull
	@Override
	public Widget getGwtWidget() {
		return ((ClientWidget<?>) getDelegate()).getGwtWidget();
	}
}
