/*
 * Shows the sorting parameter's chosen fields as one comma-separated line in a viewer with a
 * button, and lets the user change them in a multi-value selection dialog. For Lucene queries, a
 * scope change triggers a request through universalService. That request loads the fields
 * available for the current scope and type, along with the server's versions of the selected ones,
 * and then renders them. For any other query type the viewer is disabled and cleared. Confirming
 * the dialog writes the selection back to parameter.fields, re-renders it, and notifies the
 * callback and dependent parameters. The dialog also offers adding a custom field by id, plus a
 * side panel for the highlighted field's direction.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl.dataset;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.NoncollapsibleParameterEditor;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.ParameterEditorCallback;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.enumeration.MultiLineViewerWithButton;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.render.RenderableUtil;
import com.cydevia.alm.shared.tracker.columns.CustomFieldDialogBase;
import com.cydevia.alm.shared.tracker.columns.CustomizeColumnsDialog;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.multi.MultiValueSelectorExtended;
import com.cydevia.alm.shared.widget.multi.MultiValueSelectorExtendedImpl;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SortingParameterEditor extends NoncollapsibleParameterEditor<SortingParameterImpl> {
    @NotNull
    private final MultiLineViewerWithButton viewer;
    /**
     * Null until the first accepted server response; showSelectDialog hands it to the selector as
     * it is.
     */
    private ImmutableStrictList<SortingFieldImpl> availableItems; // available items correspond to current query scope in parameter (scope+type)

    SortingParameterEditor(@NotNull final SortingParameterImpl parameter, @NotNull final UiContext context, @NotNull final ParameterEditorCallback callback) {
        super(parameter, context, callback);
        viewer = new MultiLineViewerWithButton(context, new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                showSelectDialog();
            }
        });
        contentPanel.add(viewer.getWidget());
        // Loads as if the scope had changed, so that availableItems gets filled right after
        // construction.
        updateAndLoadDetails(true);
    }

    /**
     * Called from the parameter's setQueryScopeAndType and from updateUi; with scopeChanged false,
     * only the enabled state and the non-Lucene clearing are refreshed.
     */
    void updateAndLoadDetails(final boolean scopeChanged) {
        boolean isLucene = parameter.getQueryType().isLucene;
        viewer.setEnabled(isLucene, null);
        if (!isLucene) {
            viewer.setHtml(null);
            return;
        }
        // An unchanged scope means the loaded availableItems still apply, so no request is sent.
        if (!scopeChanged) {
            return;
        }
        // Captured before sending, so that the callback can compare it with the parameter's scope
        // and type at the moment the response arrives.
        final QueryScope queryScope = parameter.createQueryScope(); // for checking within callback
        context.service().universalService().initialize(new SortingFieldsDataProvider(queryScope, parameter.fields), new RPCWidgetCallback<SortingFieldsDataProvider>(null, rpcContentWrapper, true) {
            @Override
            public void callback(SortingFieldsDataProvider result) {
                ImmutableStrictList<SortingFieldImpl> selectedItems = result.selectedItems();
                // A response is dropped if the user confirmed a different selection, or the scope
                // or type changed, while the request was running.
                if (!parameter.fields.equals(selectedItems) || !parameter.queryScopeEquals(queryScope)) {
                    // discard obsolete response - this is minimal check for consistency, it doesn't protect us from all possible inconsistencies
                    return;
                }
                availableItems = result.availableItems();
                // The list equals the stored one, but the stored instances are replaced by those
                // returned in the response.
                parameter.fields = selectedItems;
                renderColumns();
            }
        });
    }

    private void renderColumns() {
        viewer.setHtml(RenderableUtil.renderIterable(context, parameter.fields, ", ").gwt());
    }

    @Override
    protected void updateUi() {
        // Always reloads as though the scope changed, so every UI update sends a new request.
        updateAndLoadDetails(true);
    }

    private void showSelectDialog() {
        // A new selector is built on each open; its default selection is the empty list.
        final MultiValueSelectorExtended<SortingFieldImpl> selector = new MultiValueSelectorExtendedImpl<SortingFieldImpl>(context);
        selector.setAvailable(availableItems);
        selector.setSelected(parameter.fields);
        selector.setDefault(ImmutableStrictList.EMPTY);
        selector.setSize(700, 540);
        // Runs when the dialog closes; only a confirmed selection is applied, and the widgets
        // below are added after show.
        selector.show(contentPanel, new Runnable() {
            @Override
            public void run() {
                if (selector.wasConfirmed()) {
                    apply(selector.getSelected());
                }
            }
        });
        selector.addContentStyleName("cydevia-rpe-SortingParameterEditor-selectorContent");
        createCustomFieldButton(selector);
        createSortingDirectionUi(selector);
    }

    private void apply(@NotNull ImmutableStrictList<SortingFieldImpl> selected) {
        // An unchanged selection returns early, so callback.valueChanged and dependency processing
        // fire only on a real change.
        if (ObjectUtils.areEqual(parameter.fields, selected)) {
            return;
        }
        parameter.fields = selected;
        renderColumns();
        callback.valueChanged();
        processDependenciesIfIsSource();
    }

    private void createCustomFieldButton(@NotNull final MultiValueSelectorExtended<SortingFieldImpl> selector) {
        selector.setLeftBottomWidget(CustomizeColumnsDialog.createCustomFieldButton(context).addClickHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                new CustomFieldDialog(context, selector).show(contentPanel);
            }
        }));
    }

    /**
     * Connects the base custom-field dialog to the open selector: a new field id goes into the
     * selector's selected list, not into parameter.fields, until the dialog is confirmed.
     */
    private class CustomFieldDialog extends CustomFieldDialogBase {
        @NotNull
        private final MultiValueSelectorExtended<SortingFieldImpl> selector;

        private CustomFieldDialog(@NotNull final UiContext context, @NotNull MultiValueSelectorExtended<SortingFieldImpl> selector) {
            super(context);
            this.selector = selector;
        }

        @Override
        protected void addCustomFieldToVisibleColumnsImpl(@NotNull String fieldId) {
            // The new field carries only its id; the other constructor arguments are null.
            selector.addSelectedItem(new SortingFieldImpl(fieldId, null, null));
        }

        @Override
        protected boolean checkIfFieldIdInVisibleColumns(@NotNull String fieldId) {
            // Scans the selector's current, unconfirmed selection by id, so a field added but not
            // yet confirmed counts as present.
            for (SortingFieldImpl field : selector.getSelected()) {
                if (fieldId.equals(field.id())) {
                    return true;
                }
            }
            return false;
        }
    }

    private void createSortingDirectionUi(@NotNull final MultiValueSelectorExtended<SortingFieldImpl> selector) {
        final SortingFieldDirectionUi directionUi = new SortingFieldDirectionUi(context);
        selector.addRightWidget(directionUi.getWidget());
        selector.addSelectionListenerForSelectedList(new Runnable() {
            @Override
            public void run() {
                // Each change of highlighted item in the selected list re-targets the direction
                // panel to that item.
                directionUi.handleSelection(selector.getSelectedItemInListOfSelected());
            }
        });
    }
}
