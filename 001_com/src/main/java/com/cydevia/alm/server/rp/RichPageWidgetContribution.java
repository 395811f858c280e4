/*
 * Exposes a map from string keys to registered rich page widgets, never null.
 */
package com.cydevia.alm.server.rp;

import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidget;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;

import org.jetbrains.annotations.NotNull;

public interface RichPageWidgetContribution {
	@NotNull
	StrictMap<String, RichPageWidget> getRegisteredWidgets();
}
