/*
 * Shows the fields of the parameter's current query scope in a combo box and writes the chosen
 * field id back into the parameter. The constructor builds the combo, registers the selection
 * handler and then calls handleScopeChange to start the first load. Each new scope starts an
 * asynchronous request and shows a placeholder meanwhile; answers for a scope that is no longer
 * current are dropped. loadedForScope records the scope whose fields are shown. ignoreChange mutes
 * the selection handler while items are replaced in code, so those replacements are not reported
 * as user edits.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl.dataset;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.ParameterEditorCallback;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.input.SharedCombo;
import com.cydevia.alm.shared.widget.item.SharedItem;
import com.cydevia.alm.shared.widget.item.SharedItemImpl;
import com.cydevia.alm.shared.widget.item.SharedItemImplWithId;
import com.cydevia.alm.ui.client.rpc.RPCCallback;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Common ancestor for editing parameters with a single combo-box having a list
 * of all fields of a single WorkItem and one of them can be selected.
 *
 * @param <T> parameter type
 */
public abstract class AbstractFieldSelectorParameterEditor<T extends AbstractFieldSelectorParameter>
        extends ParameterDependingOnQueryScopeEditor<T> {

    @SuppressWarnings("unchecked")
    AbstractFieldSelectorParameterEditor(@NotNull T parameter, @NotNull UiContext context, @NotNull ParameterEditorCallback callback) {
        super(parameter, context, callback);
        combo = (SharedCombo<SharedItem>) context.create().input().combo().emptySelectionIsProhibited().ensureDebugId(getDebugId());
        addHandler();
        contentPanel.add(combo);
        // This runs last, so the combo is already in the panel and has its handler when the first
        // load starts.
        handleScopeChange();
    }

    @NotNull
    protected abstract String getDebugId();

    /**
     * Delegates to create a proper request.
     *
     * @param queryScope fetch fields for the query scope
     * @return created request, see {@link FieldsRequest}
     */
    @NotNull
    protected abstract FieldsRequest createRequest(@NotNull QueryScope queryScope);

    private final SharedCombo<SharedItem> combo;
    @Nullable
    private QueryScope loadedForScope;
    private boolean ignoreChange;

    @Override
    protected void handleScopeChange() {
        if (parameter.scope == null) {
            combo.setItems(ImmutableStrictList.EMPTY);
            // The loaded scope is cleared, so a later scope equal to the earlier one is fetched
            // again instead of being treated as already shown.
            loadedForScope = null;
            return;
        }

        // An already shown scope is not fetched again. For example, with scope A loaded, a second
        // change to A does nothing, but a change to A while A is still loading starts another
        // request, because loadedForScope is null until the answer arrives.
        if (parameter.scope.equals(loadedForScope)) {
            return;
        }
        loadFieldsFor(parameter.scope);
    }

    private void loadFieldsFor(@NotNull final QueryScope queryScope) {
        // The placeholder replaces the shown fields, so no scope counts as loaded until an answer arrives.
        loadedForScope = null;
        try {
            ignoreChange = true;
            // The placeholder item has no id, so updateModel would map it to null if it were ever
            // read.
            combo.setItems(new StrictListImpl<SharedItem>(new SharedItemImpl(context.localization().getString("definition.loading"))).toImmutable());
        } finally {
            ignoreChange = false;
        }
        context.service().universalService().initialize(createRequest(queryScope), new RPCCallback<FieldsRequest>() {
            @SuppressWarnings("synthetic-access")
            @Override
            public void callback(FieldsRequest result) {
                // ignore results for a scope that is no longer current
                if (!queryScope.equals(parameter.scope)) {
                    return;
                }

                // Only the item replacement is muted; the select call after it can reach the
                // handler, which updates the model and notifies the callback if the id differs.
                setComboItemsIgnoringChanges(result.getFields());
                combo.select(result.getFieldToSelect());

                // This is set after the items and selection are in place, so until the answer
                // arrives handleScopeChange keeps seeing the scope as not loaded.
                AbstractFieldSelectorParameterEditor.this.loadedForScope = queryScope;
            }
        });
    }

    @SuppressWarnings("synthetic-access")
    private void setComboItemsIgnoringChanges(@NotNull ImmutableStrictList<SharedItem> items) {
        try {
            ignoreChange = true;
            combo.setItems(items);
        } finally {
            ignoreChange = false;
        }
    }

    @SuppressWarnings("synthetic-access")
    private void addHandler() {
        combo.addSelectionChangedHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                if (ignoreChange) {
                    return;
                }
                // The ids before and after are compared so the callback and dependency processing
                // run only on a real change; selecting the same field again changes nothing.
                String fieldIdBefore = parameter.getFieldId();
                updateModel();
                if (!ObjectUtils.areEqual(fieldIdBefore, parameter.getFieldId())) {
                    callback.valueChanged();
                    processDependenciesIfIsSource();
                }
            }
        });
    }

    private void updateModel() {
        final SharedItem selectedItem = combo.getSelectedItem();
        // Only items carrying an id yield a field id; any other item, including the placeholder,
        // clears the selection.
        parameter.setFieldId(selectedItem instanceof SharedItemImplWithId ? ((SharedItemImplWithId) selectedItem).getId() : null);
    }

    @SuppressWarnings({"synthetic-access", "null"})
    @Override
    protected void updateUi() {
        final String fieldId = parameter.getFieldId();
        final ReadOnlyStrictList<SharedItem> items = combo.getItems();
        // If the stored id matches a listed item, that item is selected and nothing is added.
        if (fieldId != null) {
            for (SharedItem sharedItem : items) {
                if (sharedItem instanceof SharedItemImplWithId && fieldId.equals(((SharedItemImplWithId) sharedItem).getId())) {
                    combo.select(sharedItem);
                    return;
                }
            }
        }

        // For example, a stored id "x" that is missing from the list gets an item with id and
        // label "x" placed first and selected, so the saved value still shows. With no id, the
        // not-selected entry is added only if it is not already first, which keeps repeated calls
        // from stacking it.
        if (fieldId == null) {
            if (items.isEmpty() || !items.get(0).getLabel().equals(context.localization().getString("definition.notSelected"))) {
                addNewItemToStart(new SharedItemImpl<>(context.localization().getString("definition.notSelected")));
            }
        } else {
            addNewItemToStart(new SharedItemImplWithId<>(fieldId, fieldId));
        }
        combo.selectByIndex(0);
    }

    @SuppressWarnings("synthetic-access")
    private void addNewItemToStart(@NotNull SharedItemImpl<?> newItem) {
        // The current items are copied into a new list, because the combo exposes them read-only.
        StrictListImpl<SharedItem> newItems = new StrictListImpl<SharedItem>(combo.getItems());
        newItems.add(0, newItem);
        setComboItemsIgnoringChanges(newItems.toImmutable());
    }

    public void validate() {
        // Validation only syncs the model from the combo's current selection.
        updateModel();
    }
}
