/*
 * Builds the default row of the auto-configuration dialog: a label followed by a combo of work
 * item types, preselected with the type whose label matches the configured default. createPart
 * reads the combo's current selection each time it is called, so the MultiTypeMapping it builds
 * gets the type the user last chose. The default type and link role labels are read from the
 * connector configuration once, at construction.
 */
package com.cydevia.alm.shared.reqif.autoconfiguration;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.reqif.SpecificationConfigurationsData;
import com.cydevia.alm.shared.reqif.TypeItem;
import com.cydevia.alm.shared.reqif.metadata.TypeMetadata;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.input.SharedCombo;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MultiTypeMappingDefaultView extends AutoConfigurationDefaultPart<SharedPanel> {

    private static final int LABEL_WIDTH = 150;
    @NotNull
    private final ImmutableStrictList<TypeMetadata> cydeviaTypes;
    @NotNull
    private final SharedCombo<TypeItem> combo;
    @NotNull
    private final String defaultTypeLabel;
    /**
     * Read once from the configuration and passed unchanged to every part created.
     */
    @NotNull
    private String defaultLinkRoleLabel;

    public MultiTypeMappingDefaultView(@NotNull UiContext context,
                                       @NotNull SpecificationConfigurationsData configurationsData, @NotNull ImmutableStrictList<TypeMetadata> cydeviaTypes) {
        super(context, configurationsData, context.create().composite().horizontalPanel());
        // The type label only decides the combo's preselection; the link role label is passed
        // straight on to the parts.
        defaultTypeLabel = context.config().connectors().getAutoconfigurationDefaultType();
        defaultLinkRoleLabel = context.config().connectors().getAutoconfigurationDefaultLinkRole();
        this.cydeviaTypes = cydeviaTypes;

        mainContent.add(context.create().simple().label(
                context.localization().getString("dialog.reqif.autoConfigureDialog.unmappedTypeslLabel")).
                setWidth(LABEL_WIDTH));


        // Must come after defaultTypeLabel is assigned, because building the combo reads it for
        // the preselection.
        combo = createCydeviaWorkItemTypesCombo(cydeviaTypes, context);
        mainContent.add(combo);
    }

    @Nullable
    private TypeItem getDefaultType() {
        // May be null; that null is then passed to the part as its default type.
        return combo.getSelectedItem();
    }

    @NotNull
    private SharedCombo<TypeItem> createCydeviaWorkItemTypesCombo(@NotNull ImmutableStrictList<TypeMetadata> cydeviaTypes, @NotNull UiContext context) {
        SharedCombo<TypeItem> combo = context.create().input().combo().setStylePrimaryName("cydevia-reqif-workItemTypesCombo");
        ReadOnlyStrictList<TypeItem> workItemTypes = loadTypes(cydeviaTypes);

        combo.setItems(workItemTypes);

        // A null result means no item matched, so nothing is selected explicitly and the combo
        // keeps its own initial state.
        TypeItem defaultType = AutoChangeTypeDataInitializer.loadDefaultByTypeItem(workItemTypes, defaultTypeLabel);
        if (defaultType != null) {
            combo.select(defaultType);
        }
        return combo;
    }

    @NotNull
    private ReadOnlyStrictList<TypeItem> loadTypes(@NotNull ImmutableStrictList<TypeMetadata> cydeviaTypes) {
        StrictListImpl<TypeItem> workItemTypeList = new StrictListImpl<TypeItem>();
        for (TypeMetadata item : cydeviaTypes) {
            workItemTypeList.add(new TypeItem(item.getType().getId(), item.getType().getLabel()));
        }
        return workItemTypeList;
    }

    @NotNull
    @Override
    public AutoConfigurationPart createPart() {
        MultiTypeMapping multiTypeMapping = new MultiTypeMapping(this.configurationsData, this.cydeviaTypes,
                getDefaultType(), this.defaultLinkRoleLabel);
        return multiTypeMapping;
    }

}
