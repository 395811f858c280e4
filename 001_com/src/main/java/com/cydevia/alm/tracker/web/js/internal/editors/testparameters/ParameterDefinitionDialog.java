/*
 * Shows a dialog that edits the test parameter definitions through a ListEditor. The constructor
 * builds the editor once with live update off and a DataSourceExt whose adding row is bound to
 * projectId. Each create call builds a new dialog around the same editor. OK saves through the
 * data source, closes the dialog, notifies the model and passes a changed flag to the callback.
 * Cancel only closes the dialog.
 */
package com.cydevia.alm.tracker.web.js.internal.editors.testparameters;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.editor.ListEditor;
import com.cydevia.alm.shared.editor.ListEditorModel;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedDockLayoutDialog;
import com.cydevia.alm.shared.widget.composite.SharedScrollPanel;
import com.cydevia.portal.shared.testparameters.JSTestParameter;
import com.cydevia.portal.shared.testparameters.JSTestParameters;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ParameterDefinitionDialog {

    @NotNull
    private final UiContext context;
    /**
     * Built once in the constructor and reused by every create call, so its model and row state
     * outlive a single dialog.
     */
    @NotNull
    private ListEditor editor;
    @NotNull
    private JSTestRunParametersEditor.DialogCallback dialogCallback;
    /**
     * Read only by DataSourceExt.createRow, which passes it on to the combo adding row.
     */
    @Nullable
    private final String projectId;

    /**
     * Gives CSS class names to the name and type cells. Any other id gets null, which leaves the
     * cell without a primary style.
     */
    private final class ParameterRowStyle implements AbstractParameterRowModel.ParameterRowStyleModel {

        @Override
        public String getStyleForId(@NotNull String id) {

            switch (id) {
                case "name":
                    return "cydevia-TestParameters-columns-name";
                case "type":
                    return "cydevia-TestParameters-columns-type";
                default:
                    return null;
            }
        }

        @Override
        public boolean hasColon() {
            return false;
        }
    }

    /**
     * Non-static inner class so that createRow can read the enclosing dialog's projectId.
     */
    private final class DataSourceExt extends ParameterDefinitionDataSource {

        private DataSourceExt(JSTestParameters parameters, UiContext context, AbstractParameterRowModel.ParameterRowStyleModel styleModel) {

            super(parameters, context, styleModel);
        }

        @NotNull
        @Override
        protected AbstractParameterDefinitionAddingRow createRow(@NotNull ListEditorModel model) {

            return new ParameterDefinitionAddingRowWithCombo(model, context, projectId);
        }
    }

    public ParameterDefinitionDialog(@NotNull UiContext context, @NotNull JSTestParameters parameters, @Nullable String projectId, @NotNull JSTestRunParametersEditor.DialogCallback dialogCallback) {

        this.context = context;
        // Assigned before the data source is built, because DataSourceExt.createRow reads it from
        // this instance.
        this.projectId = projectId;
        this.dialogCallback = dialogCallback;
        DataSourceExt dataSource = new DataSourceExt(parameters, context, new ParameterRowStyle());
        // With live update off, edits stay in the row models and reach the parameters only when OK
        // calls saveParameters.
        ListEditorModel editorModel = new ListEditorModel(new ParameterDefinitionColumnModel(context), dataSource)
                .setLiveUpdate(false);
        editor = new ListEditor(editorModel, context);
    }

    public void create(@NotNull SharedButton button) {

        final SharedDockLayoutDialog dialog = context.create().composite().dockLayoutDialog(600, 503, false);
        dialog.title(context.localization().getString("core.testing.manageParameters.dialog.title"));
        dialog.addStyleName("cydevia-TestParameters-prototypesDialog"); // NON-NLS
        final SharedScrollPanel scrollPanel = context.create().composite().scroll().setStylePrimaryName("cydevia-TestParameters-prototypesDialog-scrollPanel"); // NON-NLS
        scrollPanel.setHorizontalScrollbarCanBeVisible(true);
        scrollPanel.setVerticalScrollbarCanBeVisible(true);
        scrollPanel.setContent(editor.create());
        dialog.addButton(context.localization().getString("definition.ok"), true).addClickHandler(new SharedEventHandler() {

            @Override
            public void handle(@Nullable SharedEvent event) {

                // The cast holds because the model's data source is the DataSourceExt built in the
                // constructor.
                ParameterDefinitionDataSource dataSource = (ParameterDefinitionDataSource) editor.getModel().getDataSource();
                // The parameters are saved before the dialog closes and before handleChange, so
                // listeners and the callback see the saved state.
                boolean wereChanges = wereChanges(dataSource.saveParameters());
                dialog.close();
                editor.getModel().handleChange();
                dialogCallback.callback(wereChanges);
            }
        });
        dialog.addButton(context.localization().getString("definition.cancel"), true).addClickHandler(new SharedEventHandler() {

            @Override
            public void handle(@Nullable SharedEvent event) {

                // Nothing is written to the parameters, but the editor model is kept for the next
                // create call.
                dialog.close();
            }
        });
        dialog.setContent(scrollPanel);
        dialog.show(button);
    }

    /**
     * Returns true if any parameter is flagged removed or added; a value change alone does not
     * count, and an empty list gives false.
     */
    private boolean wereChanges(@NotNull JSTestParameters parameters) {

        for (JSTestParameter jsTestParameter : parameters.getParameters()) {
            if (jsTestParameter.isRemoved() || jsTestParameter.isAdded()) {
                return true;
            }
        }
        return false;
    }
}
