/*
 * Supplies context actions for tables in a single rich text editor. Any table counts as editable
 * while the editor model is writable. Such a table always gets an add-row action, plus a caption
 * action when it is an ordinary table, or an add-test-parameter action when it is the test steps
 * table and test parameters are allowed there. Each action first enters the editor's event context
 * to read the current selection, then records its change on the editor's undo stack.
 */
package com.cydevia.alm.shared.rt.contextactions;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Element;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.actions.table.TableInsertRowCommand;
import com.cydevia.alm.shared.rt.contextactions.testparameters.AbstractAddTestParameterAction;
import com.cydevia.alm.shared.rte.RichTextEditor;
import com.cydevia.alm.shared.rte.RteCommand;
import com.cydevia.alm.shared.rte.RteEventContext;
import com.cydevia.alm.shared.widget.input.RunnableInContext;
import com.cydevia.portal.js.internal.Workbench;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RichTextTableActionsProvider extends AbstractTableActionsProvider<RteEventContext> {

    @NotNull
    private RichTextEditor editor;

    public RichTextTableActionsProvider(@NotNull UiContext context, @NotNull RichTextEditor editor) {
        super(context);
        this.editor = editor;
    }

    /**
     * The event context is not consulted; only the element type and the model's read-only flag
     * decide.
     */
    @Override
    boolean isEditableTable(@NotNull RteEventContext eventContext, @NotNull HtmlElement element) {
        if (element.is().table() && !editor.getModel().isReadOnly()) {
            return true;
        }
        return false;
    }

    @Override
    @NotNull
    StrictList<ElementAction> getActionsImpl(@NotNull final RteEventContext eventContext, @NotNull HtmlElement element) {
        StrictList<ElementAction> result = new StrictListImpl<>();
        result.add(new AddRowAction());
        // The test steps table is recognised by its id and never gets a caption action; if
        // parameters are not allowed it gets only the add-row action.
        if (!"cydevia_teststeps_table".equals(element.getId())) {
            result.add(new RichTextAddCaptionAction(editor, eventContext.getNodeReference(element), eventContext, false));
        } else if (canUseTestParametersInTestSteps()) {
            result.add(new AddTestParameterAction(context, editor.getCurrentProjectId()));
        }
        return result;
    }

    private boolean canUseTestParametersInTestSteps() {
        // In GWT client code the answer comes from the workbench init data; outside the client it
        // is always true.
        return GWT.isClient() ? Workbench.getInstance().getInitData().canUseTestParametersInTestSteps : true;
    }

    /**
     * Inserts a table row at the row holding the current selection, as one undoable step.
     */
    private class AddRowAction extends AbstractElementAction {

        @Override
        @NotNull
        public String getLabel() {
            return context.localization().getString("richtext.objectActions.table.addRow");
        }

        @Override
        public void execute(@NotNull ElementActionContext actionContext) {
            // The action context is not used; the editor context is entered only to get the live
            // selection.
            editor.executeInContext(new RunnableInContext<RteEventContext>() {
                @Override
                public void run(@NotNull RteEventContext eventContext) {
                    executeImpl(eventContext);
                }
            });
        }

        protected void executeImpl(@NotNull final RteEventContext context) {
            // When the selection is not inside a table row this is null and nothing happens, so no
            // empty command reaches the undo stack.
            final HtmlElement selectedRow = getSelectedRow(context.getSelection());
            if (selectedRow != null) {
                editor.getUndoStack().execute(new RteCommand() {
                    @Nullable
                    @Override
                    public HtmlRange execute() {
                        // The insert-row command needs a way to wrap raw DOM elements it creates;
                        // they are wrapped through this event context so they belong to the
                        // editor's node model.
                        TableInsertRowCommand insertRow = new TableInsertRowCommand() {
                            @Override
                            @NotNull
                            public HtmlElement getElement(@NotNull Element element) {
                                return context.getElement(element);
                            }
                        };
                        // The range produced by the insert becomes the command's result.
                        return insertRow.execute(selectedRow, false);
                    }
                });
            }
        }
    }

    /**
     * Adds a test parameter to the test steps table through the editor, using the editor's UI
     * proxy and current project id.
     */
    private class AddTestParameterAction extends AbstractAddTestParameterAction {

        public AddTestParameterAction(@NotNull UiContext context, @Nullable String projectId) {
            super(context, projectId, editor.getUiProxy(context));
        }

        @Override
        public void execute(@NotNull final ElementActionContext actionContext) {
            editor.executeInContext(new RunnableInContext<RteEventContext>() {
                @Override
                public void run(@NotNull RteEventContext eventContext) {
                    // The base execute receives the current selection taken inside the editor
                    // context.
                    AddTestParameterAction.this.execute(eventContext.getSelection(), actionContext);
                }
            });
        }

        @Override
        public void handleInsertParameter(@NotNull final String parameterName) {
            editor.executeInContext(new RunnableInContext<RteEventContext>() {
                @Override
                public void run(@NotNull final RteEventContext eventContext) {
                    editor.getUndoStack().execute(new RteCommand() {
                        @Nullable
                        @Override
                        public HtmlRange execute() {
                            return handleInsertParameterInternal(eventContext.getSelection(), parameterName);
                        }
                    });
                }
            });
        }
    }
}
