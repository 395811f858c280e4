/*
 * Renders an editor for one auto-assignment rule: a list of conditions and a list of assignees,
 * each inside a preview panel, with a wiki toolbar underneath for validate, save and revert. The
 * rule is taken from the macro's WikiAutoAssignData by resolveActualRule, which may first insert a
 * new empty rule into the shared rule list. Edits in either editor mark the toolbar dirty. On
 * save, the editor rows are written back into the rule, the whole rule list is serialized to XML
 * and sent with the rule index, and the reply replaces the data and reloads both editors.
 * Everything is built in render, so checkDiscardChanges only works after render has run.
 */
package com.cydevia.alm.ui.shared.wiki.autoassign;

import com.google.gwt.core.client.GWT;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.alm.ui.client.wiki.WikiDataService;
import com.cydevia.alm.ui.client.wiki.WikiDataServiceAsync;
import com.cydevia.alm.ui.shared.wiki.WikiComponentToolbar;
import com.cydevia.alm.ui.shared.wiki.calculatedfields.JConstantItemsWidthComboBox;
import com.cydevia.alm.ui.shared.wiki.calculatedfields.WMRCalculatedFieldsDetail;
import com.cydevia.alm.ui.shared.wiki.template.SingleComboListEditor;
import com.cydevia.java2js.js.client.widgets.JSPreviewPanel;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.wiki.DefaultWikiMacroRenderer;
import com.cydevia.portal.shared.wiki.WikiMacro;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.HTMLTextWidget;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.js.widgets.editors.JSEditorModel;
import com.cydevia.reina.web.js.widgets.treetable.JSTableColumnModel;
import com.cydevia.reina.web.shared.IJSListItem;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.layouts.RowLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class WMRAutoAssignmentDetail extends DefaultWikiMacroRenderer {

    /**
     * Async RPC proxy used by both save and revert; each call returns a fresh WikiAutoAssignData.
     */
    private WikiDataServiceAsync   service = (WikiDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(WikiDataService.class));
    private WikiComponentToolbar   toolbar;
    /**
     * Holds the full rule list; rule is one element of data.rules by reference, so changes made to
     * rule are included when data.rules is serialized.
     */
    private WikiAutoAssignData     data;
    private HTMLComposite          composite;
    private JSAutoAssignRule       rule;
    private JSAutoAssignConditionListEditor conditionEditor;
    private SingleComboListEditor  assigneesEditor;

    public WMRAutoAssignmentDetail() {}

    @Override
    public void render(final IHTMLBuilder builder, final WikiMacro macro) {
        // resolveActualRule has to run before the editors are created, because they read
        // rule.conditions.get(0) and rule.assignees.
        data = (WikiAutoAssignData) macro.data;
        resolveActualRule();
        composite = new HTMLComposite();
        composite.setLayout(new RowLayout(true, "5", null, "width: 100%"));

        //Conditions
        conditionEditor = new JSAutoAssignConditionListEditor(data.hasModifyPermission);
        // Only the first condition's fields are edited. The list is copied, so adding or removing
        // rows does not touch the rule until save, though the field objects themselves are shared.
        conditionEditor.createModel(new ArrayList<IJSListItem>(rule.conditions.get(0).fields), Localization.getString("administration.workItems.conditionsEditor"), null, false, data.hasModifyPermission, data.hasModifyPermission, false);
        conditionEditor.getModel().addListener(new JSEditorModel.DefaultListener() {
            @Override
            public void dataChanged() {
                // toolbar is assigned later in render; this only runs on later edits, by which
                // time it is set.
                toolbar.dataChanged(true);
            }
        });
        conditionEditor.setEditOnDemand(false);
        HTMLTextWidget conditionsDescr = new HTMLTextWidget(Localization.getString("administration.workItems.autoAssignWorkItems"));
        composite.addChild(conditionsDescr, null);
        JSPreviewPanel conditionsPanel = new JSPreviewPanel(Localization.getString("administration.workItems.conditions"), true, WMRCalculatedFieldsDetail.css2().Container()) {
            @Override
            public void sizeChanged() {
            }
        };
        conditionsPanel.setFullSize(true);
        conditionsPanel.setContent(conditionEditor);
        composite.addChild(conditionsPanel, null);

        //Assignees
        assigneesEditor = new SingleComboListEditor(createItemsFromAvailableUsers(data.availableUsers)) {
            @Override
            protected JSEnumOption createEmptyDataInstance() {
                return new JSEnumOption(null, null, null);
            }

            @Override
            protected boolean areRequiredFieldsFilled(final JSEnumOption data, final boolean isLastItem) {
                // A row with no user passes only when it is the last, blank adding row; an empty
                // row anywhere else fails validation.
                return (data.id == null && !isLastItem) ? false : true;

            }

            @Override
            protected void createColumnModels() {
                columnsModel.columns().add(new JSTableColumnModel<JSEnumOption>(columnsModel, true, false, false, 200, false, "left") {
                    @Override
                    public String getId() {
                        return "id";
                    }

                    @Override
                    public void renderColumnHeader(final IHTMLJsBuilder builder) {
                        builder.appendText(Localization.getString("definition.user"));
                    }

                    @Override
                    public void renderColumnValue(final IHTMLJsBuilder builder, final JSEnumOption data, final IHTMLJsContainerWidget container) {
                        // A combo is shown for the adding row, or for every row when the user may
                        // modify; otherwise a read-only label is shown.
                        if (isAddingRow(data) || WMRAutoAssignmentDetail.this.data.hasModifyPermission) {
                            List<JComboBox.ComboBoxItem<String>> availableTypes = new ArrayList<JComboBox.ComboBoxItem<String>>();
                            availableTypes.addAll(fieldTypes);
                            // If the stored id is not among the options, for example a user who is
                            // no longer available, it is appended with the id as its label so the
                            // current value can still be selected.
                            if (data.id != null && !searchComboBoxItemsFor(availableTypes, data.id)) {
                                availableTypes.add(new JComboBox.ComboBoxItem<String>(data.id, data.id, null, null, null, null));
                            }
                            final JComboBox<String> combo = new JConstantItemsWidthComboBox("assignees", availableTypes, 100, false, false);
                            combo.setWidth(150);
                            combo.selectByValue(data.id);
                            combo.addListener(new JComboBox.Listener() {
                                @Override
                                public void selectionChanged() {
                                    // Copies the chosen value and its label into the row and
                                    // notifies the editor model, which marks the toolbar dirty
                                    // through the listener.
                                    data.id = combo.getValue();
                                    data.name = combo.getText();
                                    fireElementChanged(data);
                                }

                                @Override
                                public void openChanged() {
                                }
                            });
                            registerChild(combo);
                            combo.render(builder);
                        } else {
                            HTMLContainer assigneeLabel = new HTMLContainer();
                            String styles = "";
                            // An assignee that is not among the known options is shown in italics.
                            if (!searchComboBoxItemsFor(fieldTypes, data.id)) {
                                styles = "padding:3px;font-style: italic;";
                            } else {
                                styles = "padding:3px;";
                            }
                            assigneeLabel.setStyles(styles);
                            // The project lead is shown with its localized label; other names are
                            // escaped because setHTMLContent takes markup.
                            if (!data.id.equals("project-lead")) {
                                assigneeLabel.setHTMLContent(escapeHtml(data.name));
                            } else {
                                assigneeLabel.setHTMLContent(Localization.getString("administration.workItems.projectLead"));
                            }
                            assigneeLabel.render(builder);
                        }
                    }
                });
            }

            // Linear search comparing each option's value to the given value.
            public boolean searchComboBoxItemsFor(final List<JComboBox.ComboBoxItem<String>> types, final String value) {
                for (JComboBox.ComboBoxItem<String> combo : types) {
                    if (value.equals(combo.getValue())) {
                        return true;
                    }
                }
                return false;
            }
        };
        // The assignee set is copied into a list, because the editor model works on a list of
        // items.
        assigneesEditor.createModel(new ArrayList<IJSListItem>(rule.assignees), Localization.getString("administration.workItems.assigneesEditor"), null, false, data.hasModifyPermission, data.hasModifyPermission, false);
        assigneesEditor.getModel().addListener(new JSEditorModel.DefaultListener() {
            @Override
            public void dataChanged() {
                toolbar.dataChanged(true);
            }
        });
        assigneesEditor.setDisplayHeader(true);
        assigneesEditor.setEditOnDemand(false);
        HTMLTextWidget assigneesDescr = new HTMLTextWidget(Localization.getString("administration.workItems.toFollowingUser"));
        composite.addChild(assigneesDescr, null);
        JSPreviewPanel usersPanel = new JSPreviewPanel(Localization.getString("definition.assignees"), true, WMRCalculatedFieldsDetail.css2().Container()) {
            @Override
            public void sizeChanged() {
            }
        };
        usersPanel.setFullSize(true);
        usersPanel.setContent(assigneesEditor);
        composite.addChild(usersPanel, null);

        toolbar = new WikiComponentToolbar(composite, !data.addBelow, data.addBelow, data.hasModifyPermission) {
            @Override
            protected String validateEditor() {
                // Conditions are validated first; the first non-null message is returned, and null
                // means both editors are valid.
                String message = conditionEditor.validate();
                if (message != null) {
                    return message;
                }
                message = assigneesEditor.validate();
                return message;
            }

            @Override
            protected boolean isEditorEmpty() {
                // Always false, so the toolbar never treats this editor as empty.
                return false;
            }

            @Override
            protected void handleSave(final ToolbarActionCallback callback) {
                // The write-back must come before serialize, because the XML is built from
                // data.rules and rule is an element of that list.
                rule.conditions.get(0).fields = getJSAutoAssignFieldsFrom(conditionEditor.getModel().getData());
                rule.assignees = getJSAutoAssigneesFrom(assigneesEditor.getModel().getData());

                String buildXML = AutoAssignXMLSerializer.serialize(data.rules);
                // The reply is applied by reading the rule at detailRuleIndex directly, without
                // resolveActualRule, so no second empty rule is inserted after a save.
                service.saveAutoAssign(buildXML, data.detailRuleIndex, getProjectId(), new RPCRegisteredCallback<WikiAutoAssignData>() {
                    @Override
                    public void callback(WikiAutoAssignData result) {
                        data = result;
                        rule = data.rules.get(data.detailRuleIndex);
                        conditionEditor.getModel().setData(new ArrayList<IJSListItem>(rule.conditions.get(0).fields));
                        assigneesEditor.getModel().setData(new ArrayList<IJSListItem>(rule.assignees));
                        toolbar.updateToolbarConfig(true, false);
                        callback.done(null);
                    }
                });
            }

            @Override
            protected void handleRevert(final ToolbarActionCallback callback) {
                // A null XML is sent for a revert, and the server's data replaces the local edits.
                service.saveAutoAssign(null, data.detailRuleIndex, getProjectId(), new RPCRegisteredCallback<WikiAutoAssignData>() {
                    @Override
                    public void callback(WikiAutoAssignData result) {
                        // In add-below mode the index is lowered by one so that the pre-increment
                        // in resolveActualRule lands on the same slot again and re-inserts a blank
                        // rule; for example, 2 becomes 1 and then ++ gives 2.
                        if (data.addBelow) {
                            result.addBelow = true;
                            result.detailRuleIndex--;
                        }
                        data = result;
                        resolveActualRule();
                        conditionEditor.getModel().setData(new ArrayList<IJSListItem>(rule.conditions.get(0).fields));
                        assigneesEditor.getModel().setData(new ArrayList<IJSListItem>(rule.assignees));
                        toolbar.updateToolbarConfig(!data.addBelow, data.addBelow);
                        callback.done(null);
                    }

                });
            }
        };
        toolbar.setCreateDeleteButtonVisible(false);
        toolbar.setRepoLinkVisible(data.configurationExists);
        toolbar.setPathToXMLFile(".cydevia/tracker/autoassignment.xml");
        toolbar.dataChanged(false);
        builder.getParentWidget().registerChild(toolbar);
        toolbar.render(builder);
    }

    /**
     * Picks the rule to edit. In add-below mode, a new rule with one empty condition is inserted
     * after detailRuleIndex, and the index is moved onto it; for example, index 0 with three rules
     * inserts at 1. Otherwise the rule at the index is used if it exists. If the index is past the
     * end, as with index 0 on an empty list, the method switches to add-below and appends a new
     * rule. Every new rule gets one condition so that conditions.get(0) succeeds.
     */
    private void resolveActualRule() {
        if (data.addBelow) {
            rule = new JSAutoAssignRule();
            rule.conditions.add(new JSAutoAssignCondition());
            data.rules.add(++data.detailRuleIndex, rule);
        } else {
            if (data.rules.size() > data.detailRuleIndex) {
                rule = data.rules.get(data.detailRuleIndex);
            } else {
                data.addBelow = true;
                rule = new JSAutoAssignRule();
                rule.conditions.add(new JSAutoAssignCondition());
                data.rules.add(rule);
            }

        }
    }

    /**
     * Keeps only fields that have a non-blank id, are not removed, and have at least one filled
     * value. A value counts as filled if it has a non-empty name or its id is "no-value". A field
     * whose only value has an empty name and id "x" is dropped; one with a "no-value" value is
     * kept.
     */
    private LinkedList<JSAutoAssignField> getJSAutoAssignFieldsFrom(final List<IJSListItem> items) {
        LinkedList<JSAutoAssignField> fields = new LinkedList<JSAutoAssignField>();
        for (IJSListItem item : items) {
            JSAutoAssignField field = (JSAutoAssignField) item;
            if (field.id != null && !"".equals(field.id.trim()) && !field.isRemoved()) {
                boolean atLeastOneValueFilled = false;
                for (IJSListItem valueItem : field.complexValues) {
                    JSEnumOption value = (JSEnumOption) valueItem;
                    if (value.name == null || "".equals(value.name) || "no-value".equals(value.id)) {
                        if ("no-value".equals(value.id)) {
                            atLeastOneValueFilled = true;
                        }

                    } else {
                        atLeastOneValueFilled = true;
                    }
                }
                if (atLeastOneValueFilled) {
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    /**
     * The fixed entries come first: "not selected" with a null value, then current-user, then
     * project-lead. After them come the users, in the set's iteration order, each with its
     * tooltip.
     */
    private List<JComboBox.ComboBoxItem<String>> createItemsFromAvailableUsers(final Set<JSEnumOption> availableUsers) {
        List<JComboBox.ComboBoxItem<String>> items = new ArrayList<JComboBox.ComboBoxItem<String>>();
        items.add(new JComboBox.ComboBoxItem<String>(Localization.getString("definition.notSelected"), null, null, null, null, null));
        items.add(new JComboBox.ComboBoxItem<String>(Localization.getString("administration.workItems.currentUser"), "current-user", null, null, null, null));
        items.add(new JComboBox.ComboBoxItem<String>(Localization.getString("administration.workItems.projectLead"), "project-lead", null, null, null, null));

        for (JSEnumOption user : availableUsers) {
            items.add(new JComboBox.ComboBoxItem<String>(user.name, user.id, null, user.getTooltip(), null, null));
        }
        return items;
    }

    /**
     * Drops removed rows and rows with no user chosen. LinkedHashSet keeps the editor's order and
     * merges rows that are equal as JSEnumOption.
     */
    private Set<JSEnumOption> getJSAutoAssigneesFrom(final List<IJSListItem> items) {
        Set<JSEnumOption> assignees = new LinkedHashSet<JSEnumOption>();
        for (IJSListItem item : items) {
            JSEnumOption option = (JSEnumOption) item;
            if (!option.isRemoved() && option.id != null) {
                assignees.add(option);
            }
        }
        return assignees;
    }

    private static String escapeHtml(final String text) {
        if (text == null) {
            return null;
        }
        // The ampersand is replaced first, so the entities added by the later replacements are not
        // escaped a second time.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    @Override
    public boolean checkDiscardChanges() {
        // Leaving is allowed at once when the toolbar reports saved; otherwise the answer to the
        // confirmation decides.
        return toolbar.isSaved() ? true : askForConfirmation();
    }
}
