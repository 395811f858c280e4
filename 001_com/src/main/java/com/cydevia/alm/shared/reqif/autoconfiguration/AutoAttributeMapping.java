/*
 * Builds the attribute-mapping step of ReqIF auto configuration. The constructor gathers the
 * import attribute mapping models from every specification configuration and groups them by ReqIF
 * attribute name into MultiAttributeMapping objects, each registered as a validation child.
 * changeTypeHandler then feeds the selected change types into those mappings: first the candidate
 * Cydevia attributes, then option-value maps built from the current selections. changeModel writes
 * the chosen mappings back into the models. The inner View builds a panel holding a caption, a
 * checkbox and a tree of mapping widgets, and validation calls are passed on to the shared
 * HierarchicValidationHandler.
 */
package com.cydevia.alm.shared.reqif.autoconfiguration;

import com.cydevia.alm.shared.SharedConnectorsConfiguration;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictCollection;
import com.cydevia.alm.shared.api.utils.collections.StrictHashSet;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.shared.reqif.AbstractMappingGroupModel;
import com.cydevia.alm.shared.reqif.AttributeItem;
import com.cydevia.alm.shared.reqif.AttributeMappingModel;
import com.cydevia.alm.shared.reqif.AutoAttributeMetadataInitializer;
import com.cydevia.alm.shared.reqif.AutoAttributeTupleInitializer;
import com.cydevia.alm.shared.reqif.AutoOptionValueInitializer;
import com.cydevia.alm.shared.reqif.ImportMappingGroupModel;
import com.cydevia.alm.shared.reqif.MetadataInformation;
import com.cydevia.alm.shared.reqif.OptionValue;
import com.cydevia.alm.shared.reqif.SpecificationConfigurationData;
import com.cydevia.alm.shared.reqif.SpecificationConfigurationsData;
import com.cydevia.alm.shared.reqif.metadata.AttributeMetadata;
import com.cydevia.alm.shared.reqif.metadata.CompatibleTypesData;
import com.cydevia.alm.shared.reqif.metadata.TypeMetadata;
import com.cydevia.alm.shared.reqif.validation.HierarchicValidationHandler;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.button.SharedCheckbox;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.simple.SharedLabel;
import com.cydevia.alm.shared.widget.tree.SharedTree;
import com.cydevia.alm.shared.widget.tree.SharedTreeItem;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.shared.ICallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Handles creating a view from {@link AttributeMappingModel}s and {@link AttributeMetadata} to
 * initialize {@link MultiAttributeMapping} and display them.
 *
 */
public class AutoAttributeMapping implements AutoConfigurationPart, MultiAttributeMappingContainer {

    /** Id of checkbox for creating missing attributes */
    @NotNull
    public static final String CreateMissingAttributesCheckbox_DEBUG_ID = "AutoAttributeMapping_createMissingAttributesCheckbox_DEBUG_ID";

    /** Writable Cydevia variable-side attribute definitions. */
    @NotNull
    private StrictCollection<AttributeMetadata> cydeviaAttributes = new StrictHashSet<>();

    /** compatibilityTypes data for correct matching values during import */
    @NotNull
    private CompatibleTypesData compatibleTypesData;

    /** Multi attribute mappings for auto configuration, keyed by ReqIF attribute name */
    @NotNull
    private final TreeMap<String, MultiAttributeMapping> reqIFNameToMultiAutoConfigurationMappings = new TreeMap<>();

    /**
     * Supplies the exclusion check that processSpecifications uses to keep ReqIF names out of auto
     * configuration.
     */
    @NotNull
    private final SharedConnectorsConfiguration connectorsConfiguration;

    /**
     * Last non-null change type list given to changeTypeHandler; attributeWasChanged rebuilds
     * option values from it and does nothing while it is null.
     */
    @Nullable
    protected transient ReadOnlyStrictList<ChangeTypeData> changeTypeDatas;

