/*
 * Import variant of the main configuration page. It adds an auto-configuration toolbar button,
 * offered only when early adoption is enabled, which starts disabled with a loading tooltip. The
 * base class calls loadingMetadataDone once every configuration's metadata has loaded, and that
 * enables the button unless some configuration holds two or more non-heading import mapping
 * groups; in that case it stays disabled with a tooltip explaining why. Once validation passes,
 * next always advances one page.
 */
package com.cydevia.alm.shared.reqif.pages;

import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.doors.SpecificationTreeLeafView;
import com.cydevia.alm.shared.reqif.AbstractMappingGroupModel;
import com.cydevia.alm.shared.reqif.ImportMappingGroupModel;
import com.cydevia.alm.shared.reqif.SpecificationConfigurationData;
import com.cydevia.alm.shared.reqif.SpecificationConfigurationsData;
import com.cydevia.alm.shared.reqif.autoconfiguration.AutoConfigurationDialog;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.ui.shared.ICallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarButton;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ImportMainConfigurationModel extends AbstractMainConfiguration {

    public static final String TOOLBAR_BUTTON_ID = SpecificationTreeLeafView.class.getName() + ".toolbarButton.";
    /**
     * Set by getAdditionalToolbarContent and updated by loadingMetadataDone; stays null while
     * early adoption is off.
     */
    @Nullable
    private ToolbarButton toolbarButton;

    private static final long serialVersionUID = 1L;

    public ImportMainConfigurationModel(@NotNull SpecificationConfigurationsData configurationData) {
        super(configurationData);
    }

    @Override
    public boolean isForImport() {
        return true;
    }

    @NotNull
    @Override
    public String getNextLabel(@NotNull UiContext context) {
        return context.localization().getString("dialog.reqif.mainConfiguration.startImport");
    }

    @Override
    protected String getStartingLabel() {
        return getContext().localization().getString("dialog.reqif.mainConfiguration.startingImport");
    }

    @Override
    protected void executeNext(@NotNull final ICallback<Integer> stepByPagesCallback) {
        // Import has no file check, so a valid page always moves one step.
        stepByPagesCallback.callback(1);
    }

    @Nullable
    @Override
    public IHTMLJsWidget getAdditionalToolbarContent(@NotNull final UiContext context, @NotNull final ICallback<Integer> gotoStepCallback) {
        final boolean canUseEarlyAdoption = context.config().canUseEarlyAdoption();
        if (canUseEarlyAdoption) {
            // Each call builds a new button that opens the auto-configuration dialog over this
            // page's configurations.
            toolbarButton = new ToolbarButton(context.localization().getString("dialog.reqif.autoConfigureDialog.buttonTitle"), null, null, new IJSEventHandler() {

                @Override
                public void handleEvent(Event event, Node target) {
                    new AutoConfigurationDialog(context, configurationData).show();
                }
            }, false);
            // Disabled until loadingMetadataDone runs, with the loading text as tooltip.
            toolbarButton.setEnabled(false);
            toolbarButton.setTooltip(context.localization().getString("dialog.reqif.mainConfiguration.loadingMetdata"));
        }
        // Returns null when early adoption is off and no button was built by an earlier call.
        return toolbarButton;
    }

    @Override
    public void loadingMetadataDone() {
        // Nothing to update when no button was built.
        if (toolbarButton != null) {
            if (isContainSeveralWITypes()) {
                // The button stays disabled; only the tooltip changes to name the ambiguity.
                ObjectUtils.notNull(toolbarButton).setTooltip(getContext().localization().getString("dialog.reqif.autoConfigureDialog.buttonTooltip.ambiguousWIType"));
            } else {
                ObjectUtils.notNull(toolbarButton).setDisabled(false);
                ObjectUtils.notNull(toolbarButton).setTooltip(getContext().localization().getString("dialog.reqif.autoConfigureDialog.buttonTooltip"));
            }
        }
    }

    /**
     * Check if the mapping groups of a configuration contain at least 2 non-heading WI types, like REQ and SRS. In this case the auto-configure feature stays disabled.
     *
     * @return {@code true} if any configuration contains at least 2 non-heading import mapping groups.
     */
    public boolean isContainSeveralWITypes() {
        // Counts per configuration, not across them: two configurations with one non-heading group
        // each give false. Example: groups heading, REQ and SRS in one configuration count 2 and
        // return true.
        for (SpecificationConfigurationData configuration : configurationData.getConfigurations()) {
            int countOfWITypes = 0;
            for (AbstractMappingGroupModel model : configuration.getMappingGroups()) {
                // Only import mapping groups count; other group models are skipped.
                if (model instanceof ImportMappingGroupModel) {
                    final ImportMappingGroupModel importModel = (ImportMappingGroupModel) model;
                    if (!importModel.isHeading()) {
                        countOfWITypes++;
                    }
                }
            }
            if (countOfWITypes >= 2) {
                return true;
            }
        }
        return false;
    }
}
