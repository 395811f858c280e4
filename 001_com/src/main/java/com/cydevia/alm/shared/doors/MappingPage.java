/*
 * Shows the DOORS import mapping page using the shared AbstractMainConfiguration behaviour. On
 * initialize it clears the next-disabled message, registers each specification configuration with
 * the validation handler, and expands the first configuration. Next is labelled as the start of
 * the import, and executeNext moves forward one page.
 */
package com.cydevia.alm.shared.doors;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.reqif.SpecificationConfigurationData;
import com.cydevia.alm.shared.reqif.SpecificationConfigurationsData;
import com.cydevia.alm.shared.reqif.pages.AbstractMainConfiguration;
import com.cydevia.alm.ui.shared.ICallback;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MappingPage extends AbstractMainConfiguration {
    private static final long serialVersionUID = 1L;

    public MappingPage(@NotNull SpecificationConfigurationsData configurationData) {
        super(configurationData);
    }

    @Override
    public void initialize() {
        // Passing null clears any next-disabled message when the page opens.
        if (nextDisabledCallback != null) {
            nextDisabledCallback.callback(null);
        }
		StrictList<? extends SpecificationConfigurationData> configurations = configurationData.getConfigurations();
		 // Each configuration becomes a child of validationHandler, so every configuration takes
		 // part in the page's validation.
		 for (SpecificationConfigurationData configuration : configurations) {
                validationHandler.addChild(configuration);
            }
		 // Requires at least one configuration; with an empty list, get(0) has no element to
		 // expand.
		 configurations.get(0).setExpanded(true);
    }

    @Override
    public @Nullable String getNextLabel(@NotNull UiContext context) {
        return context.localization().getString("administration.doorsimport.startImportButtonTitle");
    }

    @Override
    public @Nullable IHTMLJsWidget getAdditionalToolbarContent(@NotNull UiContext context, @NotNull ICallback<Integer> gotoStepCallback) {
        return null;
    }

    @Override
    public boolean isForImport() {
		// Returning true marks this configuration page as part of an import.
		return true;
    }

    @Override
    protected void executeNext(@NotNull ICallback<Integer> stepByPagesCallback) {
        stepByPagesCallback.callback(1);
    }

	@Override
	protected @Nullable String getStartingLabel() {
        // Reads the tooltip text through the view's UI context.
        return getView().getUiContext().localization().getString("administration.doorsimport.startingImportTooltip");
	}
}
