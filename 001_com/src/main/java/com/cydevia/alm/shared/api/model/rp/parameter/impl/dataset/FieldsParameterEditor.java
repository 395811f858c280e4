/*
 * Editor for a fields parameter: shows the selected fields as comma-separated text with a button
 * that opens a multi-value selector. loadDetails asks the universal service to initialize a
 * FieldsDataProvider for the parameter's current query scope and fields. Its callback runs only if
 * the parameter still matches what was sent, then stores the filtered available and default
 * fields, adopts the refreshed selection, re-renders and enables the viewer. Confirming the
 * selector applies the new choice, notifies the callback and processes dependencies. A
 * custom-field dialog can add ids straight into the open selector.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl.dataset;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.NoncollapsibleParameterEditor;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.ParameterEditorCallback;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.enumeration.MultiLineViewerWithButton;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.render.RenderableUtil;
import com.cydevia.alm.shared.tracker.columns.CustomFieldDialogBase;
import com.cydevia.alm.shared.tracker.columns.CustomizeColumnsDialog;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.multi.MultiValueSelectorExtended;
import com.cydevia.alm.shared.widget.multi.MultiValueSelectorExtendedImpl;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FieldsParameterEditor extends NoncollapsibleParameterEditor<FieldsParameterImpl> {

    public static final String customFieldButtonId = "cydevia-FieldsParameterEditor-customFieldButton";

    @NotNull
    private final MultiLineViewerWithButton viewer;

    /**
     * Null until the first successful callback, and the viewer stays disabled while it is null.
     */
    private ImmutableStrictList<FieldImpl> availableItems;

    private ImmutableStrictList<FieldImpl> defaultItems;
    
    /**
     * Starts loading at once, so the viewer is disabled until the first response arrives.
     */
    FieldsParameterEditor(@NotNull FieldsParameterImpl parameter, @NotNull UiContext context, @NotNull ParameterEditorCallback callback) {
        super(parameter, context, callback);
        viewer = new MultiLineViewerWithButton(context, new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                showSelectDialog();
            }
        });
        contentPanel.add(viewer.getWidget());
        loadDetails();
    }
    
    void loadDetails() {
        // Kept so the callback can check that the parameter's scope has not changed while the
        // request was in flight.
        final QueryScope queryScope = parameter.createQueryScope();
        context.service().universalService().initialize(//
                new FieldsDataProvider(queryScope, parameter.fields), //
                new RPCWidgetCallback<FieldsDataProvider>(null, rpcContentWrapper, true) {
                    @Override
                    public void callback(FieldsDataProvider result) {
                        ImmutableStrictList<FieldImpl> selectedItems = result.selectedItems();
                        // Discards stale responses: if the user changed the fields or the query
                        // scope after the request, this result is ignored and only the later
                        // request's callback applies.
                        if (parameter.fields.equals(selectedItems) && parameter.queryScopeEquals(queryScope)) {
                            availableItems = filterAvailableFields(result.availableItems());
                            defaultItems = filterAvailableFields(result.defaultItems());
                            // Adopts the server's copies, which carry column labels and tooltips,
                            // in place of the id-only fields sent.
                            parameter.fields = selectedItems;
                            renderFields();
                            viewer.setEnabled(true, null);
                        }
                    }
                });

        // Enabled only once availableItems and defaultItems have been loaded by a callback.
        viewer.setEnabled(availableItems != null, null);
    }

    @NotNull
    private ImmutableStrictList<FieldImpl> filterAvailableFields(@NotNull ImmutableStrictList<FieldImpl> fields) {
        // With neither an allowed nor a disallowed list, fields pass through unchanged.
        if (parameter.allowedFields() == null && parameter.disallowedFields() == null) {
            return fields;
        }
        StrictList<FieldImpl> filteredFields = new StrictListImpl<FieldImpl>();
        for (FieldImpl field : fields) {
            // Each field is kept or dropped by its id alone.
            if (parameter.fieldAllowed(field.id())) {
                filteredFields.add(field);
            }
        }
        return new ImmutableStrictList<FieldImpl>(filteredFields);
    }

    private void renderFields() {
        // Each field renders as a decorated label with its tooltip, joined by ", ".
        viewer.setHtml(RenderableUtil.renderIterable(context, parameter.fields, ", ").gwt());
    }

    @Override
    protected void updateUi() {
        // Every UI update re-requests the data, and the viewer is disabled again until a matching
        // response arrives.
        loadDetails();
    }

    private void showSelectDialog() {
        final MultiValueSelectorExtended<FieldImpl> selector = new MultiValueSelectorExtendedImpl<FieldImpl>(context);
        // Relies on the viewer button being disabled until the first callback has set these lists.
        selector.setAvailable(availableItems);
        selector.setSelected(parameter.fields);
        selector.setDefault(defaultItems);
        selector.setSize(700, 540);
        selector.show(contentPanel, new Runnable() {
            @Override
            public void run() {
                if (selector.wasConfirmed()) {
                    ImmutableStrictList<FieldImpl> selected = selector.getSelected();
                    // An empty confirmed selection falls back to the defaults, so clearing all
                    // fields restores the default set.
                    apply(selected.isEmpty() ? defaultItems : selected);
                }
            }
        });
        // Called after show, so the custom-field button is attached to the selector that is
        // already open.
        createCustomFieldButton(selector);
    }

    private void apply(@NotNull ImmutableStrictList<FieldImpl> selected) {
        // An unchanged selection triggers no re-render, no value-changed notification and no
        // dependency processing.
        if (selected.equals(parameter.fields)) {
            return;
        }
        parameter.fields = selected;
        renderFields();
        callback.valueChanged();
        // Runs after parameter.fields is updated, so dependents see the new selection.
        processDependenciesIfIsSource();
    }
    
    private void createCustomFieldButton(@NotNull final MultiValueSelectorExtended<FieldImpl> selector) {
        // The custom-field button is enabled only when the parameter has no allowed-fields list.
        selector.setLeftBottomWidget(CustomizeColumnsDialog.createCustomFieldButton(context).setEnabled(parameter.allowedFields() == null)
                .ensureDebugId(customFieldButtonId).addClickHandler(new SharedEventHandler() {
                    @Override
                    public void handle(@Nullable SharedEvent event) {
                        new CustomFieldDialog(context, selector).show(contentPanel);
                    }
                }));
    }

    private class CustomFieldDialog extends CustomFieldDialogBase {
        
        @NotNull
        private final MultiValueSelectorExtended<FieldImpl> selector;
        
        private CustomFieldDialog(@NotNull UiContext context, @NotNull MultiValueSelectorExtended<FieldImpl> selector) {
            super(context);
            this.selector = selector;
        }
        
        @Override
        protected void addCustomFieldToVisibleColumnsImpl(@NotNull String fieldId) {
            // The added field has only an id, so it displays and sorts by that id.
            selector.addSelectedItem(new FieldImpl(fieldId));
        }

        @Override
        protected boolean checkIfFieldIdInVisibleColumns(@NotNull String fieldId) {
            // Compares ids against the selector's current selection, including unconfirmed changes
            // made in the dialog.
            for (FieldImpl field : selector.getSelected()) {
                if (fieldId.equals(field.id())) {
                    return true;
                }
            }
            return false;
        }

    }

}
