/*
 * Adapts the panel widget's callback interface to a VariantPanel. Each of the four calls (include,
 * exclude, save and close) is forwarded to the matching do-method with its arguments unchanged.
 */
package com.cydevia.alm.shared.tracker.sidebar.variant.impl;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public final class VariantPanelWidgetCallbackImpl implements VariantPanelWidget.VariantPanelWidgetCallback {
	
	private final VariantPanel variantPanel;

	public VariantPanelWidgetCallbackImpl(VariantPanel variantPanel) {
		this.variantPanel = variantPanel;
	}

	
	@Override
	public void include(@NotNull Set<String> uris) {
		variantPanel.doInclude(uris);
	}

	@Override
	public void exclude(@NotNull Set<String> uris) {
		variantPanel.doExclude(uris);
	}

	@Override
	public void save() {
		variantPanel.doSave();
	}

	@Override
	public void close() {
		variantPanel.doClose();
	}

}