    /** Helper for initialization option map between reqIF attributes and cydevia attribute types for users. **/
    @NotNull
    private final transient AutoOptionValueInitializer autoOptionValueInitializer = new AutoOptionValueInitializer();

    /** Helper for initialization map between reqIF attributes and cydevia attribute metadata for user. **/
    @NotNull
    private final transient AutoAttributeMetadataInitializer autoAttributeMetadataInitializer = new AutoAttributeMetadataInitializer();

    /** Helper for initialization map between reqIf attribute and metadata into attributeValue Map for inner using. **/
    @NotNull
    private final transient AutoAttributeTupleInitializer autoAttributeTupleInitializer = new AutoAttributeTupleInitializer();

    /** A wrapper for the validation listeners */
    @NotNull
    protected transient HierarchicValidationHandler validationHandler = new HierarchicValidationHandler();

    /**
     * Source of the specification configurations: the constructor reads metadata from the last
     * one, while model collection and changeModel walk all of them.
     */
    @NotNull
    private transient SpecificationConfigurationsData configurationsData;

    /**
     * Throws IllegalStateException when the last configuration has no metadata loaded, and ends by
     * applying defaultChangeType so attributes and option values are set before any view is built.
     */
    public AutoAttributeMapping(
            @NotNull
            SpecificationConfigurationsData configurationsData,
            @NotNull
            SharedConnectorsConfiguration connectorsConfiguration,
            @NotNull
            ReadOnlyStrictList<ChangeTypeData> defaultChangeType) {

        this.configurationsData = configurationsData;
        this.connectorsConfiguration = connectorsConfiguration;

        // Compatible types and Cydevia variable types come only from the last configuration, even
        // when several configurations are present.
        SpecificationConfigurationData lastSpecificationConfigurationData = configurationsData.getConfigurations().getLast();
        MetadataInformation metadataInformation = lastSpecificationConfigurationData.getMetadata();
        if (metadataInformation == null) {
            throw new IllegalStateException("Metadata is not loaded!");
        }
        this.compatibleTypesData = metadataInformation.getCompatibleTypes();
        collectCydeviaAttributesFromMetadata(metadataInformation.getVariableTypes());

        // Models come only from import mapping groups; the filtered list keeps the ReqIF attribute
        // metadata that passes filterInconsistentSourceTypes, and models whose ReqIF attribute is
        // dropped there are skipped.
        StrictList<AttributeMappingModel> attributeMappingModels = createAttributeMappingModels();
        StrictList<AttributeMetadata> filteredAttributeMappingModels = createFilteredAttributeMappingModels(attributeMappingModels);

        // Two passes: first only models that already have a Cydevia id, then the rest. Configured
        // models are therefore added to each mapping before unconfigured ones with the same ReqIF
        // name.
        processSpecifications(attributeMappingModels, filteredAttributeMappingModels, false);
        processSpecifications(attributeMappingModels, filteredAttributeMappingModels, true);

        // defaultChangeType is not null here, so changeTypeHandler stores it and initializes
        // attributes and option values immediately.
        this.changeTypeHandler(defaultChangeType);
    }

    /**
     * A model is taken only if it has a ReqIF name, that name is not excluded from auto
     * configuration, and its ReqIF attribute survived filtering. Mappings are created lazily the
     * first time a name is seen, so models with the same ReqIF name from different specifications
     * share one mapping.
     */
    private void processSpecifications(@NotNull StrictList<AttributeMappingModel> attributeMappingModels, @NotNull StrictList<AttributeMetadata> filteredAttributeMappingModels, boolean processNotConfigured) {
        for (AttributeMappingModel attributeMappingModel : attributeMappingModels) {
            String reqIFName = attributeMappingModel.getReqIfName();
            if (reqIFName != null && !connectorsConfiguration.isExcludedFromAutoconfiguration(reqIFName) && filteredAttributeMappingModels.contains(attributeMappingModel.getReqIfAttribute())) {
                // The comparison selects by pass: with processNotConfigured false, only models
                // whose Cydevia id is non-null pass (true != false); with true, only models whose
                // id is null pass (false != true).
                if ((attributeMappingModel.getCydeviaId() != null) != processNotConfigured) {
                    MultiAttributeMapping mapping = reqIFNameToMultiAutoConfigurationMappings.get(reqIFName);
                    if (mapping == null) {
                        mapping = createMultAttributeMapping(reqIFName);
                    }
                    mapping.addAttributeMappingModel(attributeMappingModel);
                }
            }
        }
    }

