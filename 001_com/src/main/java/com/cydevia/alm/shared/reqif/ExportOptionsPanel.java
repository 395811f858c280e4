/*
 * Builds a grid of checkboxes that edit export options in the specification configuration: export
 * new work items, update metadata and, except for RIF 1.1a, a compatibility mode. Toggling
 * update-metadata or compatibility asks the browser for confirmation and then calls reInitialize
 * on the configuration, while export-new is written directly. The constructor creates the
 * checkboxes, then the grid, and then calls update, which lays them out.
 */
package com.cydevia.alm.shared.reqif;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedCheckbox;
import com.cydevia.alm.shared.widget.composite.SharedGrid;
import com.cydevia.alm.shared.widget.simple.SharedSimpleWidgetFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ExportOptionsPanel {

    @NotNull
    private final SpecificationConfigurationData configuration;

    @NotNull
    private final UiContext context;

    @NotNull
    private final SharedCheckbox doorsCompatibillityModeCheckbox;

    @NotNull
    private final SharedCheckbox updateMetadataCheckbox;

    @NotNull
    private final SharedCheckbox exportNewCheckbox;

    @NotNull
    private final SharedGrid optionsGrid;

    public ExportOptionsPanel(@NotNull final SpecificationConfigurationData configuration, @NotNull UiContext context) {
        this.configuration = configuration;
        this.context = context;
        this.doorsCompatibillityModeCheckbox = createDoorsCompatibillityModeCheckbox();
        this.updateMetadataCheckbox = createUpdateMetadataCheckbox();
        this.exportNewCheckbox = createExportNewCheckbox();
        this.optionsGrid = context.create().composite().grid();
        // Lays out the grid only after all checkboxes and the grid exist.
        update();

    }

    @NotNull
    private SharedCheckbox createDoorsCompatibillityModeCheckbox() {
        final SharedCheckbox doorsCompatibillityModeCheckbox = context.create().button().checkbox().setValue(configuration.isDoorCompatibillityMode());

        doorsCompatibillityModeCheckbox.addClickHandler(new SharedEventHandler() {

            @Override
            public void handle(@Nullable SharedEvent event) {
                // If the user declines, the configuration is left unchanged.
                if (context.browserProxy().confirm(context.localization().getString("dialog.reqif.toggleMetadata"))) {
                    configuration.setDoorCompatibillityMode(doorsCompatibillityModeCheckbox.getValue());
                    ReqIfConfigurationData reqIfConfiguration = configuration.getReqIfConfiguration();
                    //switch the file extension to match the compatibility mode
                    if (reqIfConfiguration.isRif()) {
                        if (configuration.isDoorCompatibillityMode()) {
                            // The regex is anchored at the end, so "spec.rif" becomes "spec.xml"
                            // and the reverse; other names are left as they are, and the extension
                            // is switched only for RIF files.
                            reqIfConfiguration.setReqIfFile(reqIfConfiguration.getReqIfFile().replaceAll("\\.rif$", ".xml"));
                        } else {
                            reqIfConfiguration.setReqIfFile(reqIfConfiguration.getReqIfFile().replaceAll("\\.xml$", ".rif"));
                        }
                    }
                    configuration.reInitialize();
                }
            }
        });

        return doorsCompatibillityModeCheckbox;
    }

    @NotNull
    private SharedCheckbox createUpdateMetadataCheckbox() {
        // Disabled for a new specification; export-new below follows the same rule.
        final SharedCheckbox updateMetadataCheckbox = context.create().button().checkbox().setValue(configuration.isUpdateMetadata()).setEnabled(!configuration.isNewSpecification());

        updateMetadataCheckbox.addClickHandler(new SharedEventHandler() {

            @Override
            public void handle(@Nullable SharedEvent event) {
                if (context.browserProxy().confirm(context.localization().getString("dialog.reqif.toggleMetadata"))) {
                    configuration.setUpdateMetadata(updateMetadataCheckbox.getValue());
                    configuration.reInitialize();
                }
            }
        });

        return updateMetadataCheckbox;
    }

    @NotNull
    private SharedCheckbox createExportNewCheckbox() {
        final SharedCheckbox exportNewCheckbox = context.create().button().checkbox().setValue(configuration.isExportNew()).setEnabled(!configuration.isNewSpecification());

        exportNewCheckbox.addClickHandler(new SharedEventHandler() {

            @Override
            public void handle(@Nullable SharedEvent event) {
                configuration.setExportNew(exportNewCheckbox.getValue());
            }
        });

        return exportNewCheckbox;
    }

    public SharedWidget getContent() {
        return optionsGrid;
    }

    public void setVisible(boolean visible) {
        optionsGrid.setVisible(visible);
    }

    public void update() {
        // RIF 1.1a has no compatibility row, so the grid gets 2 rows instead of 3, each with a
        // checkbox and its label.
        boolean hasCompatibilityOption = configuration.getReqIfConfiguration().getVersion() != ReqIfVersionData.RIF_11A;

        optionsGrid.resize(hasCompatibilityOption ? 3 : 2, 2).addStyleName("cydevia-reqif-well");
        SharedSimpleWidgetFactory simple = context.create().simple();

        optionsGrid.getCell(0, 0).setWidget(exportNewCheckbox);
        optionsGrid.getCell(0, 1).setWidget(simple.label(context.localization().getString("dialog.reqif.options.exportNewWorkItems")));

        optionsGrid.getCell(1, 0).setWidget(updateMetadataCheckbox);
        optionsGrid.getCell(1, 1).setWidget(simple.label(context.localization().getString("dialog.reqif.options.updateMetaData")));

        if (hasCompatibilityOption) {
            optionsGrid.getCell(2, 0).setWidget(doorsCompatibillityModeCheckbox);
            optionsGrid.getCell(2, 1).setWidget(simple.label(context.localization().getString("dialog.reqif.options.compabilityMode")));
        } else {
            // For RIF 1.1a the mode is forced off, because the checkbox is not shown there.
            configuration.setDoorCompatibillityMode(false);
        }
        // Keeps the checkbox in line with the configuration after the mode may have been forced
        // off.
        doorsCompatibillityModeCheckbox.setValue(configuration.isDoorCompatibillityMode());

    }

}
