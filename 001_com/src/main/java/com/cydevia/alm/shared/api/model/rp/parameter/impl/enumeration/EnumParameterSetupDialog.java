/*
 * Lets a user pick a scope, a work item type and an enumeration for an enum parameter, and writes
 * the choice back to the parameter on OK. A scope change rewrites the parameter's reference and
 * reloads the type list. Filling the types combo triggers a reload of the enumeration list.
 * Selecting an enumeration puts that enumeration's optional editor into a reserved panel row. Each
 * load goes to the server through the universal service and fills its combo in a callback; while a
 * load is pending, the combo holds only a loading placeholder and OK is disabled. Listeners are
 * muted during programmatic fills and then called once directly, so each step runs exactly once.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl.enumeration;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.model.eo.EnumerationReference;
import com.cydevia.alm.shared.api.model.eo.internal.SharedEnumerationItem;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.ParameterEditor;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.ParameterEditorCallback;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.ParameterSetupDialog;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.button.SharedCheckbox;
import com.cydevia.alm.shared.widget.input.SharedCombo;
import com.cydevia.alm.shared.widget.input.SharedInput;
import com.cydevia.alm.shared.widget.input.scope.SharedScopeSelector;
import com.cydevia.alm.shared.widget.item.SharedItem;
import com.cydevia.alm.shared.widget.item.SharedItemImplWithId;
import com.cydevia.alm.ui.client.rpc.RPCCallback;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * UI for editing options of enum parameters
 */
public class EnumParameterSetupDialog extends ParameterSetupDialog<EnumParameterImpl> {

    public static final String TYPES_COMBO_DEBUG_ID = "cydevia-EnumParameterSetup-typesCombo";
    public static final String ENUM_COMBO_DEBUG_ID = "cydevia-EnumParameterSetup-enumCombo";
    public static final String OPT_EDITOR_DEBUG_ID = "cydevia-EnumParameterSetup-optionalEditor";
    public static final String ALLOW_NO_VALUES_DEBUG_ID = "cydevia-EnumParameterSetup-allowNoValue";
    public static final String ALLOW_MULTIPLE_VALUES_DEBUG_ID = "cydevia-EnumParameterSetup-allowMultipleValues";

    /**
     * Selection handler with an isActive switch: handle(event) ignores the event and forwards to
     * handle() only while active, so code that fills a combo can mute it, then call handle()
     * itself once the combo holds its final selection.
     */
    private abstract static class SharedEventHandlerAdapter implements SharedEventHandler {

        boolean isActive = true;

        @Override
        public final void handle(@Nullable SharedEvent event) {
            if (isActive) {
                handle();
            }
        }

        protected abstract void handle();

    }

    private SharedCombo<SharedItem> typesCombo;
    private SharedEventHandlerAdapter typesComboListener;
    private SharedCombo<SharedItem> enumCombo;
    private SharedEventHandlerAdapter enumComboListener;
    /**
     * Panel row reserved for the optional editor; createEnumerationSection sets it and the enum
     * combo listener replaces that row in place.
     */
    private int queryRowIndex;
    private SharedCheckbox allowMultipleValues;
    private SharedCheckbox allowNoValue;
    /**
     * Editor supplied by the most recently handled enumeration item, or null; the enum listener
     * overwrites it on every real enumeration selection.
     */
    private SharedInput optionalEditor;
    private SharedScopeSelector scopeSelector;

    /**
     * Created lazily and then reused, so the listeners can recognise the placeholder by identity
     * (item == getLoadingItem()).
     */
    private SharedItem loading;

    /**
     * The checkboxes used below are created in initialize(), so they must exist once super
     * returns; loadTypes then starts the first server round trip.
     */
    public EnumParameterSetupDialog(@NotNull EnumParameterImpl parameter, @NotNull UiContext context, @NotNull ParameterEditorCallback callback) {
        super(parameter, context, callback);
        this.dialog.setWidth(460);
        this.dialog.setHeight(440);
        allowMultipleValues.setValue(parameter.getAllowMultipleValues());
        allowNoValue.setValue(parameter.allowNoValue);
        loadTypes();
    }