    @NotNull
    private StrictList<AttributeMetadata> createFilteredAttributeMappingModels(@NotNull StrictList<AttributeMappingModel> attributeMappingModels) {
        // The set collapses ReqIF attributes shared by several models, so each one is checked once
        // by the filter.
        StrictHashSet<AttributeMetadata> attributeMetadatas = new StrictHashSet<>();
        for (AttributeMappingModel attributeMappingModel : attributeMappingModels) {
            attributeMetadatas.add(attributeMappingModel.getReqIfAttribute());
        }
        StrictList<AttributeMetadata> filteredAttributeMappingModels = autoAttributeMetadataInitializer.filterInconsistentSourceTypes(attributeMetadatas);
        return filteredAttributeMappingModels;
    }

    /** create mapping models
     */
    @NotNull
    private StrictList<AttributeMappingModel> createAttributeMappingModels() {

        // Order follows configurations first, then their mapping groups, which fixes the order in
        // which models join each mapping.
        StrictList<AttributeMappingModel> attributeMappingModels = new StrictListImpl<>();

        for (SpecificationConfigurationData specificationConfigurationData : configurationsData.getConfigurations()) {
            for (AbstractMappingGroupModel abstractMappingGroupModel : specificationConfigurationData.getMappingGroups()) {
                if (abstractMappingGroupModel instanceof ImportMappingGroupModel) {
                    for (AttributeMappingModel attributeMappingModel : abstractMappingGroupModel.getAttributeMappings()) {
                        attributeMappingModels.add(attributeMappingModel);
                    }
                }
            }

        }
        return attributeMappingModels;
    }

    /**
     * Puts the new mapping in the name map and adds it to the validation handler, so isValid
     * covers it; callers only reach this when no mapping exists yet for the name.
     */
    private MultiAttributeMapping createMultAttributeMapping(String reqIFName) {
        MultiAttributeMapping mapping = new MultiAttributeMapping(this);
        reqIFNameToMultiAutoConfigurationMappings.put(reqIFName, mapping);
        validationHandler.addChild(mapping);
        return mapping;
    }

    private void collectCydeviaAttributesFromMetadata(@NotNull ImmutableStrictList<TypeMetadata> variableTypes) {
        for (TypeMetadata typeMetadata : variableTypes) {
            for (AttributeMetadata attributeMetadata : typeMetadata.getContent()) {
                // Read-only attributes are left out, so only writable Cydevia attributes are
                // collected.
                if (!attributeMetadata.isReadOnly()) {
                    cydeviaAttributes.add(attributeMetadata);
                }
            }
        }
    }

    @Override
    @NotNull
    public SharedPanel getUiProxy(
            @NotNull
            UiContext context) {
        // A new View is built on every call, so each call returns a fresh panel with its own
        // checkbox and tree.
        View view = new View(context);
        return view.panel;
    }

