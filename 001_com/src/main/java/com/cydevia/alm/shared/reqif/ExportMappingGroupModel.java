/*
 * Export-side mapping group whose selectable side holds the ReqIF type and whose fixed side holds
 * the Cydevia type. When a ReqIF type is selected, handleVariableTypeSelection copies its
 * attributes into reqIfAttributes and initializes both sides. addNewAttribute creates a ReqIF
 * attribute from a Cydevia attribute, appends its mapping and registers the attribute, then
 * refreshes the view. update stores in newAttributes the Cydevia attributes behind the template's
 * non-default mappings, and createAttributes later re-creates those whose label is not yet
 * present. reqIfAttributes is transient and is rebuilt empty on first access after
 * deserialization.
 */
package com.cydevia.alm.shared.reqif;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.reqif.metadata.AttributeMetadata;
import com.cydevia.alm.shared.reqif.metadata.TypeMetadata;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.input.SharedCombo;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Export-side mapping group: the ReqIF type is the selectable side and the Cydevia type is fixed.
 * It lets new ReqIF attributes be generated from Cydevia attributes.
 */
public class ExportMappingGroupModel extends AbstractMappingGroupModel {

    private static final long serialVersionUID = 1L;

    /**
     * Places the ReqIF type combo on the left and the fixed Cydevia type label on the right, and
     * adds a button with a combo for generating new ReqIF attributes.
     */
    private final class View extends AbstractMappingGroupView {

        @NotNull
        private final SharedCombo<AttributeMetadata> cydeviaAttributeCombo;

        @NotNull
        private final SharedButton addButton;

        @NotNull
        private final SharedPanel addAttributePanel;

        private View(@NotNull ExportMappingGroupModel mappingGroup, @NotNull final UiContext context) {
            super(mappingGroup, context);

            cydeviaAttributeCombo = (SharedCombo<AttributeMetadata>) context.create().input().combo().setWidth(200);

            addButton = context.create().button().inline()
                    .setIcon("/cydevia/ria/images/control/plusGrey.png")
                    .setLabel(context.localization().getString("dialog.reqif.mainConfiguration.addAttribute"))
                    .addClickHandler(new SharedEventHandler() {

                @Override
                public void handle(@Nullable SharedEvent event) {

                    // Assumes the combo has a selection when the button is clicked.
                    AttributeMetadata cydeviaAttribute = ObjectUtils.notNull(cydeviaAttributeCombo.getSelectedItem());
                    addNewAttribute(cydeviaAttribute, true);
                }
            });

            // The add row is shown only when metadata updates are enabled in the init data.
            addAttributePanel = context.create().composite().horizontalPanel().addStyleName("cydevia-reqif-addAttribute").add(addButton).add(cydeviaAttributeCombo).setVisible(getInitData().isUpdateMetadata());
            well.add(addAttributePanel);

            // Runs last, after the combo and panel exist, to fill the combo for the first time.
            initialize();
        }

        /**
         * Offers only Cydevia attributes that filterAttributes passes, given the labels of the
         * current ReqIF attributes. It is called again after each addition, so the list tracks
         * what is already mapped.
         */
        public void initialize() {
            StrictList<String> attributeNames = new StrictListImpl<String>();
            for (AttributeMetadata reqIfAttribute : getReqIfAttributes()) {
                attributeNames.add(reqIfAttribute.getLabel());
            }

            cydeviaAttributeCombo.setItems(getInitData().getAttributeMap().filterAttributes(getInitData().getFixedType().getContent(), attributeNames));
        }

        @NotNull
        @Override
        protected SharedWidget getLeftWidget() {
            return variableTypeCombo;
        }

        @NotNull
        @Override
        protected SharedWidget getRightWidget() {
            return fixedTypeLabel;
        }

        @NotNull
        @Override
        protected String getArrowUrl() {
            return "/cydevia/ria/images/rightleft.png";
        }

        @NotNull
        @Override
        protected String getSelectTypePrompt(@NotNull SharedLocalization localization) {
            return localization.getString("dialog.reqif.mainConfiguration.selectReqIfType");
        }

        @NotNull
        @Override
        protected String getNoTypeError(@NotNull SharedLocalization localization) {
            return localization.getString("dialog.reqif.mainConfiguration.noReqIfTypeError");
        }

    }

    @NotNull
    private Set<AttributeMetadata> newAttributes = new HashSet<>();

    /**
     * Transient, so it is not serialized; getReqIfAttributes recreates it empty when it is null.
     */
    @Nullable
    private transient StrictList<AttributeMetadata> reqIfAttributes;

    /**
     * Used only by duplicate, which sets the fields itself.
     */
    private ExportMappingGroupModel() {
    }

    public ExportMappingGroupModel(@Nullable String reqIfTypeId, @NotNull String cydeviaTypeId) {
        // The superclass takes the fixed side first, so the Cydevia type id is the fixed side and
        // the ReqIF id the selectable side, matching getCydeviaTypeId and getReqIfTypeId.
        super(cydeviaTypeId, reqIfTypeId);
    }

    @Override
    public boolean isForImport() {
        return false;
    }

