/*
 * Renders the overview table of all auto-assignment rules, with columns for conditions, assignees
 * and actions. Each rule gets one row; when there are no rules, a placeholder row is shown
 * instead. A footer row may hold a link to the XML file in the repository browser. Edit and Add
 * Below navigate to the detail page with the rule's index in the URL hash. Remove deletes the rule
 * locally, saves the remaining list with index -1, and rebuilds the table from the reply. The
 * single composite is created once and refilled by initTable, which render and the remove callback
 * both call.
 */
package com.cydevia.alm.ui.shared.wiki.autoassign;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.alm.ui.client.wiki.WikiDataService;
import com.cydevia.alm.ui.client.wiki.WikiDataServiceAsync;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.wiki.DefaultWikiMacroRenderer;
import com.cydevia.portal.shared.wiki.WikiMacro;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.HTMLTextWidget;
import com.cydevia.reina.web.js.widgets.JButton;
import com.cydevia.reina.web.shared.IJSListItem;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.layouts.GridLayout;
import com.cydevia.reina.web.shared.layouts.RowLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.LinkedList;
import java.util.Set;
import java.util.TreeSet;

public class WMRAutoAssignmentForm extends DefaultWikiMacroRenderer {
    private HTMLComposite        composite;
    private WikiDataServiceAsync service = (WikiDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(WikiDataService.class));
    private WikiAutoAssignData   data;
    private HTMLContainer        tableHolder;

    public WMRAutoAssignmentForm() {
        composite = new HTMLComposite();
        // Three columns, which matches the three header cells and the three cells added for each
        // row.
        composite.setLayout(new GridLayout(3, "0", css().Table(), "width:60%;margin:auto;", false));
    }

    @Override
    public void render(final IHTMLBuilder builder, final WikiMacro macro) {
        data = (WikiAutoAssignData) macro.data;
        tableHolder = new HTMLContainer();
        tableHolder.setStyles("height:auto;");
        // Fills the composite from this.data, so data must be assigned before this call.
        initTable();
        builder.getParentWidget().registerChild(tableHolder);
        tableHolder.render(builder);
    }

    private void initTable() {
        composite.removeAllChildren();
        // This local layout data hides the field of the same name, which is why the field is
        // reached through this.data below.
        GridLayout.Data data = new GridLayout.Data(css().TableHeaderCell());
        composite.addChild(new HTMLTextWidget(Localization.getString("definition.rules")), data);
        composite.addChild(new HTMLTextWidget(Localization.getString("definition.assignees")), data);
        composite.addChild(new HTMLTextWidget(Localization.getString("definition.actions")), data);
        data = new GridLayout.Data(css().TableCell());

        if (!this.data.rules.isEmpty()) {
            for (final JSAutoAssignRule rule : this.data.rules) {
                composite.addChild(createConditionsWidget(rule.conditions), data);
                composite.addChild(createAssigneesWidget(rule.assignees), data);
                composite.addChild(createActionsWidget(rule), data);
            }
        } else {
            composite.addChild(new HTMLTextWidget(Localization.getString("administration.workItems.noRulesFound")), data);
            // The placeholder row uses an empty assignee set and a fresh rule. Because the list is
            // empty, that rule only gets the "add new rule" button, and its indexOf gives -1 in
            // the URL.
            composite.addChild(createAssigneesWidget(new TreeSet<JSEnumOption>()), data);
            composite.addChild(createActionsWidget(new JSAutoAssignRule()), data);
        }

        // The footer keeps the three-cell grid by using two blank cells and a third cell that
        // holds either the repository link or a blank.
        data = new GridLayout.Data(css().TableHeaderCellNoBorder());
        composite.addChild(new HTMLTextWidget(""), data);
        composite.addChild(new HTMLTextWidget(""), data);
        if (this.data.configurationExists) {
            final HTMLContainer repoLinkContainer = new HTMLContainer();
            repoLinkContainer.setStyles("height: 15px;font-weight: normal;");
            repoLinkContainer.setHTMLContent(createRepoLinkHTML());
            composite.addChild(repoLinkContainer, data);
        } else {
            composite.addChild(new HTMLTextWidget(""), data);
        }
        tableHolder.setContent(composite);
    }

    private String createRepoLinkHTML() {
        // Builds an anchor to the repository browser's file view of the XML file; the project
        // segment is added only when a project id exists.
        final StringBuffer sb = new StringBuffer("<a href='/cydevia/#");
        final String projectId = getProjectId();
        if (projectId != null) {
            sb.append("/project/").append(projectId);
        }
        sb.append("/repository/browser/").append(".cydevia/tracker/autoassignment.xml?tab=fileContent' style='cursor: pointer; float: right;'>").append(Localization.getString("administration.navigateRepoBrowser")).append(
                "</a>");
        return sb.toString();
    }