    @Override
    public void changeModel(
            @NotNull
            RPCCallback<Void> doneCallback) {
        // For each mapping, finds its models by scanning every group of every configuration. A
        // match is only acted on when the group has a variable-side type id; the Cydevia side is
        // then initialized from that group's type metadata, the mapping's selection is applied,
        // and the view is refreshed.
        for (MultiAttributeMapping multiAutoConfigurationAttributeMapping : reqIFNameToMultiAutoConfigurationMappings.values()) {
            for (SpecificationConfigurationData configuration : configurationsData.getConfigurations()) {
                for (AbstractMappingGroupModel mappingGroupModel : configuration.getMappingGroups()) {
                    nextModel: for (AttributeMappingModel attributeMappingModel : mappingGroupModel.getAttributeMappings()) {
                        for (AttributeMappingModel multiAttributeMappingModel : multiAutoConfigurationAttributeMapping.getAttributeMappingModels()) {
                            // Identity comparison: the models held by a mapping are the same
                            // instances collected from the configurations at construction.
                            if (multiAttributeMappingModel == attributeMappingModel && mappingGroupModel.getVariableSideTypeId() != null) {
                                ReadOnlyStrictList<AttributeMetadata> metadata = mappingGroupModel.getVariableTypeMetadata();
                                if (metadata == null) {
                                    // A group that has a variable-side type id but no type
                                    // metadata aborts the whole update with this exception.
                                    throw new RuntimeException("No metadata for type " + mappingGroupModel.getVariableSideTypeId());
                                }
                                attributeMappingModel.initializeCydevia(metadata);
                                multiAutoConfigurationAttributeMapping.configure(attributeMappingModel);
                                attributeMappingModel.refreshView();
                                // Once the model is matched, the remaining models of this mapping
                                // need not be compared with it.
                                continue nextModel;
                            }
                        }
                    }
                }
            }
        }
        // Success is reported synchronously after all models are updated; an exception above
        // prevents this call.
        doneCallback.onSuccess(null);
    }

    @Override
    public void refresh() {

    }

    @Override
    public void setChangeTypeCallback(ICallback<ReadOnlyStrictList<ChangeTypeData>> changeTypeCallback) {

    }

    @Override
    public void attributeWasChanged(
            @Nullable
            MultiAttributeMapping multiAttributeMapping) {
        // Rebuilds option values for just the changed mapping, or for all mappings when it is
        // null, using the last stored change types.
        if (changeTypeDatas != null) {
            initializeOptionValues(changeTypeDatas, multiAttributeMapping);
        }
    }

    @NotNull
    private StrictMap<String, String> getMatchingAttributeIds() {
        // Maps each mapping's ReqIF id to its currently selected Cydevia id; mappings without a
        // ReqIF id are left out.
        StrictMap<String, String> result = new StrictMapImpl<>();
        for (MultiAttributeMapping multiAttributeMapping : reqIFNameToMultiAutoConfigurationMappings.values()) {
            String reqIfId = multiAttributeMapping.getReqIfId();
            if (null != reqIfId) {
                result.put(reqIfId, multiAttributeMapping.getSelectedCydeviaId());
            }
        }
        return result;
    }

    @Override
    public void changeTypeHandler(@Nullable ReadOnlyStrictList<ChangeTypeData> changeTypeDatas) {
        // A null list is ignored and the previously stored change types stay in effect.
        if (changeTypeDatas != null) {
            this.changeTypeDatas = changeTypeDatas;
            // Attributes are set before option values, because option values are built from the
            // currently selected Cydevia ids.
            initializeAttributes(changeTypeDatas);
            initializeOptionValues(changeTypeDatas, null);
        }
    }

