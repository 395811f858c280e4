/*
 * Lets the user pick which work item fields the rich-text fields editor shows and in what order.
 * The constructor builds the Apply and Reset buttons and a content area holding a one-column tree
 * table of fields plus Up and Down buttons. Ticking a row's checkbox adds or removes its field id
 * in selectedFieldIds, and Up or Down reorders the table rows. Apply walks the rows top to bottom,
 * keeps only ticked ids, hands that ordered list to the editor and closes. Reset hands the editor
 * null instead of a list and closes.
 */
package com.cydevia.portal.js.editors.richtext.sidebar;

import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.portal.shared.JSField;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLTextWidget;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.js.widgets.JButton;
import com.cydevia.reina.web.js.widgets.JSCheckBox;
import com.cydevia.reina.web.js.widgets.dialogs.AbstractDialogPage;
import com.cydevia.reina.web.js.widgets.tree.JTreeModel;
import com.cydevia.reina.web.js.widgets.tree.JTreeModelNode;
import com.cydevia.reina.web.js.widgets.treetable.JSTableColumnModel;
import com.cydevia.reina.web.js.widgets.treetable.JSTableColumnsModel;
import com.cydevia.reina.web.js.widgets.treetable.JSTreeTable;
import com.cydevia.reina.web.js.widgets.wizard.JSWizardButton;
import com.cydevia.reina.web.shared.html.IHTMLWidget;
import com.cydevia.reina.web.shared.layouts.RowLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.List;

public class WorkItemFieldsDialogPage extends AbstractDialogPage {

    private WorkItemRTFieldsEditor workItemRTFieldsEditor;
    private JSWizardButton applyButton;
    private JSWizardButton resetButton;
    private IHTMLJsWidget container;
    private JSTreeTable<JSField> fieldsTable;
    /**
     * Ids whose checkbox is ticked, seeded from the editor in createFieldsTable and changed only
     * by the checkbox callbacks; its order sets only the starting row order, because apply reads
     * the order from the table rows.
     */
    private List<String> selectedFieldIds = new ArrayList<String>();

    public WorkItemFieldsDialogPage(WorkItemRTFieldsEditor workItemRTFieldsEditor) {
        this.workItemRTFieldsEditor = workItemRTFieldsEditor;
        create();
    }

    @Override
    protected String getTitle() {
        return Localization.getString("dialog.selectfields.selectFields");
    }

    @Override
    protected String getTitleImage() {
        return "/cydevia/ria/images/wizards/select_visible_project.gif";
    }

    private void create() {
        // Buttons are built before the content, and every widget goes through registerChild so the
        // page owns it.
        createButtons();
        container = createMain();
        registerChild(container);
    }

    private void createButtons() {
        applyButton = new JSWizardButton(Localization.getString("dialog.selectfields.apply"), "/cydevia/ria/images/wizards/apply.gif", Localization.getString("dialog.selectfields.applyTooltip"),
                new IJSEventHandler() {
                    @Override
                    public void handleEvent(Event event, Node target) {
                        apply();
                    }
                }, false, false);
        registerChild(applyButton);

        resetButton = new JSWizardButton(Localization.getString("dialog.selectfields.reset"), "/cydevia/ria/images/wizards/reset.gif", Localization.getString("dialog.selectfields.resetTooltip"),
                new IJSEventHandler() {
                    @Override
                    public void handleEvent(Event event, Node target) {
                        // Runs reset, which already calls closeCallBack, and then calls
                        // closeCallBack again.
                        reset();
                        closeCallBack.callBack();
                    }
                }, false, false);
        registerChild(resetButton);
    }

    private IHTMLJsWidget createMain() {
        HTMLComposite composite = new HTMLComposite();
        composite.setLayout(new RowLayout(true, "5", null, null));

        composite.addChild(
                new HTMLTextWidget(Localization.getString("dialog.selectfields.selectedFields") + Localization.getString("definition.colon")), null);

        HTMLComposite middle = new HTMLComposite();
        middle.setLayout(new RowLayout("0", null, null, true));
        middle.addChild(createFieldsTable(), null);
        middle.addChild(createTableButtons(), new RowLayout.Data(WorkItemRTEditorSideBarPanel.panelCss().FieldsTableButtonsContainer()));

        composite.addChild(middle, new RowLayout.Data(WorkItemRTEditorSideBarPanel.panelCss().WidthFilling()));
        return composite;
    }