    /**
     * Creates a ReqIF attribute for a Cydevia attribute, maps it, and registers it. Value
     * mappings are made only for allowed values that have a mapTo. They are marked with the
     * reverse direction because this is export.
     */
    @NotNull
    public AttributeMetadata addNewAttribute(@NotNull AttributeMetadata cydeviaAttribute, boolean isFromButton) {

        InitData initData = getInitData();

        AttributeMetadata reqIfAttribute = initData.getAttributeMap().createReqIfAttributeFor(cydeviaAttribute);

        // Aborts with an unchecked exception when the attribute map cannot build a ReqIF
        // counterpart, before any state changes.
        if (reqIfAttribute == null) {
            throw new RuntimeException("Unsuported attribute " + cydeviaAttribute);
        }

        AttributeMappingModel attributeMapping = new AttributeMappingModel(reqIfAttribute, initData.getCompatibleTypes(), initData.getAttributeMap(), false, true);

        attributeMapping.setCydeviaId(cydeviaAttribute.getId());

        StrictList<OptionValue> allowedValues = reqIfAttribute.getAllowedValues();
        if (allowedValues != null) {
            for (OptionValue optionValue : allowedValues) {
                String mapTo = optionValue.getMapTo();
                // Options without a mapTo get no value mapping.
                if (mapTo != null) {
                    ValueMappingModel model = new ValueMappingModel(optionValue.getId(), mapTo, false);
                    model.setDirection(false);
                    attributeMapping.getValueMappingsModel().getValueMappings().add(model);
                }
            }
        }

        attributeMappings.add(attributeMapping);

        // Registering the new attribute lets containsAttribute and the combo filter in
        // View.initialize see its label.
        getReqIfAttributes().add(reqIfAttribute);
        view.initializeAttributes();

        // Cydevia-side initialization runs only for additions made from the button. Calls from
        // createAttributes skip it.
        if (isFromButton) {
            attributeMapping.initializeCydevia(getInitData().getFixedType().getContent());
        }
        ((View) getView()).initialize();

        return reqIfAttribute;
    }

    @NotNull
    private StrictList<AttributeMetadata> getReqIfAttributes() {
        if (reqIfAttributes == null) {
            reqIfAttributes = new StrictListImpl<AttributeMetadata>();
        }

        return ObjectUtils.notNull(reqIfAttributes);
    }

    @Override
    protected void handleVariableTypeSelection(@NotNull ReadOnlyStrictList<AttributeMetadata> attributes) {

        // Replaces the list with a copy of the selected type's attributes, so attributes added
        // earlier are dropped from it when the type changes.
        reqIfAttributes = new StrictListImpl<AttributeMetadata>(attributes);

        initializeReqIfAttributes(attributes, getInitData().getCompatibleTypes(), getInitData().isUpdateMetadata());
        initializeCydeviaAttributes(getInitData().getFixedType().getContent());
    }

    @Override
    protected void initializeFixedSide(@NotNull TypeMetadata fixedMetadata) {
        // not relevant
    }

    @Nullable
    @Override
    public String getCydeviaTypeId() {
        return getFixedSideTypeId();
    }

    @Nullable
    @Override
    public String getReqIfTypeId() {
        return getVariableSideTypeId();
    }

    @NotNull
    @Override
    protected AbstractMappingGroupView createView(@NotNull UiContext context) {
        return new View(this, context);
    }

    @NotNull
    @Override
    public AbstractMappingGroupModel duplicate() {
        ExportMappingGroupModel model = new ExportMappingGroupModel();
        // The copy shares this object's attributeMappings list rather than copying it;
        // newAttributes starts empty and reqIfAttributes starts null.
        model.attributeMappings = attributeMappings;
        model.fixedSideTypeId = fixedSideTypeId;
        model.selectableSideTypeId = selectableSideTypeId;
        return model;
    }

    @Override
    public void update(@NotNull AbstractMappingGroupModel template) {
        // Clearing first and collecting after super.update ensures only the new template's
        // attributes are pending for createAttributes.
        newAttributes.clear();
        super.update(template);
        addNewAttributes(template);
    }

    private void addNewAttributes(@NotNull AbstractMappingGroupModel template) {
        for (AttributeMappingModel model : template.getAttributeMappings()) {
            // Default attributes already exist on the ReqIF side. Only non-default ones are
            // gathered for re-creation by their Cydevia id.
            if (!getInitData().getAttributeMap().isDefaultAttribute(model.getReqIfId())) {
                // Looks up the Cydevia attribute by the mapping's Cydevia id, e.g. a mapping with
                // Cydevia id "priority" adds the fixed-type attribute whose id is "priority".
                ImmutableStrictList<AttributeMetadata> cydeviaData = getInitData().getFixedType().getContent();

                for (AttributeMetadata data : cydeviaData) {
                    if (data.getId().equals(model.getCydeviaId())) {
                        newAttributes.add(data);
                    }
                }
            }
        }
    }

    @Override
    protected void createAttributes() {
        for (AttributeMetadata newAttribute : newAttributes) {
            //Check whether an attribute with the same label already exists
            if (!containsAttribute(getReqIfAttributes(), newAttribute.getLabel())) {
                addNewAttribute(newAttribute, false);
            }
        }
    }

    /**
     * Compares labels exactly; a null list counts as containing nothing.
     */
    private boolean containsAttribute(@Nullable StrictList<AttributeMetadata> reqifAttributes, @NotNull String newAttributeName) {
        if (reqifAttributes == null) {
            return false;
        }
        for (AttributeMetadata existing : reqifAttributes) {
            if (newAttributeName.equals(existing.getLabel())) {
                return true;
            }
        }
        return false;
    }
}