    private void initializeAttributes(
            @NotNull
            ReadOnlyStrictList<ChangeTypeData> changeTypeDatas) {
        // Candidate Cydevia attributes for the given change types, keyed by a wrapper around the
        // ReqIF attribute metadata.
        StrictMap<AutoAttributeMetadataInitializer.AttributeMetadataMinusIdWrapper, ReadOnlyStrictList<AttributeMetadata>> attributeMetadatas = autoAttributeMetadataInitializer.invoke(changeTypeDatas);
        for (MultiAttributeMapping multiAttributeMapping : reqIFNameToMultiAutoConfigurationMappings.values()) {
            AutoAttributeMetadataInitializer.AttributeMetadataMinusIdWrapper reqIfAttribute = new AutoAttributeMetadataInitializer.AttributeMetadataMinusIdWrapper(multiAttributeMapping.getReqIfAttribute());
            // Mappings are looked up by a wrapper named for comparison without the id. A mapping
            // with no entry keeps its earlier Cydevia attribute list.
            ReadOnlyStrictList<AttributeMetadata> cydeviaAttributeMetadata = ObjectUtils.notNull(attributeMetadatas).get(reqIfAttribute);
            if (cydeviaAttributeMetadata != null) {
                // Candidates are narrowed to types compatible with the ReqIF attribute before
                // being handed to the mapping.
                ReadOnlyStrictList<AttributeMetadata> compatibleTypes = autoAttributeMetadataInitializer.filteringCompatibleTypes(reqIfAttribute, cydeviaAttributeMetadata, compatibleTypesData);
                multiAttributeMapping.initializationCydeviaAttribute(compatibleTypes);
            }
        }
    }

    private void initializeOptionValues(@NotNull ReadOnlyStrictList<ChangeTypeData> changeTypeDatas, @Nullable MultiAttributeMapping multiAttributeMappingToInit) {
        // Tuples are built from the change types and the current ReqIF-to-Cydevia id selections,
        // which is why attributes must be initialized first.
        StrictMap<AttributeMetadata, StrictList<AutoAttributeTupleInitializer.AttributeTuple>> attributeTypleMap = autoAttributeTupleInitializer.invoke(changeTypeDatas, getMatchingAttributeIds());
        StrictMap<AttributeMetadata, StrictMap<OptionValue, ReadOnlyStrictList<OptionValue>>> attributeOptions = new StrictMapImpl<>();
        for (Map.Entry<AttributeMetadata, StrictList<AutoAttributeTupleInitializer.AttributeTuple>> entry : attributeTypleMap.entrySet()) {
            AttributeMetadata attributeMetadata = entry.getKey();
            StrictList<AutoAttributeTupleInitializer.AttributeTuple> attributeTuples = entry.getValue();
            // For one ReqIF attribute, maps each option value to its candidate Cydevia option
            // values.
            StrictMap<OptionValue, ReadOnlyStrictList<OptionValue>> optionValues = autoOptionValueInitializer.invoke(attributeTuples);
            attributeOptions.put(attributeMetadata, optionValues);
        }

        // The option map is computed across all attributes, but only the given mapping is updated
        // when one is passed; otherwise every mapping is.
        Collection<MultiAttributeMapping> relevantReqIFNameToMultiAutoConfigurationMappings = new ArrayList<>();
        if (multiAttributeMappingToInit != null) {
            relevantReqIFNameToMultiAutoConfigurationMappings.add(multiAttributeMappingToInit);
        } else {
            relevantReqIFNameToMultiAutoConfigurationMappings.addAll(reqIFNameToMultiAutoConfigurationMappings.values());
        }

        for (MultiAttributeMapping multiAttributeMapping : relevantReqIFNameToMultiAutoConfigurationMappings) {
            // The new option map is set before initializeMappings so the re-initialization sees
            // it.
            multiAttributeMapping.setAttributeOptions(attributeOptions);
            multiAttributeMapping.initializeMappings();
        }
    }

    /**
     * Returns the live map, so changes made by a caller alter this object's mappings.
     */
    public TreeMap<String, MultiAttributeMapping> getReqIFNameToMultiAutoConfigurationMappings() {
        return reqIFNameToMultiAutoConfigurationMappings;
    }

    /**
     * UI definition of this part
     */
    private class View {

        @NotNull
        private SharedPanel panel;

