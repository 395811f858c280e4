/*
 * Supplies context actions for tables in editors split into parts, where editability and every
 * change are decided per part. isEditableTable finds the part holding the table and, under a
 * DleModel, refuses a test steps table whose work item's test steps may not be edited. Otherwise
 * any table in an editable part qualifies, except the one whose id marks the end of the fields
 * container. Every table gets an add-row action, the test steps table also gets an
 * add-test-parameter action, and other tables get a caption action unless the context is an
 * RpeEventContext. Changes run as two-phase commands on the model's command stack: prepare checks
 * the selection and names the part to change, then execute edits and stores the resulting range.
 */
package com.cydevia.alm.shared.rt.contextactions;

import com.google.gwt.dom.client.Element;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.commands.CommonCommand;
import com.cydevia.alm.shared.commands.CommonCommandTransaction;
import com.cydevia.alm.shared.commands.CommonPrepareCommandTransaction;
import com.cydevia.alm.shared.dle.DleModel;
import com.cydevia.alm.shared.dle.parts.WorkItemOrHeadingPart;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rpe.RpeEventContext;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.actions.table.TableInsertRowCommand;
import com.cydevia.alm.shared.rt.contextactions.testparameters.AbstractAddTestParameterAction;
import com.cydevia.alm.shared.rt.parts.CommonModel;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;
import com.cydevia.alm.shared.rt.selection.CommonSelectionWithParts;
import com.cydevia.alm.shared.rt.selection.SelectionInsideEditablePart;
import com.cydevia.alm.shared.widget.input.HtmlNodeReference;
import com.cydevia.alm.shared.widget.input.RunnableInContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TableActionsProviderWithParts<C extends CommonEventContextWithParts> extends AbstractTableActionsProvider<C> {

    /**
     * Shared model giving the command stack, content area, project id and UI proxy; only a
     * DleModel also supplies the test-steps permissions.
     */
    @NotNull
    private CommonModel<C> model;

    public TableActionsProviderWithParts(@NotNull UiContext context, @NotNull CommonModel<C> model) {
        super(context);
        this.model = model;
    }

    @Override
    boolean isEditableTable(@NotNull C eventContext, @NotNull HtmlElement element) {
        HtmlNodeReference<HtmlElement, C> reference = eventContext.getNodeReference(element);
        // The part may be null when the table lies outside every part, which makes the table
        // non-editable below.
        CommonRichTextPart part = eventContext.getParts().getPartFor(reference.get(eventContext));
        // The permission check only applies to work item or heading parts under a DleModel; any
        // other part or model skips straight to the general rule.
        if (part instanceof WorkItemOrHeadingPart && model instanceof DleModel) {
            WorkItemReference wiRef = ((WorkItemOrHeadingPart) part).getIdHandler().getWorkItemReference();
            final boolean testStepsEditable = ((DleModel) model).getPermissions().isWITestStepsEditable(wiRef);
            if (element.is().table() && "cydevia_teststeps_table".equals(element.getId()) && !testStepsEditable) {
                return false;
            }
        }
        // Example: a test steps table in an editable part whose test steps are editable passes the
        // check above and returns true here; the same table with read-only test steps has already
        // returned false.
        if (element.is().table()
                && !"cydevia_editor_fields_container_end".equals(element.getId())
                && part != null
                && part.isEditable()) {
            return true;
        }
        return false;
    }

    @Override
    @NotNull
    StrictList<ElementAction> getActionsImpl(@NotNull C eventContext, @NotNull HtmlElement element) {
        StrictList<ElementAction> result = new StrictListImpl<>();
        result.add(new AddRowAction());
        // The test steps table gets the parameter action and no caption action; a caption is
        // offered on other tables only outside an RpeEventContext.
        if ("cydevia_teststeps_table".equals(element.getId())) {
            result.add(new AddTestParameterAction(context, model.getCurrentProjectId()));
        } else if (!(eventContext instanceof RpeEventContext)) {
            result.add(new AddCaptionAction(model, context, eventContext.getNodeReference(element)));
        }
        return result;
    }

    /**
     * Inserts a table row at the row holding the selection, through the model's command stack.
     */
    private class AddRowAction extends AbstractElementAction {

        @Override
        @NotNull
        public String getLabel() {
            return context.localization().getString("richtext.objectActions.table.addRow");
        }

        @Override
        public void execute(@NotNull ElementActionContext actionContext) {
            // The content area is given focus before the command is queued.
            model.getContentModel().setFocusToArea();
            model.getCommandStack().executeCommand(new CommonCommand() {
                // Carries the row found in prepare over to execute; it is set whenever prepare
                // returns true.
                private HtmlElement selectedRow;

                @Override
                public boolean prepare(@NotNull CommonPrepareCommandTransaction preparationTransaction) {
                    CommonSelectionWithParts selection = preparationTransaction.getEventContext().getSelection();
                    HtmlRange htmlRange = selection.getRange();
                    if (selection instanceof SelectionInsideEditablePart && htmlRange != null) {
                        selectedRow = getSelectedRow(htmlRange);
                        if (selectedRow != null) {
                            preparationTransaction.partForChange(((SelectionInsideEditablePart) selection).getPart());
                            return true;
                        }
                    }
                    return false;
                }

                @Override
                public void execute(@NotNull CommonCommandTransaction executionTransaction) {
                    TableInsertRowCommand insertRow = new TableInsertRowCommand() {
                        @Override
                        @NotNull
                        public HtmlElement getElement(@NotNull Element element) {
                            return executionTransaction.getEventContext().getElement(element);
                        }
                    };
                    // The range produced by the insert becomes the event context's new range.
                    HtmlRange result = insertRow.execute(selectedRow, false);
                    executionTransaction.getEventContext().setHtmlRange(result);
                }
            });
        }
    }

    /**
     * Adds a test parameter to the test steps table through the parts model, using its UI proxy
     * and current project id.
     */
    private class AddTestParameterAction extends AbstractAddTestParameterAction {

        public AddTestParameterAction(@NotNull UiContext context, @Nullable String projectId) {
            super(context, projectId, model.getUiProxy(context));
        }

        @Override
        public void execute(@NotNull final ElementActionContext actionContext) {
            model.executeInContext().normal(new RunnableInContext<C>() {
                @Override
                public void run(@NotNull C eventContext) {
                    // The base execute receives the range of the selection current inside the
                    // model's normal execution context.
                    AddTestParameterAction.this.execute(eventContext.getSelection().getRange(), actionContext);
                }
            });
        }

        @Override
        public void handleInsertParameter(@NotNull final String parameterName) {
            model.getContentModel().setFocusToArea();
            model.getCommandStack().executeCommand(new CommonCommand() {

                @Override
                public boolean prepare(@NotNull CommonPrepareCommandTransaction preparationTransaction) {
                    CommonSelectionWithParts selection = preparationTransaction.getEventContext().getSelection();
                    HtmlRange htmlRange = selection.getRange();
                    if (selection instanceof SelectionInsideEditablePart && htmlRange != null) {
                        preparationTransaction.partForChange(((SelectionInsideEditablePart) selection).getPart());
                        return true;
                    }
                    return false;
                }

                @Override
                public void execute(@NotNull CommonCommandTransaction executionTransaction) {
                    // The parameter is inserted at the range current at execution time, and the
                    // range this returns becomes the context's new range.
                    HtmlRange range = handleInsertParameterInternal(executionTransaction.getEventContext().getSelection().getRange(), parameterName);
                    executionTransaction.getEventContext().setHtmlRange(range);
                }
            });
        }
    }
}