    /**
     * Every widget that createEnumerationSection adds to the panel is created here, before
     * super.initialize() runs.
     */
    @Override
    protected void initialize() {
        createScopeSelector();
        createTypesCombo();
        createEnumCombo();
        allowMultipleValues = context.create().button().checkbox()
                .setLabel(context.localization().getString("richpages.parameterSetupDialog.allowMultipleValues"))
                .ensureDebugId(ALLOW_MULTIPLE_VALUES_DEBUG_ID);
        allowNoValue = context.create().button().checkbox()
                .setLabel(context.localization().getString("richpages.parameterSetupDialog.allowNoValues"))
                .ensureDebugId(ALLOW_NO_VALUES_DEBUG_ID);

        super.initialize();
    }

    /**
     * Replaces the combo's items with the single loading placeholder and selects it. OK is
     * disabled only if it exists yet, which allows calls during initialize. The listener is muted
     * so the reset does not start a reload, and the finally block re-enables it even if setItems
     * throws.
     */
    private void flushCombo(@NotNull SharedCombo<SharedItem> combo, @NotNull SharedEventHandlerAdapter comboListener) {
        if (okButton != null) {
            okButton.setEnabled(false);
        }
        comboListener.isActive = false;
        try {
            combo.setItems(new StrictListImpl<SharedItem>(getLoadingItem()).toImmutable());
            combo.selectByIndex(0);
        } finally {
            comboListener.isActive = true;
        }
    }

    @NotNull
    private SharedItem getLoadingItem() {
        if (loading == null) {
            loading = ParameterEditor.createLoadingItem(context).get(0);
        }
        return loading;
    }

    private void createScopeSelector() {
        // The override lets the selector switch this dialog's modality.
        scopeSelector = new SharedScopeSelector(context, parameter.currentScope, parameter.getSelectedScope()) {

            @Override
            protected void setOuterDialogModal(boolean modal) {
                EnumParameterSetupDialog.this.dialog.setModal(modal);
            }

        };
        // The reference is rewritten before loadTypes runs, because loadTypes reads the scope from
        // the parameter's reference.
        scopeSelector.addSelectionChangedHandler(new SharedEventHandlerAdapter() {
            @Override
            public void handle() {
                setScopeToReference();
                loadTypes();
            }
        });
    }

    /**
     * Returns the id of a real type item and null for the All or Generic sentinel. Any other
     * selection, such as the loading placeholder or a plain fallback item, yields the type stored
     * in the parameter's reference. As a result, a reload started while the combo is flushed still
     * asks for the previous type.
     */
    @Nullable
    private String getSelectedType() {
        SharedItem selectedItem = typesCombo.getSelectedItem();
        if (selectedItem instanceof EnumTypesRequest.Item) {
            return ((EnumTypesRequest.Item) selectedItem).getId();
        }
        if (EnumTypesRequest.getItemAll(context.localization()) != selectedItem
                && EnumTypesRequest.getItemGeneric(context.localization()) != selectedItem) {
            return parameter.getEnumerationReference().type();
        }
        return null;
    }

    private boolean isAllSelected() {
        if (typesCombo.getSelectedItem() == EnumTypesRequest.getItemAll(context.localization())) {
            return true;
        }
        return false;
    }

    /**
     * Scope and type are captured before the flush, because afterwards the combo holds only the
     * loading item. The callback ignores a result whose scope does not equal the captured one.
     */
    private void loadTypes() {
        final Scope currentScope = parameter.getEnumerationReference().scope();
        final String currentType = getSelectedType();
        flushCombo(typesCombo, typesComboListener);
        EnumTypesRequest request = new EnumTypesRequest(currentScope, currentType);
        context.service().universalService().initialize(request, new RPCCallback<EnumTypesRequest>() {

            @Override
            public void callback(EnumTypesRequest result) {
                if (!currentScope.equals(result.scope())) {
                    return;
                }
                typesLoaded(result);
            }
        });
    }

