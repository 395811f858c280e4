/*
 * Builds the panel where the user picks which date or boolean work item field gets flagged when
 * imported items change, and which mapped fields are ignored when checking for changes. The
 * constructor builds a title, a flag-field combo and an ignore-fields viewer, and stores both
 * choices straight into the shared SpecificationConfigurationData. The combo is filled
 * asynchronously from a FlagFieldsRequest, and a selection writes the chosen id back to the
 * parent. Ignore fields are kept in the parent as a set of ids. They are re-checked against the
 * currently mapped import fields whenever any attribute mapping changes, so ids whose mapping
 * disappears are dropped.
 */
package com.cydevia.alm.shared.reqif;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.impl.ScopeFactoryImpl;
import com.cydevia.alm.shared.api.model.PrototypeEnum;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.dataset.DataSetType;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.dataset.FieldImpl;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.dataset.FieldsRequest;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.dataset.QueryScope;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.enumeration.MultiLineViewerWithButton;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.render.RenderableUtil;
import com.cydevia.alm.shared.reqif.autoconfiguration.CustomFieldHelper;
import com.cydevia.alm.shared.reqif.metadata.AttributeMetadata;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.input.SharedCombo;
import com.cydevia.alm.shared.widget.item.SharedItem;
import com.cydevia.alm.shared.widget.item.SharedItemImplWithId;
import com.cydevia.alm.shared.widget.multi.MultiValueSelectorExtended;
import com.cydevia.alm.shared.widget.multi.MultiValueSelectorExtendedImpl;
import com.cydevia.alm.shared.widget.simple.SharedLabel;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.shared.ICallback;
import com.cydevia.core.util.types.DateOnly;
import com.cydevia.subterra.base.data.model.IPrimitiveType;
import com.cydevia.subterra.base.data.model.IType;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FlagModifiedWorkItemsPanel {
    
    
    
    @NotNull
    private UiContext context;
    @NotNull
    private final SharedPanel content;
    private SharedCombo<SharedItem> flagFieldCombo;
    private MultiLineViewerWithButton ignoreFieldsControl;
    
    @NotNull
    private final SpecificationConfigurationData parent;
    
    public FlagModifiedWorkItemsPanel(@NotNull UiContext context, @NotNull SpecificationConfigurationData parent) {
        this.context = context;
        this.parent = parent;
        // Width 400 and the style names only shape the layout; the title and the controls panel
        // are added in display order.
        this.content = context.create().composite().verticalPanel().setWidth(400).addStyleName("cydevia-reqif-well");
        this.content.add(createTitle());
        SharedPanel controlsPanel = context.create().composite().verticalPanel().addStyleName("cydevia-reqif-flag-field-selector");
        // The ignore-fields selector is created after the combo, and its creation already prunes
        // and renders the stored ignore ids.
        controlsPanel.add(createFlagFieldSelector());
        controlsPanel.add(createIgnoreFieldsSelector());
        this.content.add(controlsPanel);
        // Each attribute mapping of each group gets a listener, so changing any mapping re-filters
        // the stored ignore ids against the fields still mapped. For example, if the ids stored
        // are {a, b} and b is no longer mapped, the selected list becomes [a], the sizes differ,
        // and the parent is updated to {a}.
        for (AbstractMappingGroupModel mG : parent.getMappingGroups()) {
            for (AttributeMappingModel mp : mG.getAttributeMappings()) {
                mp.registerChangedListener(new ICallback<AttributeMetadata>() {
                    
                    @Override
                    public void callback(AttributeMetadata data) {
                        fireIgnoreFieldsValuesChanged(getSelectedIgnoreFields());
                    }
                });
            }
        }
    }
    
    public @NotNull SharedWidget getContent() {
        return content;
    }
    
    private @NotNull SharedLabel createTitle() {
        return context.create().simple()
                .label(context.localization().getString("dialog.reqif.mainConfiguration.flagModifiedWorkItemsTitle"))
                .addStyleName("cydevia-reqif-boldText");
    }
    
    private SharedWidget createFlagFieldSelector() {
        SharedPanel content = context.create().composite().verticalPanel().addStyleName("cydevia-reqif-deleteOption");
        this.flagFieldCombo = context.create().input().combo();
        content.add(context.create().simple().
                label(context.localization().getString("dialog.reqif.mainConfiguration.flagModifiedWorkItemsFieldComboLabel")).
                setStylePrimaryName("cydevia-rpe-ParameterEditor-parameterLabel"));
        content.add(flagFieldCombo);
        // Loading starts right away, so the combo shows a loading prompt until the server answers.
        loadFlagFieldComboItems();
        return content;
    }
    
    private SharedWidget createIgnoreFieldsSelector() {
        SharedPanel content = context.create().composite().verticalPanel();
        content.add(context.create().simple().
                label(context.localization().getString("dialog.reqif.mainConfiguration.flagModifiedWorkItemsIgnoreFieldsButtonLabel")).
                setStylePrimaryName("cydevia-rpe-ParameterEditor-parameterLabel"));
        // The viewer must be assigned before the call below, because a detected change calls
        // renderIgnoreFields, which writes into ignoreFieldsControl.
        ignoreFieldsControl = new MultiLineViewerWithButton(context, new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                showSelectIgnoreFieldsDialog();
            }
        });
        content.add(ignoreFieldsControl.getWidget());
        // Runs the pruning described in the constructor once at creation, so ids stored in the
        // parent that match no mapped field are removed up front.
        fireIgnoreFieldsValuesChanged(getSelectedIgnoreFields());
        // Renders even when the pruning found no change, since fireIgnoreFieldsValuesChanged only
        // renders after it updates the parent.
        renderIgnoreFields();
        return content;
    }
    
    private void showSelectIgnoreFieldsDialog() {
        final MultiValueSelectorExtended<FieldImpl> selector = new MultiValueSelectorExtendedImpl<FieldImpl>(context);
        // Offers only the fields mapped for import, preselects the current ignore fields, and uses
        // an empty default.
        selector.setAvailable(getMappedFields());
        selector.setSelected(getSelectedIgnoreFields());
        selector.setDefault(new ImmutableStrictList<FieldImpl>());
        selector.setSize(700, 540);
        selector.show(content, new Runnable() {
            @Override
            public void run() {
                // Cancelling the dialog leaves the parent untouched; only a confirmed selection is
                // stored.
                if (selector.wasConfirmed()) {
                    fireIgnoreFieldsValuesChanged(selector.getSelected());
                }
            }
        });
    }
    
    /**
     * Turns the fields into an id set and compares it with the ignore ids stored in the parent as
     * an unordered set. Null stored with no ids, or the same ids in any order, counts as
     * unchanged. Otherwise the new set is stored, with an empty set saved as null, and the viewer
     * is re-rendered.
     */
    private void fireIgnoreFieldsValuesChanged(@NotNull ImmutableStrictList<FieldImpl> fields) {
        Set<String> ids = new HashSet<String>();
        for (FieldImpl field : fields) {
            ids.add(field.id());
        }
        boolean isNotChanged = (parent.getFlagModifiedWorkItemsIgnoreFields() == null && ids.isEmpty()) ||
                (parent.getFlagModifiedWorkItemsIgnoreFields() != null && ids.containsAll(parent.getFlagModifiedWorkItemsIgnoreFields()) &&
                        ids.size() == parent.getFlagModifiedWorkItemsIgnoreFields().size());
        if (!isNotChanged) {
            // An empty selection is stored as null, which keeps the null-versus-empty check above
            // consistent.
            parent.setFlagModifiedWorkItemsIgnoreFields(ids.isEmpty() ? null : ids);
            renderIgnoreFields();
        }
    }
    
    private void renderIgnoreFields() {
        ignoreFieldsControl.setHtml(RenderableUtil.renderIterable(context, getSelectedIgnoreFields(), ", ").gwt());
    }
    
    /**
     * Collects one field per attribute mapping in import groups. The id is the generated custom
     * field id when a custom field is to be created, otherwise the mapped Cydevia id. Mappings
     * with no id are skipped. The label comes from the compatible field whose id matches; failing
     * that, it is the custom field name or the bare id.
     */
    @NotNull
    private ImmutableStrictList<FieldImpl> getMappedFields() {
        Set<FieldImpl> mappedFields = new HashSet<FieldImpl>();
        for (AbstractMappingGroupModel mappingGroup : parent.getMappingGroups()) {
            if (!mappingGroup.isForImport()) {
                continue;
            }
            for (AttributeMappingModel mapping : mappingGroup.getAttributeMappings()) {
                String cydeviaId = mapping.isNeedToCreateCustomField() ?
                        CustomFieldHelper.createCustomFieldId(mapping.getCustomFieldName()) : mapping.getCydeviaId();
                if (cydeviaId == null) {
                    continue;
                }
                StrictList<AttributeMetadata> compatibleFields = mapping.getCompatibleFields();
                boolean found = false;
                if (compatibleFields != null) {
                    for (AttributeMetadata attributeMetadata : compatibleFields) {
                        if (cydeviaId.equals(attributeMetadata.getId())) {
                            mappedFields.add(new FieldImpl(attributeMetadata.getId(), attributeMetadata.getLabel(), null));
                            found = true;
                            break;
                        }
                    }
                }
                if (!found) {
                    mappedFields.add(new FieldImpl(cydeviaId, mapping.isNeedToCreateCustomField() ? mapping.getCustomFieldName() : cydeviaId, null));
                }
            }
        }
        // The fields are gathered in a HashSet, so the order of the returned list is not the order
        // in which mappings were visited.
        return new ImmutableStrictList<FieldImpl>(mappedFields);
    }
    
    @NotNull
    private ImmutableStrictList<FieldImpl> getSelectedIgnoreFields() {
        StrictList<FieldImpl> result = new StrictListImpl<FieldImpl>();
        if (parent.getFlagModifiedWorkItemsIgnoreFields() == null) {
            return result.toImmutable();
        }
        // Keeps only stored ids that match a currently mapped field, in the stored set's iteration
        // order, and returns the mapped FieldImpl so its label is used. The labelled continue
        // moves to the next stored id as soon as one match is found.
        selected: for (String selectedFieldId : parent.getFlagModifiedWorkItemsIgnoreFields()) {
            for (FieldImpl mappedField : getMappedFields()) {
                if (selectedFieldId.equals(mappedField.id())) {
                    result.add(mappedField);
                    continue selected;
                }
            }
        }
        return result.toImmutable();
    }
    
    private void loadFlagFieldComboItems() {
        flagFieldCombo.setPrompt(context.localization().getString("definition.loading"));
        // Fields are queried on work items of the project from the parent's init data.
        QueryScope queryScope = new QueryScope(
                new ScopeFactoryImpl().project(parent.getInitData()
                        .getProjectId()), new DataSetType(PrototypeEnum.WorkItem), false);
        
        context.service().universalService().initialize(
                new FlagFieldsRequest(queryScope, parent.getFlagModifiedWorkItemsField()),
                new RPCCallback<FieldsRequest>() {
                    
                    @Override
                    public void callback(FieldsRequest result) {
                        // The selection handler is attached before the initial select. If select
                        // fires selection events, the preselected field id is written back to the
                        // parent as well.
                        flagFieldCombo.setItems(result.getFields());
                        flagFieldCombo.addSelectionChangedHandler(new SharedEventHandler() {
                            
                            @Override
                            public void handle(@Nullable SharedEvent event) {
                                SharedItem selectedItem = flagFieldCombo.getSelectedItem();
                                // An item without an id, such as a placeholder entry, clears the
                                // flag field in the parent.
                                parent.setFlagModifiedWorkItemsField(selectedItem instanceof SharedItemImplWithId ?
                                        ((SharedItemImplWithId) selectedItem).getId() : null);
                            }
                        });
                        flagFieldCombo.select(result.getFieldToSelect());
                    }
                });
    }
    
    /**
     * Field request that narrows the server's field list to editable date-only, date and boolean
     * fields, leaving out the autoSuspect field.
     */
    @SuppressWarnings("serial")
    public static class FlagFieldsRequest extends FieldsRequest {
        
        /**
         * No-argument constructor for instantiation without parameters, such as deserialization;
         * it leaves the scope and field unset.
         */
        @SuppressWarnings("unused")
        private FlagFieldsRequest() {
        }
        
        public FlagFieldsRequest(@NotNull QueryScope scope, @Nullable String field) {
            super(scope, field, true);
            // Read-only fields are excluded because the panel's fields are ones written on flagged
            // work items.
            excludeReadOnlyFields = true;
        }
        
        @Override
        @GwtIncompatible
        protected boolean isAllowedFieldType(@Nullable IType type) {
            // Only primitive types qualify, and only when their type name equals the class name of
            // DateOnly, Date or Boolean; any other type, including null, is rejected.
            if (type instanceof IPrimitiveType) {
                IPrimitiveType primitiveType = (IPrimitiveType) type;
                String typeName = primitiveType.getTypeName();
                return Arrays.asList(DateOnly.class.getName(), Date.class.getName(), Boolean.class.getName()).contains(typeName);
            } else {
                return false;
            }
        }
        
        @Override
        protected boolean shouldCollectFromAllSubtypes() {
            return false;
        }
        
        @Override
        public @NotNull ImmutableStrictList<SharedItem> getFields() {
            StrictList<SharedItem> fields = new StrictListImpl<SharedItem>();
            for (SharedItem it : super.getFields()) {
                // The field with id autoSuspect is filtered out of the items the superclass
                // returns; every other item is kept in order.
                if (it instanceof SharedItemImplWithId && "autoSuspect".equals(((SharedItemImplWithId) it).getId())) {
                    continue;
                }
                fields.add(it);
            }
            return fields.toImmutable();
        }
    }
}
