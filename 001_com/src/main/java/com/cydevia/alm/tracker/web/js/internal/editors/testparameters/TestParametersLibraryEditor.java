/*
 * Builds the editing panel for one project's test parameter library: a toolbar with save and
 * cancel buttons above a scrollable list editor. The editor's rows come from a data source seeded
 * with the model's parameters. Edits flow through the data source and the list editor model, and
 * each change re-evaluates whether save and cancel are enabled. Save gathers new and removed rows,
 * plus a valid pending adding row, into a request sent to the server, and the reply is handed back
 * to the container. Cancel asks the container to refresh, which reloads the library.
 */
package com.cydevia.alm.tracker.web.js.internal.editors.testparameters;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.editor.ListEditor;
import com.cydevia.alm.shared.editor.ListEditorModel;
import com.cydevia.alm.shared.rt.toolbar.ToolbarBase;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedCompositePanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcPopupPanel;
import com.cydevia.alm.shared.widget.composite.SharedScrollPanel;
import com.cydevia.alm.tracker.web.js.internal.ModelContainer;
import com.cydevia.alm.ui.client.rpc.RPCExtendedCallback;
import com.cydevia.portal.shared.testparameters.JSTestParameter;
import com.cydevia.portal.shared.testparameters.JSTestParameters;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TestParametersLibraryEditor {
    @NotNull
    private final TestParametersLibraryModel model;
    @NotNull
    private final ModelContainer<TestParametersLibraryModel> container;
    @NotNull
    private final UiContext context;
    /**
     * Package-visible so the model can return this panel as its UI proxy.
     */
    @NotNull
    final SharedCompositePanel mainPanel;
    @NotNull
    private final SharedButton saveButton;
    @NotNull
    private final SharedButton cancelButton;
    /**
     * Keeps every row model, including removed ones, so collectChanges can report deletions as
     * well as additions.
     */
    @NotNull
    private final ParameterDefinitionDataSource dataSource;
    @NotNull
    private final ListEditor editor;

    public TestParametersLibraryEditor(@NotNull final TestParametersLibraryModel model, @NotNull final ModelContainer<TestParametersLibraryModel> container) {
        this.model = model;
        this.container = container;
        this.context = container.context();
        mainPanel = context.create().composite().flowPanel().setStylePrimaryName("cydevia-TestParametersModel-mainPanel");
        saveButton = context.create().button().tableBased();
        cancelButton = context.create().button().tableBased();
        // The data source and the editor model need each other, so the data source is built first
        // and then given the model through setModel.
        dataSource = createDataSource(model);
        final ListEditorModel editorModel = new ListEditorModel(new ParameterDefinitionColumnModel(context), dataSource);
        dataSource.setModel(editorModel);
        editor = new ListEditor(editorModel, context);
        // Runs last because it needs the buttons, the editor model and the editor already built.
        init();
    }

    @NotNull
    private ParameterDefinitionDataSource createDataSource(final TestParametersLibraryModel model) {
        // Read-only state is read once, so the adding row is decided when the editor is created,
        // not on later model changes.
        final boolean canAdd = !model.isReadOnly();
        // The overrides enable save and cancel as soon as a row is added or removed, before the
        // general change handler recomputes them.
        return new ParameterDefinitionDataSource(new JSTestParameters(model.parameters.asList()), context, createStyleModel()) {
            @Override
            @NotNull
            public ListEditorModel.ListEditorRowModel addRow(@NotNull final ListEditorModel.ListEditorRowModel newRow) {
                final ListEditorModel.ListEditorRowModel result = super.addRow(newRow);
                updateButtons(true);
                return result;
            }

            @Override
            public void removeRow(@NotNull final ListEditorModel.ListEditorRowModel row) {
                super.removeRow(row);
                updateButtons(true);
            }

            @Override
            @Nullable
            public ListEditorModel.ListEditorAddingRow createAddingRow(@NotNull final ListEditorModel model) {
                // Returning null gives the editor no adding row, so read-only users cannot type
                // new names; collectChanges allows for this null.
                if (canAdd) {
                    return super.createAddingRow(model);
                } else {
                    return null;
                }
            }
        };
    }

    @NotNull
    private AbstractParameterRowModel.ParameterRowStyleModel createStyleModel() {
        // Rows get no per-id style and no colon after their labels.
        return new AbstractParameterRowModel.ParameterRowStyleModel() {
            @Override
            public String getStyleForId(@NotNull final String id) {
                return null;
            }

            @Override
            public boolean hasColon() {
                return false;
            }
        };
    }

    private void init() {
        initButtons();
        createToolbar();
        createScrollPanel();
        // Buttons are enabled only while collectChanges finds something, so undoing every edit
        // disables them again.
        editor.getModel().addChangeHandler(new ListEditorModel.ChangeHandler() {
            @Override
            public void handleChange() {
                updateButtons(areThereUnsavedChanges());
            }
        });
    }

    private void initButtons() {
        saveButton
            .setEnabled(false)
            .setLabel(context.localization().getString("definition.save"))
            .setStylePrimaryName("cydevia-dle-toolbar-ButtonWithLabel")
            .addClickHandler(new SharedEventHandler() {
                @Override
                public void handle(@Nullable final SharedEvent event) {
                    save();
                }
            })
        ;
        cancelButton
            .setEnabled(false)
            .setLabel(context.localization().getString("definition.cancel"))
            .setStylePrimaryName("cydevia-dle-toolbar-ButtonWithLabel")
            .addClickHandler(new SharedEventHandler() {
                @Override
                public void handle(@Nullable final SharedEvent event) {
                    // Cancel reloads through the container, and the page asks about discarding
                    // unsaved changes before it reloads.
                    container.refresh();
                }
            })
        ;
    }

    private void createToolbar() {
        final ToolbarBase toolbar = new ToolbarBase(context) {
            @Override
            protected void fillToolbar() {
                addWidget(false, saveButton);
                addWidget(false, cancelButton);
                addExpandableArea();
                // Read-only users get the reason as the toolbar's title.
                if (model.isReadOnly()) {
                    toolbarPanel.setTitle(context.localization().getString("core.testing.parameters.administration.cannotManageLibrary"));
                }
            }
        };
        toolbar.getUiProxy().addStyleName("cydevia-TestParametersModel-toolbar");
        mainPanel.add(toolbar.getUiProxy());
    }

    private void createScrollPanel() {
        final SharedScrollPanel scrollPanel = context.create().composite().scroll().setStylePrimaryName("cydevia-TestParametersModel-scrollPanel");
        final SharedWidget editorWidget = editor.create();
        editorWidget.addStyleName("cydevia-TestParametersModel-listEditor");
        scrollPanel.setContent(editorWidget);
        mainPanel.add(scrollPanel);
    }

    private void updateButtons(final boolean changed) {
        saveButton.setEnabled(changed);
        cancelButton.setEnabled(changed);
    }

    private void save() {
        final StrictList<JSTestParameter> changedParameters = collectChanges();
        // With nothing to send, no request is made and no saving popup appears.
        if (changedParameters.isEmpty()) {
            return;
        }
        // The popup is passed to the callback so it covers the page while the request runs.
        final SharedRpcPopupPanel rpcPopupPanel = context.create().composite().rpcPopupPanel(context.localization().getString("definition.saving"));
        context.service().universalService().persistAndLoad(new TestParametersLibrarySaveRequest(model.projectId, changedParameters),
                new RPCExtendedCallback<TestParametersLibrarySaveRequest>(null, rpcPopupPanel, false) {
                    @Override
                    public void callback(final TestParametersLibrarySaveRequest result) {
                        // The reply carries a freshly loaded model, which replaces the page
                        // contents through the container.
                        result.receivedBack(container);
                    }
                }
        );
    }

    @NotNull
    private StrictList<JSTestParameter> collectChanges() {
        // Unchecked cast; each row is assumed to be a ParameterDefinitionRowModel, and any other
        // row type fails with ClassCastException in the loop.
        final List<ParameterDefinitionRowModel> rows = (List<ParameterDefinitionRowModel>) (List) dataSource.getRowsIncludingRemoved();
        final StrictList<JSTestParameter> changedParameters = new StrictListImpl<JSTestParameter>();
        for (final ParameterDefinitionRowModel row : rows) {
            // Unchanged rows are skipped. For rows A (unchanged), B (removed) and C (new), the
            // result is B with remove true and C with remove false.
            if (row.isNew() || row.isRemoved()) {
                final JSTestParameter parameter = row.getParameter();
                parameter.setRemove(row.isRemoved());
                changedParameters.add(parameter);
            }
        }
        final AbstractParameterDefinitionAddingRow addingRow = (AbstractParameterDefinitionAddingRow) editor.getModel().getAddingRow();
        // Text in the adding row counts as a change only when it is non-empty and valid, so a name
        // typed but not yet confirmed is still saved.
        if (addingRow != null && !addingRow.isEmpty() && addingRow.isValid()) {
            final JSTestParameter parameter = new JSTestParameter(ObjectUtils.notNull(addingRow.getName()), null);
            parameter.setAdded(true);
            changedParameters.add(parameter);
        }
        return changedParameters;
    }

    /**
     * Recomputes the whole change list on every call, and as a side effect resets the remove flag
     * on each changed row's parameter.
     */
    public boolean areThereUnsavedChanges() {
        return !collectChanges().isEmpty();
    }

    /**
     * Returns true when there are no changes or when the user confirms the browser's discard
     * dialog.
     */
    public boolean checkDiscardChanges() {
        if (!areThereUnsavedChanges()) {
            return true;
        }
        return context.browserProxy().confirm(context.localization().getString("form.message.discardChanges"));
    }
}