    /**
     * Shows All, Generic and the returned types. It selects the server's current item or, if there
     * is none, All when the parameter loads for all types and Generic otherwise. The fill is
     * muted; the direct handle() call afterwards starts loadEnums for the chosen entry.
     */
    private void typesLoaded(@NotNull EnumTypesRequest result) {
        typesComboListener.isActive = false;
        try {
            typesCombo.setItems(result.result(context.localization()));
            SharedItem itemForSelect = result.getCurrentItem();
            if (itemForSelect == null) {
                if (parameter.loadForAllTypes) {
                    itemForSelect = EnumTypesRequest.getItemAll(context.localization());
                } else {
                    itemForSelect = EnumTypesRequest.getItemGeneric(context.localization());
                }
            }
            typesCombo.select(itemForSelect);
        } finally {
            typesComboListener.isActive = true;
        }
        typesComboListener.handle();
    }

    private void createTypesCombo() {
        typesCombo = context.create().input().<SharedItem> combo().ensureDebugId(TYPES_COMBO_DEBUG_ID);
        // Does nothing for the loading placeholder. Otherwise it takes an id only from items that
        // carry one, notes whether the All sentinel is chosen, and requests the enumerations.
        typesCombo.addSelectionChangedHandler(typesComboListener = new SharedEventHandlerAdapter() {

            @Override
            public void handle() {
                SharedItem item = typesCombo.getSelectedItem();
                if (item == getLoadingItem()) {
                    return;
                }
                String id = null;
                if (item instanceof SharedItemImplWithId<?>) {
                    id = ((SharedItemImplWithId<?>) item).getId();
                }
                boolean allTypes = item == EnumTypesRequest.getItemAll(context.localization());
                loadEnums(id, allTypes);
            }

        });
        // The combo stays in the loading state until the first loadTypes result arrives.
        flushCombo(typesCombo, typesComboListener);
    }

    /**
     * Falls back to the parameter's stored reference when no enumeration item is selected, as
     * while loading, so the earlier choice can be reselected after a reload.
     */
    @NotNull
    private EnumerationReference getSelectedEnum() {
        SharedItem selectedItem = enumCombo.getSelectedItem();
        if (selectedItem instanceof SharedEnumerationItem) {
            return ((SharedEnumerationItem) selectedItem).getReference();
        }

        return parameter.getEnumerationReference();
    }

    /**
     * The enumeration to reselect is captured before the flush. A null scope from the selector
     * means the parameter's current scope. The callback drops the result if the selected type or
     * the All flag has changed since the request, so only the latest type choice fills the combo.
     */
    private void loadEnums(@Nullable final String subtype, final boolean allTypes) {
        final EnumerationReference currentEnumReference = getSelectedEnum();
        Scope selectedScope = scopeSelector.getSelectedScope();
        if (selectedScope == null) {
            selectedScope = parameter.currentScope;
        }

        flushCombo(enumCombo, enumComboListener);
        context.service().universalService().initialize(new EnumRequest(selectedScope, subtype, allTypes), new RPCCallback<EnumRequest>() {

            @Override
            public void callback(EnumRequest result) {
                if (!StringUtils.areEqual(subtype, getSelectedType())
                        || isAllSelected() != allTypes) {
                    return;
                }
                enumsLoaded(currentEnumReference, result);
            }
        });
    }

    /**
     * Reselects the first item whose reference matches the previous one by isSameObjectBasedEnum,
     * or else the first entry. The direct listener call installs that item's optional editor, so
     * optionalEditor is current only afterwards. The previous value is written into it only when a
     * match was found. OK is enabled last.
     */
    private void enumsLoaded(@NotNull EnumerationReference currentEnumReference, @NotNull EnumRequest result) {
        enumComboListener.isActive = false;
        SharedEnumerationItem itemToSelect = null;
        try {
            for (SharedEnumerationItem enumItem : result.getItems()) {
                if (enumItem.getReference().isSameObjectBasedEnum(currentEnumReference)) {
                    itemToSelect = enumItem;
                    break;
                }
            }

            enumCombo.setItems(result.getItems().toImmutable());
            if (itemToSelect != null) {
                enumCombo.select(itemToSelect);
            } else {
                enumCombo.selectByIndex(0);
            }
        } finally {
            enumComboListener.isActive = true;
        }
        enumComboListener.handle();
        if (optionalEditor != null && itemToSelect != null) {
            optionalEditor.ensureDebugId(OPT_EDITOR_DEBUG_ID).setValue(EnumerationReference.getObjectBaseEnumValue(currentEnumReference.id()));
        }
        okButton.setEnabled(true);
    }

