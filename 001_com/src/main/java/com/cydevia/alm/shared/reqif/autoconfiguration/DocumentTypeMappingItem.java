/*
 * Links a mapping item to a specification configuration. It preselects the configuration's stored
 * document type. On updateConfiguration it writes the chosen document type back and assigns the
 * chosen work item type to each import mapping group. When a link role other than the ignore
 * option is chosen, it also adds a relations-to-linkedWorkItems mapping to each group. The
 * configuration is reloaded before the caller's callback runs only when a work item type is
 * chosen; otherwise the callback succeeds at once.
 */
package com.cydevia.alm.shared.reqif.autoconfiguration;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.eo.internal.SharedEnumOptionItem;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.reqif.AbstractMappingGroupModel;
import com.cydevia.alm.shared.reqif.AttributeMappingModel;
import com.cydevia.alm.shared.reqif.ImportMappingGroupModel;
import com.cydevia.alm.shared.reqif.MetadataInformation;
import com.cydevia.alm.shared.reqif.OptionValue;
import com.cydevia.alm.shared.reqif.SpecificationConfigurationData;
import com.cydevia.alm.shared.reqif.ValueMappingModel;
import com.cydevia.alm.shared.reqif.metadata.AttributeMetadata;
import com.cydevia.alm.shared.reqif.metadata.TypeMetadata;
import com.cydevia.alm.ui.client.rpc.RPCCallback;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DocumentTypeMappingItem extends MultiTypeMappingItem {

    @NotNull
    private final SpecificationConfigurationData configuration;

    /**
     * A document type id already stored in the configuration is preselected here; without one the
     * selection is left as the superclass set it.
     */
    public DocumentTypeMappingItem(@NotNull final UiContext context, @NotNull final SpecificationConfigurationData configuration, @NotNull final MultiTypeMappingContainer multiTypeMappingContainer, @NotNull final MultiTypeMappingItem parent, @NotNull final String name, final boolean isDisabled) {
        super(context, multiTypeMappingContainer, parent, name, isDisabled);
        this.configuration = configuration;
        String documentType = configuration.getCydeviaConfiguration().getDocumentTypeId();
        if (documentType != null) {
            selectDocumentType(documentType);
        }
    }

    @Override
    public void updateConfiguration(@NotNull final RPCCallback<Void> callback) {
        // The document type is saved even when no work item type is chosen, and a null selection
        // keeps the previously stored id rather than clearing it.
        String documentType = getDocumentType();
        if (documentType != null) {
            configuration.getCydeviaConfiguration().setDocumentTypeId(documentType);
        }
        TypeMetadata workItemType = getWorkItemType();
        if (workItemType != null) {
            ReadOnlyStrictList<ImportMappingGroupModel> importMappingGroups = configuration.getImportMappingGroups();
            for (ImportMappingGroupModel model : importMappingGroups) {
                // Heading groups keep any type id already set and only fall back to "heading";
                // every other group is overwritten with the chosen work item type's id on each
                // call.
                if (model.isHeading()) {
                    if (model.getVariableSideTypeId() == null) {
                        model.setVariableSideTypeId("heading");
                    }
                } else {
                    model.setVariableSideTypeId(workItemType.getType()
                            .getId());
                }
                // Runs once per group, so a chosen link role adds one relations mapping to every
                // group, and a group without a relations attribute throws before the reload
                // starts.
                processLinkRole(getLinkRole(), model);
            }
            // The caller's onSuccess runs only from the reload's callback, once handleReload has
            // completed.
            configuration.handleReload(new RPCCallback<Void>(callback) {
                @Override
                public void callback(@Nullable final Void result) {
                    callback.onSuccess(null);
                }
            });
        } else {
            callback.onSuccess(null);
        }
    }

    private void processLinkRole(@Nullable final OptionValue linkRole, @NotNull final ImportMappingGroupModel model) {
        // Null means no link role was chosen and ignoreLinkRolesItem means the user opted out;
        // either case leaves the group's mappings untouched.
        if (linkRole != null && !linkRole.equals(ignoreLinkRolesItem)) {
            AttributeMetadata relationMetadata = findRelationMetadata(model);
            if (relationMetadata == null) {
                throw new IllegalStateException("Relation Metadata could not be loaded");
            }
            updateModelWithMappings(linkRole, model, relationMetadata);
        }
    }

    @Nullable
    private AttributeMetadata findRelationMetadata(@NotNull final ImportMappingGroupModel model) {
        // Linear search returning the first attribute whose id is exactly "relations", or null
        // when the group has none.
        ReadOnlyStrictList<AttributeMetadata> reqifAttributes = model.getReqifAttributes();
        for (AttributeMetadata attributeMetadata : reqifAttributes) {
            if (attributeMetadata.getId()
                    .equals("relations")) {
                return attributeMetadata;
            }
        }
        return null;
    }

    private void updateModelWithMappings(@NotNull final OptionValue linkRole, @NotNull final AbstractMappingGroupModel model, @NotNull final AttributeMetadata relationMetadata) {
        // Without configuration metadata nothing is added and nothing is thrown; a relations
        // attribute without allowed values, by contrast, throws.
        MetadataInformation configurationMetadataInformation = configuration.getMetadata();
        if (configurationMetadataInformation != null) {
            StrictList<OptionValue> allowedValues = relationMetadata.getAllowedValues();
            if (allowedValues != null) {
                // every ReqIF relation value is mapped to the selected link role
                StrictList<ValueMappingModel> valueMappingModels = new StrictListImpl<>();
                for (OptionValue reqIfOptionValue : allowedValues) {
                    ValueMappingModel valueMappingModel = new ValueMappingModel();
                    valueMappingModel.setDirection(true);
                    // Every mapping uses the same Cydevia value, so three ReqIF relation values
                    // give three mappings all pointing at one link role.
                    valueMappingModel.setCydeviaValue(linkRole.getId());
                    valueMappingModel.setReqIfValue(reqIfOptionValue.getId());
                    valueMappingModels.add(valueMappingModel);
                }
                // The new mapping is appended to the group's existing attribute mappings, and
                // initialize receives the relation metadata together with the configuration's
                // compatible types and attribute map.
                AttributeMappingModel attributeMappingModel = new AttributeMappingModel("relations", "linkedWorkItems", valueMappingModels, false);
                attributeMappingModel.initialize(relationMetadata, configurationMetadataInformation.getCompatibleTypes(), configurationMetadataInformation.getAttributeMap(), true, true);
                model.getAttributeMappings()
                        .add(attributeMappingModel);
            } else {
                throw new IllegalStateException("MetadataInformation of configuration could not be loaded");
            }
        }

    }

    @Override
    public void setDocumentTypes(@NotNull final ReadOnlyStrictList<SharedEnumOptionItem> documentTypes) {
        // The supplied list is not read; the document type stored in the configuration is selected
        // again, so a stored choice is reapplied whenever new options arrive.
        String documentType = configuration.getCydeviaConfiguration().getDocumentTypeId();
        if (documentType != null) {
            selectDocumentType(documentType);
        }
    }

    @NotNull
    public SpecificationConfigurationData getConfiguration() {
        return configuration;
    }

}