        public View(
                @NotNull
                UiContext context) {
            // Children are added in order: caption, checkbox, then the tree of mappings.
            panel = context.create().composite().verticalPanel().addStyleName("cydevia-reqif-specification");

            SharedLabel labelCaption = context.create().simple().label(context.localization().getString("dialog.reqif.autoConfigureDialog.attributeMappingLabel"))
                    .addStyleName("cydevia-reqif-panelTitle").setHeight(25);
            panel.add(labelCaption);

            final SharedCheckbox createMissingAttributesCheckbox = context.create().button().checkbox().ensureDebugId(CreateMissingAttributesCheckbox_DEBUG_ID);
            createMissingAttributesCheckbox.setLabel(context.localization().getString("dialog.reqif.autoConfigureDialog.createMissingAttributesCheckbox"));
            createMissingAttributesCheckbox.addClickHandler(new SharedEventHandler() {

                @Override
                public void handle(@Nullable SharedEvent event) {
                    // Each click applies the checkbox's current value to all mappings.
                    createMissingAttributes(createMissingAttributesCheckbox.getValue());

                }
            });
            panel.add(createMissingAttributesCheckbox);

            panel.add(generateAttributeMappingContentTree(context).addStyleName("cydevia-reqif-well"));

        }

        @NotNull
        private SharedTree generateAttributeMappingContentTree(
                @NotNull
                UiContext context) {
            SharedTree attributeMappingTree = context.create().tree().plain().addStyleName("cydevia-reqif-attributeMappings");
            attributeMappingTree.setScrollOnSelectEnabled(false);

            for (MultiAttributeMapping multiAttributeMapping : reqIFNameToMultiAutoConfigurationMappings.values()) {
                // Skips null map values so no empty tree item is added.
                if (multiAttributeMapping != null) {
                    SharedTreeItem treeItemMatchingAttribute = context.create().tree().item();
                    treeItemMatchingAttribute.setWidget(multiAttributeMapping.getUiProxy(context).addStyleName("cydevia-reqif-attributeMapping"));
                    attributeMappingTree.addItem(treeItemMatchingAttribute);
                }
            }
            return attributeMappingTree;
        }

        /**
         * When checked, a mapping with no selection gets the custom-field marker unless a
         * candidate matches the default Cydevia id for its ReqIF label or carries the same label;
         * for example, ReqIF label "Priority" with a candidate labelled "Priority" keeps no
         * selection. When unchecked, mappings holding the marker are cleared. The flag is then
         * passed to every mapping.
         */
        private void createMissingAttributes(boolean createCustomField) {
            for (MultiAttributeMapping multiAttributeMapping : reqIFNameToMultiAutoConfigurationMappings.values()) {
                AttributeItem selectedItem = multiAttributeMapping.getSelected();
                if (createCustomField && selectedItem == null) {
                    // With no candidate list there is nothing to match, so the marker is selected
                    // directly.
                    if (multiAttributeMapping.getPossibleCydeviaAttributes() != null) {
                        boolean found = false;
                        String defaultCydeviaId = MultiAttributeMapping.getReqIfLabel2CydeviaIdDefaultMapping(multiAttributeMapping.getReqIFSideLabel());
                        for (AttributeMetadata am : ObjectUtils.notNull(multiAttributeMapping.getPossibleCydeviaAttributes())) {
                            if ((defaultCydeviaId != null && am.getId().equals(defaultCydeviaId)) || am.getLabel().equals(multiAttributeMapping.getReqIFSideLabel())) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            multiAttributeMapping.select("--Create Custom Field--");
                        }
                    } else {
                        multiAttributeMapping.select("--Create Custom Field--");
                    }
                } else if (!createCustomField && selectedItem != null && "--Create Custom Field--".equals(selectedItem.getId())) {
                    multiAttributeMapping.select(null);
                }
                multiAttributeMapping.createMissingAttributes(createCustomField);
            }
        }

    }

    @Override
    public void registerValidationListener(@NotNull ICallback<Boolean> validationCallback) {
        validationHandler.registerValidationListener(validationCallback);
    }

    /**
     * Answers from the handler whose children are the mappings added in
     * createMultAttributeMapping.
     */
    @Override
    public boolean isValid() {
        return validationHandler.isValid();
    }

    @Override
    public void enableValidation() {
        validationHandler.enableValidation();
    }

}
