/*
 * Supplies the placeholder label for the attribute-mapping auto configuration page and creates the
 * AutoAttributeMapping part. The default change type is found by looking up the default type label
 * from connector settings among the given Cydevia types, then turning that type into change type
 * data for the configurations.
 */
package com.cydevia.alm.shared.reqif.autoconfiguration;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.reqif.SpecificationConfigurationsData;
import com.cydevia.alm.shared.reqif.TypeItem;
import com.cydevia.alm.shared.reqif.metadata.TypeMetadata;
import com.cydevia.alm.shared.widget.simple.SharedLabel;

import org.jetbrains.annotations.NotNull;

/**
 * Default view for attribute mapping auto configuration page. This non-hierarchic view contains only a simple label which caption is passed to the super constructor.
 */
public class AutoAttributeMappingDefaultView extends AutoConfigurationDefaultPart<SharedLabel> {

    @NotNull
    private UiContext context;

    @NotNull
    private ImmutableStrictList<TypeMetadata> cydeviaTypes;

    @NotNull
    private final String defaultTypeLabel;

    /**
     * Builds the default change type data handed to each newly created part.
     */
    @NotNull
    private transient AutoChangeTypeDataInitializer typeDataInitializer = new AutoChangeTypeDataInitializer();

    public AutoAttributeMappingDefaultView(
            @NotNull
            UiContext context,
            @NotNull
            SpecificationConfigurationsData configurationsData,
            @NotNull
            ImmutableStrictList<TypeMetadata> cydeviaTypes) {
        super(context,
                configurationsData,
                context.create()
                        .simple()
                        .label(context.localization().getString("dialog.reqif.autoConfigureDialog.mapUnmappedAttributesLabel")));

        // Label of the default Cydevia type from connector settings, used by getChangeType to
        // pick the default work item type.
        this.defaultTypeLabel = context.config().connectors().getAutoconfigurationDefaultType();

        this.context = context;
        this.cydeviaTypes = cydeviaTypes;
    }

    @Override
    @NotNull
    public AutoConfigurationPart createPart() {
        // Each call creates a new part, and recomputes its default change type from the stored
        // types and label.
        return new AutoAttributeMapping(configurationsData, context.config().connectors(), getChangeType());
    }

    @NotNull
    private ReadOnlyStrictList<ChangeTypeData> getChangeType() {
        // Resolves the work item type whose label matches the configured default among the Cydevia
        // types, then derives change type data for all configurations from it.
        TypeItem workItemType = AutoChangeTypeDataInitializer.loadDefaultByMetadata(cydeviaTypes, defaultTypeLabel);
        ReadOnlyStrictList<ChangeTypeData> defaultChangeType = typeDataInitializer.getDefaultChangeType(configurationsData, cydeviaTypes, workItemType);
        return defaultChangeType;
    }

}
