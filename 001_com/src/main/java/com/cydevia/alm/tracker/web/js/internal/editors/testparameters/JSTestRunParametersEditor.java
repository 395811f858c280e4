/*
 * Edits the values of a test run's parameters as a list editor inside a form field, with a button
 * that opens a dialog to manage which parameters exist. createModel must run first: it builds the
 * JSEditorModel, a ParameterDataSource over its JSTestParameters and a live-updating
 * ListEditorModel, and createWidget later reads that list model. Changes in the list fire the
 * field's data-changed event, validate copies row values back into the JSTestParameters, and the
 * dialog's callback refreshes the list through update.
 */
package com.cydevia.alm.tracker.web.js.internal.editors.testparameters;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.UiContextFactory;
import com.cydevia.alm.shared.editor.ListEditor;
import com.cydevia.alm.shared.editor.ListEditorModel;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.composite.SharedSimplePanel;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.shared.IAllowedValues;
import com.cydevia.portal.shared.testparameters.JSTestParameters;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.widgets.HTMLJsGwtWidget;
import com.cydevia.reina.web.js.widgets.editors.JSEditorModel;
import com.cydevia.reina.web.js.widgets.editors.JSSingleEditor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSTestRunParametersEditor extends JSSingleEditor<JSTestParameters> {
    @NotNull
    private UiContext context;
    @Nullable
    private ListEditor editor;
    @Nullable
    private ListEditorModel parametersEditorModel;
    @Nullable
    private ParameterDataSource dataSource;

    /**
     * Receives the result of ParameterDefinitionDialog; wereChanges decides whether update also
     * fires a data-changed event.
     */
    public interface DialogCallback {
        void callback(boolean wereChanges);
    }

    public JSTestRunParametersEditor() {
        this(UiContextFactory.getInstance());
    }

    public JSTestRunParametersEditor(@NotNull UiContext context) {
        this.context = context;
    }

    @Override
    public JSEditorModel<JSTestParameters> createModel(JSTestParameters data, String fieldLabel, IAllowedValues allowedValues, boolean canInlineEdit, boolean canAdd, boolean canRemove, boolean alwaysEditing) {
        this.editOnDemand = false;
        this.model = new JSEditorModel<JSTestParameters>(data, fieldLabel, allowedValues, canInlineEdit, canAdd, canRemove, alwaysEditing);
        // Rows are editable (readOnly is false), and the style model returns no style for any
        // column and reports no colon.
        ParameterDataSource dataSource = new ParameterDataSource(model.getData(), context, false, new AbstractParameterRowModel.ParameterRowStyleModel() {
            @Override
            @Nullable
            public String getStyleForId(@NotNull String columnId) {
                return null;
            }

            @Override
            public boolean hasColon() {
                return false;
            }
        });
        ListEditorModel editorModel = new ListEditorModel(new ParameterColumnModel(context), dataSource).setLiveUpdate(true);
        // Each change reported by the list model is forwarded as a data-changed event of the field
        // model, so the form hears about edits as they happen.
        editorModel.addChangeHandler(new ListEditorModel.ChangeHandler() {
            @Override
            public void handleChange() {
                model.fireDataChanged();
            }
        });
        // The data source needs a back-reference to the list model that wraps it, which can only
        // be set once that model exists.
        dataSource.setModel(editorModel);
        this.parametersEditorModel = editorModel;
        this.dataSource = dataSource;
        return model;
    }

    @Override
    protected void allowedValuesChanged2() {
    }

    @Override
    public String validate() {
        // Copies the values typed in the rows into the JSTestParameters held by the model; before
        // createModel dataSource is null and nothing is saved. Returning null reports no
        // validation error.
        if (dataSource != null) {
            dataSource.saveParameters();
        }
        return null;
    }

    @Override
    public void render(IHTMLJsBuilder builder) {
        // The shared panel is wrapped so the JS builder can render it, then registered as a child
        // of this editor.
        SharedPanel panel = createWidget();
        HTMLJsGwtWidget widget = new HTMLJsGwtWidget(panel);
        widget.render(builder);
        this.registerChild(widget);
    }

    @NotNull
    public SharedPanel createWidget() {
        SharedPanel panel = context.create().composite().verticalPanel().setStylePrimaryName("cydevia-TestParameters-mainPanel");
        SharedButton button = createManageButton(context);
        panel.add(button).setStyleNameFor(button, "cydevia-TestParameters-manageButton-td");
        panel.add(createParametersEditor(context));
        return panel;
    }

    @NotNull
    private SharedButton createManageButton(@NotNull final UiContext context) {
        final SharedButton button = context.create().button().plain().setHtml(context.localization().getString("core.testing.manageParameters.button.label"))
                .setStylePrimaryName("cydevia-FormButton").ensureDebugId("manageParametersButton");

        button.addClickHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                final JSTestParameters possibleValues = model.getData();
                // Without data there is nothing to manage, so the click is ignored.
                if (possibleValues != null) {
                    // The dialog works within the project of the current navigation scope.
                    String projectId = NavigationControler.getInstance().getCurrentContext().getScope().getProjectId();
                    ParameterDefinitionDialog dialog = new ParameterDefinitionDialog(context, possibleValues, projectId, new DialogCallback() {
                        @Override
                        public void callback(boolean wereChanges) {
                            update(wereChanges);
                        }
                    });
                    dialog.create(button);
                }
            }
        });

        return button;
    }

    @NotNull
    private SharedSimplePanel createParametersEditor(@NotNull UiContext context) {
        // notNull expects createModel to have run already; the editor is kept in a field so update
        // can refresh it later.
        editor = new ListEditor(ObjectUtils.notNull(parametersEditorModel), context);
        SharedWidget widget = editor.create();
        SharedSimplePanel panel = context.create().composite().simplePanel().setContent(widget);
        return panel;
    }

    public void update(boolean wereChanges) {
        // Before createWidget there is no editor, so update does nothing at all, not even fire a
        // change.
        if (editor != null) {
            editor.update();
            if (wereChanges) {
                model.fireDataChanged();
            }
        }
    }
}
