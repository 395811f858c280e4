/*
 * Builds the widget map once in the constructor from a raw map and returns that same map on every
 * request.
 */
package com.cydevia.alm.server.rp;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidget;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;

import java.util.Iterator;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RichPageWidgetContributionImpl implements RichPageWidgetContribution {

	@Nullable
	InternalReadOnlyTransaction transaction;

	@GwtIncompatible
	private final StrictMap<String, RichPageWidget> widgets = new StrictMapImpl<String, RichPageWidget>();

	@GwtIncompatible
	public RichPageWidgetContributionImpl(Map widgets) {
		// The map is raw, so each value is checked before use; entries whose value is not a
		// RichPageWidget are skipped silently.
		for (Iterator iterator = widgets.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry entry = (Map.Entry) iterator.next();
			Object widget = entry.getValue();
			if (widget instanceof RichPageWidget) {
				// Keys are cast to String with no check, so a non-string key paired with a widget
				// value throws ClassCastException.
				this.widgets.put((String) entry.getKey(), (RichPageWidget) widget);
			}
		}
	}

	@Override
	@NotNull
	@GwtIncompatible
	public StrictMap<String, RichPageWidget> getRegisteredWidgets() {
		// The internal map itself is returned, so any change a caller makes to it is seen by every
		// later caller.
		return widgets;
	}

}