    /**
     * Each field of every condition becomes one row: the field id followed by a colon, then its
     * values.
     */
    private HTMLComposite createConditionsWidget(final LinkedList<JSAutoAssignCondition> conditions) {
        final HTMLComposite conditionsHolder = new HTMLComposite();
        conditionsHolder.setLayout(new GridLayout(2, "5", null, null, false));
        GridLayout.Data data = new GridLayout.Data(DefaultWikiMacroRenderer.css().LabelStyleClass() + " " + DefaultWikiMacroRenderer.css().width100px());
        for (final JSAutoAssignCondition condition : conditions) {
            for (final JSAutoAssignField field : condition.fields) {
                conditionsHolder.addChild(new HTMLTextWidget(field.id + ":"), data);
                conditionsHolder.addChild(new HTMLTextWidget(conditionFieldValuesToString(field)), null);
            }
        }
        return conditionsHolder;
    }

    /**
     * Joins value names with ", " and writes "no-value" for an empty or null name; names "High"
     * and "" give "High, no-value".
     */
    private String conditionFieldValuesToString(final JSAutoAssignField field) {
        final StringBuffer sb = new StringBuffer();
        for (final IJSListItem item : field.complexValues) {
            final JSEnumOption fieldValue = (JSEnumOption) item;
            if (sb.length() > 0) {
                sb.append(", ");
            }
            if (fieldValue.name != null && !"".equals(fieldValue.name)) {
                sb.append(fieldValue.name);
            } else {
                sb.append("no-value");
            }
        }
        return sb.toString();
    }

    private HTMLComposite createAssigneesWidget(final Set<JSEnumOption> assignees) {
        final HTMLComposite assigneesHolder = new HTMLComposite();
        assigneesHolder.setLayout(new RowLayout(true, "5", null, null));
        for (final JSEnumOption assignee : assignees) {
            // The project lead is shown by its localized label; other assignees by their name.
            assigneesHolder.addChild(new HTMLTextWidget(assignee.id.equals("project-lead") ? Localization.getString("administration.workItems.projectLead") : assignee.name), null);
        }
        return assigneesHolder;
    }

    private HTMLComposite createActionsWidget(final JSAutoAssignRule rule) {
        final HTMLComposite composite = new HTMLComposite();
        composite.setLayout(new RowLayout("5", null, null, false));
        // Edit and Remove only appear when rules exist; Add Below is always added.
        if (!this.data.rules.isEmpty()) {
            final JButton editButton = new JButton(this.data.hasModifyPermission ? Localization.getString("definition.edit") : Localization.getString("definition.view"), "/cydevia/ria/images/actions/edit.gif", null,
                    new IJSEventHandler() {
                        @Override
                        public void handleEvent(final Event event, final Node target) {
                            // The index is looked up when the button is clicked, by searching the
                            // current rule list.
                            String urlHash = "#page:workitems/autoassignmentdetail?ruleIndex=" + WMRAutoAssignmentForm.this.data.rules.indexOf(rule);
                            NavigationControler.getInstance().navigate(urlHash);
                        }
                    }, false, null);
            composite.addChild(editButton, null);

            final JButton removeButton = new JButton(Localization.getString("definition.remove"), "/cydevia/ria/images/actions/delete.gif", null, new IJSEventHandler() {
                @Override
                public void handleEvent(final Event event, final Node target) {
                    // After confirmation, the rule is removed from the local list and the rest is
                    // saved with index -1. The reply replaces the data field, and the whole table
                    // is rebuilt.
                    final boolean confirm = JSSharedUtil.confirm(Localization.getString("dialog.delete.confirmDelete", "this rule"), true);
                    if (confirm) {
                        WMRAutoAssignmentForm.this.data.rules.remove(rule);
                        service.saveAutoAssign(AutoAssignXMLSerializer.serialize(WMRAutoAssignmentForm.this.data.rules), -1, getProjectId(), new RPCRegisteredCallback<WikiAutoAssignData>() {
                            @Override
                            public void callback(final WikiAutoAssignData result) {
                                data = result;
                                initTable();
                            }
                        });
                    }
                }
            }, !this.data.hasModifyPermission, null);
            composite.addChild(removeButton, null);
        }
        // The label reads "add new rule" when the list is empty and "add below" otherwise; both
        // navigate with addBelow=true and this rule's index.
        final JButton addBelowButton = new JButton(this.data.rules.isEmpty() ? Localization.getString("administration.workItems.addNewRule") : Localization.getString("definition.addBelow"),
                "/cydevia/ria/images/actions/duplicate.gif", null, new IJSEventHandler() {
                    @Override
                    public void handleEvent(final Event event, final Node target) {
                        String urlHash = "#page:workitems/autoassignmentdetail?ruleIndex=" + WMRAutoAssignmentForm.this.data.rules.indexOf(rule) + "&addBelow=true";
                        NavigationControler.getInstance().navigate(urlHash);
                    }
                }, !this.data.hasModifyPermission, null);
        composite.addChild(addBelowButton, null);
        return composite;
    }
}
