/*
 * Builds the auto-configuration panel that maps specification configurations to work item types,
 * document types and link roles, grouped by target space. getUiProxy must run first: it creates
 * one space-level item per distinct space, then a document item under each space for every
 * configuration, reports the initial type changes, draws a sorted tree and asks the server for the
 * project's document types, which arrive later and are pushed into every space item. changeModel
 * later asks each space item to update its configuration and completes once all have answered.
 * typeWasChange turns the enabled document items into change data for the registered callback.
 * DocumentTypesRequest is the object that makes the server round trip.
 */
package com.cydevia.alm.shared.reqif.autoconfiguration;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.eo.EnumOption;
import com.cydevia.alm.shared.api.model.eo.internal.InternalEnumOption;
import com.cydevia.alm.shared.api.model.eo.internal.SharedEnumOptionItem;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.shared.reqif.AbstractMappingGroupModel;
import com.cydevia.alm.shared.reqif.ImportMappingGroupModel;
import com.cydevia.alm.shared.reqif.OptionValue;
import com.cydevia.alm.shared.reqif.SpecificationConfigurationData;
import com.cydevia.alm.shared.reqif.SpecificationConfigurationsData;
import com.cydevia.alm.shared.reqif.TypeItem;
import com.cydevia.alm.shared.reqif.metadata.AttributeMetadata;
import com.cydevia.alm.shared.reqif.metadata.TypeMetadata;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.simple.SharedLabel;
import com.cydevia.alm.shared.widget.tree.SharedTree;
import com.cydevia.alm.shared.widget.tree.SharedTreeItem;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.shared.ICallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MultiTypeMapping implements AutoConfigurationPart, MultiTypeMappingContainer {

    public static final String WORK_ITEM_TYPE_DEBUG_ID = "WorkItemTypeCombo";
    public static final String DOCUMENT_TYPE_DEBUG_ID = "DocumentTypeCombo";
    public static final String LINK_ROLE_DEBUG_ID = "LinkRoleCombo";
    @NotNull
    private final ReadOnlyStrictList<TypeMetadata> cydeviaTypes;
    @NotNull
    private final ReadOnlyStrictList<OptionValue> linkRoles;
    @NotNull
    private final StrictMap<String, MultiTypeMappingItem> dataModel;
    @Nullable
    private final TypeItem defaultType;
    @NotNull
    private final String defaultLinkRoleLabel;
    /**
     * Read twice per getUiProxy call: once to create the spaces, once to attach the document
     * items.
     */
    @NotNull
    private SpecificationConfigurationsData localSpecificationConfigurationsData;

    /**
     * Stays null until setChangeTypeCallback is called; while null, typeWasChange does nothing.
     */
    @Nullable
    private ICallback<ReadOnlyStrictList<ChangeTypeData>> changeTypeCallback;

    /**
     * The client builds it with a project id, the server runs initialize to fill documentTypes,
     * and the filled copy comes back in the RPC callback in getUiProxy.
     */
    public static final class DocumentTypesRequest implements CanBeInitializedOnServer {

        private String projectId;

        @NotNull
        private StrictList<SharedEnumOptionItem> documentTypes = new StrictListImpl<SharedEnumOptionItem>();

        @SuppressWarnings("unused")
        private DocumentTypesRequest() { /* GWT serialization */ }

        public DocumentTypesRequest(@NotNull String projectId) {
            this.projectId = projectId;
        }

        @Override
        @GwtIncompatible
        public void initialize(@NotNull InternalReadOnlyTransaction transaction) {
            // Every option returned is cast to InternalEnumOption, so the transaction must hand
            // back that implementation or the cast fails.
            IterableWithSize<EnumOption> types = transaction.documents()
                    .types()
                    .forProject(projectId)
                    .options();
            for (EnumOption type : types) {
                documentTypes.add(((InternalEnumOption) type).asSharedItem());
            }
        }

    }

    /**
     * Transient, so it is not serialized with the object; it only turns mapping items into change
     * data.
     */
    @NotNull
    private transient AutoChangeTypeDataInitializer typeDataInitializer = new AutoChangeTypeDataInitializer();
    static final String DIFFERENT_TYPES = "0";
    static final String IGNORE_LINKS = "1";
    static final String DIFFERENT_LINKS = "0";

    public MultiTypeMapping(@NotNull SpecificationConfigurationsData localConfigurationsData,
                            @NotNull ReadOnlyStrictList<TypeMetadata> workItemTypes,
                            @Nullable TypeItem defaultType, @NotNull String defaultLinkRoleLabel) {
        // Only the link roles are computed here; the space and document items are built later in
        // getUiProxy, when a UI context is available.
        localSpecificationConfigurationsData = localConfigurationsData;
        dataModel = new StrictMapImpl<String, MultiTypeMappingItem>();
        this.defaultType = defaultType;
        this.defaultLinkRoleLabel = defaultLinkRoleLabel;
        cydeviaTypes = workItemTypes;
        linkRoles = compileLinkRoleOptionValues(workItemTypes);
    }



    @NotNull
    private StrictList<OptionValue> compileLinkRoleOptionValues(@NotNull ReadOnlyStrictList<TypeMetadata> workItemTypes) {
        StrictList<OptionValue> linkRoleItems = new StrictListImpl<OptionValue>();
        for (TypeMetadata typeMetadata : workItemTypes) {
            ImmutableStrictList<AttributeMetadata> content = typeMetadata.getContent();
            for (AttributeMetadata attributeMetadata : content) {
                if ("linkedWorkItems".equals(attributeMetadata.getId())) {
                    StrictList<OptionValue> allowedValues = attributeMetadata.getAllowedValues();
                    if (allowedValues != null && allowedValues.size() > 0) {
                        linkRoleItems.addAll(allowedValues);
                        return linkRoleItems;
                    }
                }
            }
        }
        return linkRoleItems;
    }

    @Override
    public void typeWasChange() {
        if (changeTypeCallback != null) {
            changeTypeCallback.callback(typeDataInitializer.getChangeTypeDatas(getDocumentItemMapping().values()));
        }
    }

    /**
     * Adds only one level: the sub-items' own children are not put into the tree.
     */
    private void generateTreeSubItemsFromModel(@NotNull UiContext context, @NotNull MultiTypeMappingItem parentItem, @NotNull SharedTreeItem treeItem) {
        for (MultiTypeMappingItem item : parentItem.getSubItems()) {
            SharedTreeItem subTreeItem = context.create().tree().item();
            subTreeItem.setWidget(item.getContent());
            treeItem.addItem(subTreeItem);
        }
    }

    @NotNull
    @Override
    public SharedPanel getUiProxy(@NotNull UiContext context) {
        SharedPanel result = context.create().composite().verticalPanel();

        SharedLabel labelCaption = context.create().simple().label(
                context.localization().getString("dialog.reqif.autoConfigureDialog.panelLabel")
        ).addStyleName("cydevia-reqif-panelTitle");
        labelCaption.setHeight(25);
        result.add(labelCaption);

        // Built here, but used as the first column header in the header row below.
        SharedLabel labelHeader = context.create().simple().label(
                context.localization().getString("dialog.reqif.autoConfigureDialog.spaceLabel")
        ).addStyleName("cydevia-reqif-spaceLabel");

        initializeDataModel(context);
        typeWasChange();

        // The header row has four columns: space, work item type, document type and link role.
        result.add(context.create().composite().verticalPanel().addStyleName("cydevia-reqif-well").
                add(context.create().composite().horizontalPanel().
                                add(labelHeader).
                                add(context.create().simple().label(
                                        context.localization().getString("dialog.reqif.autoConfigureDialog.workItemLabel")).
                                        addStyleName("type-label")).
                                add(context.create().simple().label(
                                        context.localization().getString("administration.doorsautomapping.documentType")).
                                        addStyleName("type-label")).
                    add(context.create().simple().label(
                                                context.localization().getString("dialog.reqif.autoConfigureDialog.linkRoleLabel")).
                                                addStyleName("type-label")
                )).
                add(generateContentFromModel(context))
        );

        // This call is asynchronous, so the panel is returned before the document types arrive.
        // Only the space-level items in dataModel receive them.
        context.service().universalService().initialize(new DocumentTypesRequest(context.currentProjectId()), new RPCCallback<DocumentTypesRequest>() {

            @Override
            public void callback(DocumentTypesRequest result) {
                for (MultiTypeMappingItem typeMappingItem : dataModel.values()) {
                    typeMappingItem.setDocumentTypes(result.documentTypes);
                }
            }

        });

        return result;
    }

    @NotNull
    private SharedTree generateContentFromModel(@NotNull UiContext context) {
        SharedTree mappingTree = context.create().tree().plain();
        mappingTree.setScrollOnSelectEnabled(false);
        // Copies the values into a list so they can be sorted without touching the map; the order
        // comes from MultiTypeMappingItem's natural ordering.
        List<MultiTypeMappingItem> spaceMappings = new ArrayList<MultiTypeMappingItem>(dataModel.values());

        Collections.sort(spaceMappings);
        for (MultiTypeMappingItem item : spaceMappings) {
            SharedTreeItem treeItem = context.create().tree().item();
            treeItem.setWidget(item.getContent());
            generateTreeSubItemsFromModel(context, item, treeItem);
            mappingTree.addItem(treeItem);
        }

        return mappingTree;
    }

    /**
     * Spaces must exist before the document items, because each document item looks up its parent
     * space by name.
     */
    private void initializeDataModel(@NotNull UiContext context) {
        initializeSpaces(context);
        for (SpecificationConfigurationData specificationConfigurationData : localSpecificationConfigurationsData.getConfigurations()) {
            // initializeSpaces has just added every configured space, so this lookup finds a
            // parent. The item returned by loadDocumentItem is not kept here.
            MultiTypeMappingItem parentSpace = ObjectUtils.notNull(dataModel.get(specificationConfigurationData.getCydeviaConfiguration().getSpace()));
            loadDocumentItem(context, parentSpace, specificationConfigurationData);
        }
    }

    /**
     * The item is created disabled when the import groups cannot be auto-configured. When a
     * configured type is found, it is preselected.
     */
    private MultiTypeMappingItem loadDocumentItem(@NotNull UiContext context, @NotNull MultiTypeMappingItem space,
            @NotNull SpecificationConfigurationData specificationConfigurationData) {
        StrictList<ImportMappingGroupModel> importGroups = loadImportMappingGroups(specificationConfigurationData);
        TypeItem configuredType = loadConfiguredType(importGroups);
        MultiTypeMappingItem subItem = new DocumentTypeMappingItem(context, specificationConfigurationData,
                this, space,
                specificationConfigurationData.getCydeviaConfiguration().getDocument(), !canAutoconfigure(importGroups));
        if (configuredType != null) {
            subItem.selectWorkItemType(configuredType);
        }
        return subItem;
    }

    /**
     * True only with exactly one non-heading group and at most one heading group. For example,
     * [heading, normal] gives true; [normal, normal] gives false at the second group; [heading]
     * alone or an empty list gives false.
     */
    private boolean canAutoconfigure(@NotNull StrictList<ImportMappingGroupModel> importGroups) {
        boolean foundHeadingType = false;
        boolean foundNormalType = false;
        for (ImportMappingGroupModel model : importGroups) {
            if (model.isHeading()) {
                if (foundHeadingType) {
                    return false;
                }
                foundHeadingType = true;
            } else {
                if (foundNormalType) {
                    return false;
                }
                foundNormalType = true;
            }
        }

        return foundNormalType;
    }

    /**
     * Returns the type of the first non-heading group that has a Cydevia type id, or null if
     * there is none.
     */
    @Nullable
    private TypeItem loadConfiguredType(@NotNull StrictList<ImportMappingGroupModel> importGroups) {
        for (ImportMappingGroupModel model : importGroups) {
            if (!model.isHeading()) {
                if (model.getCydeviaTypeId() != null) {
                    return model.getVariableType();
                }
            }
        }

        return null;
    }

    @NotNull
    private StrictList<ImportMappingGroupModel> loadImportMappingGroups(
            @NotNull SpecificationConfigurationData specificationConfigurationData) {
        StrictList<ImportMappingGroupModel> importMappingGroups = new StrictListImpl<ImportMappingGroupModel>();
        for (AbstractMappingGroupModel model : specificationConfigurationData.getMappingGroups()) {
            if (model instanceof ImportMappingGroupModel) {
                importMappingGroups.add((ImportMappingGroupModel) model);
            }
        }
        return importMappingGroups;
    }

    @Override
    public void refresh() {
    }

    @Override
    public void changeModel(@NotNull final RPCCallback<Void> callback) {
        final int[] waitingFor = {dataModel.values().size()};
        RPCCallback<Void> doneCallback = new RPCCallback<Void>(callback) {

            @Override
            public void callback(Void result) {
                if (--waitingFor[0] == 0) {
                    callback.onSuccess(null);
                }
            }

        };

        // Without this check, an empty model would never count down to zero and the caller would
        // wait forever.
        if (dataModel.values().isEmpty()) {
            callback.onSuccess(null);
            return;
        }

        for (MultiTypeMappingItem mapping : dataModel.values()) {
            mapping.updateConfiguration(doneCallback);
        }
    }

    @Override
    public void setChangeTypeCallback(ICallback<ReadOnlyStrictList<ChangeTypeData>> changeTypeCallback) {
        this.changeTypeCallback = changeTypeCallback;
    }

    @Override
    public void changeTypeHandler(ReadOnlyStrictList<ChangeTypeData> changeTypeDatas) {
    }



    /**
     * Duplicate spaces are skipped by the containsKey check, so each space gets exactly one item.
     * Each item has no parent and starts with the shared types, link roles, default type and
     * default link role.
     */
    private void initializeSpaces(@NotNull UiContext context) {
        for (SpecificationConfigurationData specificationConfigurationData : localSpecificationConfigurationsData.getConfigurations()) {
            String space = specificationConfigurationData.getCydeviaConfiguration().getSpace();
            if (!dataModel.containsKey(space)) {
                MultiTypeMappingItem spaceItem = new MultiTypeMappingItem(context, this, null, space, false);
                spaceItem.setWorkItemTypes(cydeviaTypes);
                spaceItem.setLinkRoles(linkRoles);
                spaceItem.selectWorkItemType(defaultType);
                spaceItem.selectLinkRoleItem(defaultLinkRoleLabel);
                dataModel.put(space, spaceItem);
            }
        }
    }

    @NotNull
    private StrictMap<String, MultiTypeMappingItem> getDocumentItemMapping() {
        StrictMap<String, MultiTypeMappingItem> result = new StrictMapImpl<String, MultiTypeMappingItem>();
        for (MultiTypeMappingItem item : dataModel.values()) {
            for (MultiTypeMappingItem subItem : item.getSubItems()) {
                if (!subItem.isDisabled()) {
                    result.put(subItem.getName(), subItem);
                }
            }
        }
        return result;
    }

    @Override
    public void registerValidationListener(@NotNull ICallback<Boolean> validationCallback) {

    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public void enableValidation() {

    }

}