    /**
     * Rebuilds the parameter's reference for the selected scope, or for the parameter's current
     * scope when the selector has none. currentScopeIsUsed records which of the two applied.
     */
    private void setScopeToReference() {
        EnumerationReference enumerationReference = parameter.getEnumerationReference();
        Scope selectedScope = scopeSelector.getSelectedScope();
        parameter.currentScopeIsUsed = (selectedScope == null);
        EnumerationReference newEnumerationReference = enumerationReference.createReferenceForScope(selectedScope == null ? parameter.currentScope
                : selectedScope);
        parameter.setEnumerationReference(newEnumerationReference);

    }

    private void createEnumCombo() {
        enumCombo = context.create().input().<SharedItem> combo().ensureDebugId(ENUM_COMBO_DEBUG_ID).emptySelectionIsProhibited();
        // Ignores anything that is not an enumeration item, such as the placeholder. It puts the
        // item's editor, labelled with its field name, into the reserved row, or an empty label
        // when either is missing.
        enumCombo.addSelectionChangedHandler(enumComboListener = new SharedEventHandlerAdapter() {

            @Override
            public void handle() {
                SharedItem item = enumCombo.getSelectedItem();

                if (!(item instanceof SharedEnumerationItem)) {
                    return;
                }

                SharedEnumerationItem enumItem = (SharedEnumerationItem) item;
                optionalEditor = enumItem.getOptionalEditor(context);
                String optionalFieldName = enumItem.getOptionalFieldName();
                if (optionalEditor != null && optionalFieldName != null) {
                    panel.replace(queryRowIndex, optionalFieldName, optionalEditor);
                } else {
                    panel.replace(queryRowIndex, "", context.create().simple().label(""));
                }
            }
        });

        flushCombo(enumCombo, enumComboListener);
    }

    @Override
    protected void createContent() {
        createEnumerationSection();
        dialog.setContent(panel);
    }

    /**
     * Row order sets the layout; the empty fourth row's index is kept so the optional editor can
     * replace it later.
     */
    private void createEnumerationSection() {
        panel.add(context.localization().getString("definition.scope"), scopeSelector.getUiProxy(context));
        panel.add(context.localization().getString("richpages.parameterSetupDialog.wiTypes"), typesCombo);
        panel.add(context.localization().getString("administration.workItems.enumeration"), enumCombo);
        queryRowIndex = panel.add("", context.create().simple().label(""));
        panel.add("", allowMultipleValues);
        panel.add("", allowNoValue);
    }

    /**
     * Runs only if the base check passes. It stores the selected reference narrowed to the chosen
     * type's id (null when the type item has no id), the all-types flag and then the scope. The
     * scope is applied after setEnumerationReference so it lands on the new reference. The
     * checkbox values follow. Returns true in every case.
     */
    @Override
    protected boolean handleOk() {
        if (super.handleOk()) {
            EnumerationReference enumerationReference = null;
            SharedItem typeItem = typesCombo.getSelectedItem();
            SharedItem item = enumCombo.getSelectedItem();

            if ((item instanceof SharedEnumerationItem)) {
                SharedEnumerationItem enumItem = (SharedEnumerationItem) item;
                enumerationReference = enumItem.getReference();
            }
            if (enumerationReference != null) {
                String subtype = null;
                if (typeItem instanceof SharedItemImplWithId) {
                    subtype = ((SharedItemImplWithId<?>) typeItem).getId();
                }
                parameter.setEnumerationReference(enumerationReference.createReferenceForType(subtype));
                parameter.loadForAllTypes = typeItem == EnumTypesRequest.getItemAll(context.localization());
                setScopeToReference();
            }

            parameter.allowNoValue = allowNoValue.getValue();
            parameter.setAllowMultipleValues(allowMultipleValues.getValue());

            parameter.updateUi();
        }
        return true;
    }

}
