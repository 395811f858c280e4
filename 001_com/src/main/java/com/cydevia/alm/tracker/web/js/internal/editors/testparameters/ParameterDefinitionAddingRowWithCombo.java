/*
 * Provides the adding row of a parameter definition list in which the name is picked from a combo
 * filled from the project's parameter library. The library is fetched once by an RPC when the name
 * widget is initialized, and the combo items are rebuilt from it each time the combo opens,
 * leaving out names already present as rows. Picking a parameter notifies the list model through
 * handleChange and resets the row; picking the create entry opens CreateTestParameterForm, whose
 * new parameter is added to the combo and picked the same way.
 */
package com.cydevia.alm.tracker.web.js.internal.editors.testparameters;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.editor.ListEditorModel;
import com.cydevia.alm.shared.rt.contextactions.testparameters.CreateTestParameterForm;
import com.cydevia.alm.shared.rt.contextactions.testparameters.InsertParameterHandler;
import com.cydevia.alm.shared.rt.contextactions.testparameters.LibraryRequest;
import com.cydevia.alm.shared.rt.contextactions.testparameters.ParameterListItem;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.input.SharedCombo;
import com.cydevia.alm.shared.widget.input.WidgetWithValue;
import com.cydevia.alm.ui.client.rpc.RPCCallback;

import java.util.LinkedHashSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ParameterDefinitionAddingRowWithCombo extends AbstractParameterDefinitionAddingRow {

    public final static String inputClassName = "cydevia-TestParameters-columns-input";
    @Nullable
    private final String projectId;

    /**
     * Null until the library request answers; until then getAvailableItems offers no library
     * names.
     */
    @Nullable
    private ImmutableStrictList<String> valuesFromLibrary;
    /**
     * Set from the library reply and passed to ParameterListItem.createItems when items are built.
     */
    private boolean canDefineParameters;

    private final class InsertParameterHandlerImpl implements InsertParameterHandler {
        @Override
        public void handleInsertParameter(@NotNull String parameterName) {
            // A copy of the current items gets the new parameter appended and is handed back to
            // the combo, so the new name can be selected without reloading the library.
            StrictList<ParameterListItem> items = new StrictListImpl<ParameterListItem>(name.getItems());
            final ParameterListItem newParameter = ParameterListItem.forParameter(parameterName);
            items.add(newParameter);
            name.setItems(items.toImmutable());
            name.select(newParameter);
            handleSelectedParameter();
        }
    }

    /**
     * Checks names typed in the create form against the rows of this row's
     * ParameterDefinitionDataSource.
     */
    private final static class ParameterNameValidatorForDialog extends EditorParameterNameValidator {
        private ParameterNameValidatorForDialog(@NotNull WidgetWithValue<String, ?> addingInput, @NotNull UiContext context, @NotNull ParameterDefinitionDataSource dataSource,
                @NotNull SharedButton addButton) {
            super(addingInput, context, dataSource, addButton);
        }

        @Override
        protected void handleChange() {
            //do not add validator
        }
    }

    @NotNull
    final SharedCombo<ParameterListItem> name;

    ParameterDefinitionAddingRowWithCombo(@NotNull ListEditorModel model, @NotNull UiContext context, @Nullable String projectId) {
        super(model, context);
        this.projectId = projectId;
        name = context.create().input().combo();
        // initWidgets runs after name is assigned because initNameWidget and getWidgets use it.
        initWidgets();
    }

    @Override
    @NotNull
    protected String getParameterNameFromUi() {
        // An empty string stands for no selection or a non-parameter entry, which isValid then
        // rejects after trimming.
        ParameterListItem selectedItem = name.getSelectedItem();
        if (selectedItem != null && selectedItem.isParameter()) {
            return selectedItem.getParameterName();
        }
        return "";
    }

    @Override
    public boolean isValid() {
        return !StringUtils.isEmptyTrimmed(getParameterNameFromUi());
    }

    @NotNull
    @Override
    protected SharedWidget[] getWidgets() {
        return new SharedWidget[]{name, typesCombo, addButton};
    }

    @Override
    protected void initNameWidget() {
        name.addSelectionChangedHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                ParameterListItem item = name.getSelectedItem();
                if (item == null) {
                    return;
                }
                // Non-parameter entries are not kept as the selection; item still holds the picked
                // entry, so the checks below act on it.
                if (!item.isParameter()) {
                    name.select(null);
                }
                if (item.isCreateAction()) {
                    new CreateTestParameterForm(context, projectId, name, new InsertParameterHandlerImpl()) {
                        @Override
                        protected void addValidator(@NotNull WidgetWithValue<String, ?> addingInput, @NotNull UiContext context, @NotNull SharedButton addButton) {
                            // The form's name input is checked against this row's data source, so
                            // names already in the list are judged there as well.
                            new ParameterNameValidatorForDialog(addingInput, context, ParameterDefinitionAddingRowWithCombo.this.getDataSource(), addButton);
                        }
                    }.showParameterDialog();
                }
                if (item.isParameter()) {
                    handleSelectedParameter();
                }
            }

        });

        // Rebuilding before each opening keeps the items in step with rows added or removed since
        // the last refresh.
        name.addBeforeOpenHandler(new Runnable() {
            @Override
            public void run() {
                refreshItemsInCombo();
            }
        });

        loadItems();
    }

    private void loadItems() {
        name.setPrompt(context.localization().getString("definition.loading"));
        context.service().universalService().initialize(new LibraryRequest(projectId), new RPCCallback<LibraryRequest>() {
            @Override
            public void callback(final LibraryRequest result) {
                // A reply arriving after the combo was detached is dropped, leaving fields and
                // prompt untouched.
                if (!name.isAttached()) {
                    return;
                }
                valuesFromLibrary = result.getResult().toImmutable();
                canDefineParameters = result.canDefineParameters();
                name.setPrompt(context.localization().getString("core.testing.manageParameters.selectParameter"));
                refreshItemsInCombo();
            }
        });
    }

    @NotNull
    private ImmutableStrictList<ParameterListItem> getAvailableItems() {
        // A LinkedHashSet keeps library order and drops duplicate names; for example library a, b,
        // a, c with a row named b yields a, c. Before the library arrives the set stays empty.
        final LinkedHashSet<String> items = new LinkedHashSet<String>();
        if (valuesFromLibrary != null) {
            items.addAll(valuesFromLibrary.asList());
            //do not show parameters which are already used in rows
            for (ListEditorModel.ListEditorRowModel row : getDataSource().getRows()) {
                items.remove(row.getCellValue("name"));
            }
        }
        return ParameterListItem.createItems(context, new StrictListImpl<String>(items), canDefineParameters);
    }

    private void refreshItemsInCombo() {
        name.setItems(getAvailableItems());
    }

    @Override
    protected void resetNameWidgetInUi() {
        name.select(null);
    }

    private void enableNameCombo(boolean enable) {
        if (enable) {
            name.setPrompt(context.localization().getString("core.testing.manageParameters.selectParameter"));
        } else {
            name.setPrompt(context.localization().getString("core.testing.manageParameters.cannotAddNewParameters"));
        }
        name.setEnabled(enable);
        // The type combo follows the name combo's enabled state.
        typesCombo.setEnabled(enable);
    }

    private void handleSelectedParameter() {
        // handleChange is called before the reset, while the picked parameter is still selected in
        // the combo.
        model.handleChange();
        resetValuesInUi();
    }

    @Override
    protected void updateComboState() {
        // Both combos are disabled, with an explanatory prompt, when getAvailableItems returns no
        // item.
        enableNameCombo(!getAvailableItems().isEmpty());
    }
}
