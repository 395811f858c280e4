/*
 * Builds the detail content for one specification: option panels above a flow panel of mapping
 * groups. forImport decides which panels show. Import shows the delete and flag-modified panels,
 * while export shows only the export options. Only groups of the matching direction are added as
 * widgets.
 */
package com.cydevia.alm.shared.reqif;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedCompositeFactory;
import com.cydevia.alm.shared.widget.composite.SharedCompositePanel;
import com.cydevia.alm.shared.widget.composite.SharedPanel;

import org.jetbrains.annotations.NotNull;

class SpecificationConfigurationDataDetailView {

    @NotNull
    private final SharedCompositeFactory composite;

    @NotNull
    private final ExportOptionsPanel exportOptionsPanel; 

    @NotNull
    private final DeleteOptionsPanel deleteOptions;

    @NotNull
    private final FlagModifiedWorkItemsPanel flagModifiedWorkItemsPanel;
    
    @NotNull
    private final SharedWidget deleteOptionsPanel;

    @NotNull
    private final SharedCompositePanel mappingGroupPanel;
    
    @NotNull
    private final SharedCompositePanel contentPanel;

    /**
     * The metadata is read only on import, to fill the delete-status choices.
     */
    public SpecificationConfigurationDataDetailView(@NotNull SpecificationConfigurationData specificationConfigurationData, @NotNull MetadataInformation metadata, @NotNull UiContext context) {
        composite = context.create().composite();
        mappingGroupPanel = composite.flowPanel().ensureDebugId(SpecificationConfigurationData.MAPPING_GROUP_PANEL);
        exportOptionsPanel = new ExportOptionsPanel(specificationConfigurationData, context);
        deleteOptions = new DeleteOptionsPanel(context, specificationConfigurationData);
        deleteOptionsPanel = deleteOptions.getContent();
        flagModifiedWorkItemsPanel = new FlagModifiedWorkItemsPanel(context, specificationConfigurationData);
        SharedPanel importSettingsPanel = composite.horizontalPanel().verticalAlignment().top().add(deleteOptionsPanel).add(flagModifiedWorkItemsPanel.getContent());
        contentPanel = composite.flowPanel().add(importSettingsPanel).add(exportOptionsPanel.getContent()).add(mappingGroupPanel);
        
        // Read once here, so the visibility set below does not follow a later setForImport.
        final boolean forImport = specificationConfigurationData.isForImport();
        exportOptionsPanel.setVisible(!forImport);
        deleteOptionsPanel.setVisible(forImport);
        flagModifiedWorkItemsPanel.getContent().setVisible(forImport);
        
        if (forImport) {
            // Delete-status choices come from the Cydevia types, so they are filled only for
            // import, where the panel is visible.
            deleteOptions.fillDeleteStatus(metadata.getMetadataResult().getCydeviaMetadata().getTypeMetadatas());
        }
        
        // Each group's getUiProxy supplies its widget. Groups of the other direction stay in the
        // model but are not shown.
        for (AbstractMappingGroupModel mappingGroup : specificationConfigurationData.getMappingGroups()) {
            if (mappingGroup.isForImport() == forImport) {
                mappingGroupPanel.add(mappingGroup.getUiProxy(context));
            }
        }
    }

    /**
     * Only the export options are refreshed, for example after the DOORS mode or ReqIF version
     * changes.
     */
    public void updateOptions() {
        exportOptionsPanel.update();    
    }

    public SharedCompositePanel getContentPanel() {
        return contentPanel;
    }

}