    private IHTMLWidget createFieldsTable() {
        // Only create calls this method, and only once from the constructor, so addAll does not
        // add duplicate ids.
        selectedFieldIds.addAll(workItemRTFieldsEditor.getFields());
        JSTableColumnsModel<JSField> cModel = new JSTableColumnsModel<JSField>();
        cModel.columns().add(new JSTableColumnModel<JSField>(cModel, true, false, false, 190, false, "left") {
            @Override
            public String getId() {
                return "field";
            }

            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendText(Localization.getString("dialog.selectfields.field"));
            }

            @Override
            public void renderColumnValue(IHTMLJsBuilder builder, final JSField data, IHTMLJsContainerWidget container) {
                // The ticked state is read from selectedFieldIds on every render, so a re-rendered
                // row shows the current choice rather than the starting one.
                final JSCheckBox box = new JSCheckBox("", selectedFieldIds.contains(data.getId()), false);
                IJSCallback callback = new IJSCallback() {
                    @Override
                    public void callBack() {
                        // Reads the box state after the change, so a tick adds the id and an
                        // untick removes its first occurrence.
                        if (box.isChecked()) {
                            selectedFieldIds.add(data.getId());
                        } else {
                            selectedFieldIds.remove(data.getId());
                        }
                    }
                };
                box.setValueChangedCallback(callback);
                // Needs the qualified this: inside the anonymous column class, a bare this would
                // be the column model, not the page.
                WorkItemFieldsDialogPage.this.registerChild(box);

                // Lays out each cell as a borderless one-row table, with the checkbox in the first
                // cell and the field label in the second.
                builder.appendTable("0", "0", null, null);
                builder.appendElementStart("tr", null, null, null);
                builder.appendElementStart("td", null, null, null);
                box.render(builder);
                builder.appendElementEnd("td");
                builder.appendElementStart("td", null, null, null);
                builder.appendText(data.getLabel());
                builder.appendElementEnd("td");
                builder.appendElementEnd("tr");
                builder.appendElementEnd("table");
            }
        });
        JTreeModel<JSField> model = new JTreeModel<JSField>(new JTreeModelNode<JSField>(null, null, null, true, null, true, null, null));

        fieldsTable = new JSTreeTable<JSField>(model, null, cModel, false, false) {
            @Override
            public void sizeChanged() {
            }

        };
        fieldsTable.setSelectionAllowed(true);
        fieldsTable.setHeight(300);
        fieldsTable.setWidth(260);

        List<JTreeModelNode<JSField>> nodes = new ArrayList<JTreeModelNode<JSField>>();
        // Each field becomes a direct child of the invisible root, so the table is a flat list
        // that move can reorder by index.
        for (JSField field : getSortedFields(workItemRTFieldsEditor.getAvailableFields(), selectedFieldIds)) {
            nodes.add(new JTreeModelNode<JSField>("", null, null, true, null, true, field, null));
        }
        model.getRootNode().setChildren(nodes);
        return fieldsTable;
    }

    /**
     * Puts selected ids first in their stored order, then every other available field in its given
     * order; for example, selected [b, x] and available [a, b, c] give b, x (built from its id),
     * a, c.
     */
    private List<JSField> getSortedFields(List<JSField> availableFields, List<String> selectedFieldIds) {
        List<JSField> fields = new ArrayList<JSField>();
        for (String fieldId : selectedFieldIds) {
            fields.add(findOrCreateField(fieldId, availableFields));
        }
        for (JSField field : availableFields) {
            if (!selectedFieldIds.contains(field.getId())) {
                fields.add(field);
            }
        }
        return fields;
    }

    private JSField findOrCreateField(String fieldId, List<JSField> fields) {
        for (JSField field : fields) {
            if (field.getId().equals(fieldId)) {
                return field;
            }
        }
        // unknown field: use its id as label
        return new JSField(fieldId, fieldId);
    }

    private IHTMLWidget createTableButtons() {
        HTMLComposite composite = new HTMLComposite();
        composite.setLayout(new RowLayout(true, "5", null, null));

        composite.addChild(
                new JButton(Localization.getString("definition.up"), "/cydevia/ria/images/actions/moveup.gif", WorkItemRTEditorSideBarPanel.panelCss().WidthFilling(), new IJSEventHandler() {
                    @Override
                    public void handleEvent(Event event, Node target) {
                        move(true);
                    }
                }, false, null), null);

        composite.addChild(
                new JButton(Localization.getString("definition.down"), "/cydevia/ria/images/actions/movedown.gif", WorkItemRTEditorSideBarPanel.panelCss().WidthFilling(), new IJSEventHandler() {
                    @Override
                    public void handleEvent(Event event, Node target) {
                        move(false);
                    }
                }, false, null), null);
        return composite;
    }

    private void move(boolean up) {
        // Acts only on the first selected node; with no selection, or with the node already at the
        // top for Up or the bottom for Down, nothing changes.
        JTreeModel<JSField> model = fieldsTable.getModel();
        JTreeModelNode<JSField> selectedNode = null;
        if (!model.getSelectedNodes().isEmpty()) {
            selectedNode = model.getSelectedNodes().iterator().next();
        }
        if (selectedNode != null) {
            if (up) {
                JTreeModelNode<JSField> previousSibbling = selectedNode.getPreviousSibbling();
                if (previousSibbling != null) {
                    // Removing the node leaves the previous sibling's index unchanged, so
                    // inserting at that index puts the node just before it: A, B, C with C
                    // selected becomes A, C, B.
                    model.getRootNode().removeChild(selectedNode);
                    model.getRootNode().addChild(selectedNode, model.getRootNode().getChildren().indexOf(previousSibbling));
                }
            } else {
                JTreeModelNode<JSField> nextSibbling = selectedNode.getNextSibbling();
                if (nextSibbling != null) {
                    // After removal the next sibling moves down one index, so inserting at its new
                    // index plus one puts the node just after it: A, B, C with A selected becomes
                    // B, A, C.
                    model.getRootNode().removeChild(selectedNode);
                    model.getRootNode().addChild(selectedNode, model.getRootNode().getChildren().indexOf(nextSibbling) + 1);
                }
            }
            selectedNode.select(false);
        }
    }

    @Override
    protected IJSCallback getOkCallBack() {
        return null;
    }

    @Override
    protected IHTMLJsWidget getContent() {
        return container;
    }

    @Override
    protected IJSCallback getSaveCallBack() {
        return null;
    }

    @Override
    protected boolean showCancelButton() {
        return true;
    }

    @Override
    protected void renderButtons(IHTMLJsBuilder builder) {
        applyButton.render(builder);
        resetButton.render(builder);
        cancelButton.render(builder);
    }

    protected void reset() {
        // Passes null rather than a list, then closes the dialog.
        workItemRTFieldsEditor.setFields(null, true);
        closeCallBack.callBack();
    }

    private List<String> getFieldIdsFromTable() {
        // Row order comes from the table and membership from selectedFieldIds; for example, rows
        // a, b, c with c and a ticked give [a, c]. Every ticked id has a row because
        // getSortedFields builds one even for unknown ids.
        List<String> fieldIds = new ArrayList<String>();
        List<JTreeModelNode<JSField>> rows = fieldsTable.getModel().getRootNode().getChildren();
        for (JTreeModelNode<JSField> row : rows) {
            String fieldId = row.getData().getId();
            if (selectedFieldIds.contains(fieldId)) {
                fieldIds.add(fieldId);
            }
        }
        return fieldIds;
    }

    protected void apply() {
        // Hands over the ordered list of ticked ids, then closes the dialog.
        workItemRTFieldsEditor.setFields(getFieldIdsFromTable(), true);
        closeCallBack.callBack();
    }
}
