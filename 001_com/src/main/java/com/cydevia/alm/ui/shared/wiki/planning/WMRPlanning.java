/*
 * Renders a planning settings form inside a WikiComponentToolbar. It covers default estimate, work
 * item query, dependency and parent roles and work item splitting, plus hours per day and due-date
 * planning when there is no project id. Widgets are built once in the constructor and added again
 * to a shared grid composite on each render, and their change handlers all mark the toolbar as
 * changed. Save serializes the fields with createXML and revert sends null; both replies pass
 * through setValuesToFields, which reloads the widgets and clears the changed flag.
 * enableAllInputs switches the two text fields between editable boxes and escaped read-only text.
 */
package com.cydevia.alm.ui.shared.wiki.planning;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Node;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.alm.ui.client.wiki.WikiDataService;
import com.cydevia.alm.ui.client.wiki.WikiDataServiceAsync;
import com.cydevia.alm.ui.shared.wiki.WikiComponentToolbar;
import com.cydevia.alm.ui.shared.wiki.WikiResultData;
import com.cydevia.alm.ui.shared.wiki.template.WRProjectTemplates;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.ListAllowedValues;
import com.cydevia.portal.shared.wiki.DefaultWikiMacroRenderer;
import com.cydevia.portal.shared.wiki.WikiMacro;
import com.cydevia.portal.shared.xmlbuilder.XMLBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.HTMLTextWidget;
import com.cydevia.reina.web.js.widgets.JSCheckBox;
import com.cydevia.reina.web.js.widgets.JTextBox;
import com.cydevia.reina.web.js.widgets.editors.JSEditorModel;
import com.cydevia.reina.web.js.widgets.editors.MultiSelector;
import com.cydevia.reina.web.shared.IJSListItem;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.layouts.GridLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Renders planning macro.
 * 
 */
public class WMRPlanning extends DefaultWikiMacroRenderer {

    /**
     * Element names for the XML built by createXML; ROLE is also passed to both role selector
     * models in createModel.
     */
    public static final String ROLE = "role";

    public static final String PARENT_ROLES = "parent-roles";
    public static final String DEPENDENCY_ROLES = "dependency-roles";
    public static final String DUE_DATE_PLANNING = "due-date-planning";
    public static final String WORKITEM_SPLITTING = "workitem-splitting";
    public static final String WORKITEMS_QUERY = "workitems-query";
    public static final String DEFAULT_ESTIMATE = "default-estimate";

    private WikiDataServiceAsync service = (WikiDataServiceAsync) CydeviaRPCRB.setTo(GWT
            .create(WikiDataService.class));

    private WikiComponentToolbar toolbar;

    private JTextBox defaultEstimate;
    private JTextBox workItemsQuery;
    private JSCheckBox workItemSplitting;
    private MultiSelector dependencyRoles;
    private MultiSelector parentRoles;
    private JTextBox hoursPerDay;
    private JSCheckBox dueDatePlanning;

    /**
     * Key-up, checkbox and selector-model changes all call toolbar.dataChanged(true), so any edit
     * marks the form as unsaved; render assigns toolbar.
     */
    private IJSEventHandler eventHandler = new IJSEventHandler() {
        @Override
        public void handleEvent(Event event, Node element) {
            toolbar.dataChanged(true);
        }
    };

    private IJSCallback valueChangedCallback = new IJSCallback() {
        @Override
        public void callBack() {
            toolbar.dataChanged(true);
        }
    };

    private JSEditorModel.DefaultListener modelListener = new JSEditorModel.DefaultListener() {

        @Override
        public void dataChanged() {
            toolbar.dataChanged(true);
        }
    };

    private HTMLComposite composite;

    private GridLayout.Data layoutData;

    private GridLayout.Data layoutWidth100Percent;

    /**
     * Each holder shows either its text box when inputs are enabled or the box's escaped value as
     * HTML when they are not; enableAllInputs and setValuesToFields swap the content.
     */
    private HTMLContainer defaultEstimateHolder = new HTMLContainer();

    private HTMLContainer workItemsQueryHolder;

    /**
     * Last state passed to enableAllInputs. It is false until then, so values loaded before that
     * appear as read-only text.
     */
    private boolean enabled;

    public WMRPlanning() {
        defaultEstimate = new JTextBox("defaultEstimate", null, false, true, null); //$NON-NLS-1$
        defaultEstimate.setHandler("keyup", eventHandler, false); //$NON-NLS-1$
        workItemsQueryHolder = new HTMLContainer();
        workItemsQuery = new JTextBox("workItemsQuery", null, false, false, null); //$NON-NLS-1$
        workItemsQuery.setFullSize();
        workItemsQuery.setHandler("keyup", eventHandler, false); //$NON-NLS-1$
        workItemSplitting = new JSCheckBox("workItemSplitting", false, false); //$NON-NLS-1$
        workItemSplitting.setValueChangedCallback(valueChangedCallback);

        dependencyRoles = new MultiSelector();
        // Both selectors start without data and get their rows and allowed values in render;
        // edit-on-demand starts on and is turned off when inputs are enabled.
        dependencyRoles.createModel(null, ROLE, null, false, true, true, true);
        dependencyRoles.getModel().addListener(modelListener);
        dependencyRoles.setEditOnDemand(true);

        parentRoles = new MultiSelector();
        parentRoles.createModel(null, ROLE, null, false, true, true, true);
        parentRoles.getModel().addListener(modelListener);
        parentRoles.setEditOnDemand(true);

        hoursPerDay = new JTextBox("hoursPerDay", null, false, false, null); //$NON-NLS-1$
        hoursPerDay.setHandler("keyup", eventHandler, false); //$NON-NLS-1$
        dueDatePlanning = new JSCheckBox("dueDatePlanning", false, false); //$NON-NLS-1$
        dueDatePlanning.setValueChangedCallback(valueChangedCallback);

        composite = new HTMLComposite();
        // Two columns: each row is a label placed with layoutData, followed by its control.
        composite.setLayout(new GridLayout(2, "10", null, "width:100%;", false)); //$NON-NLS-1$ //$NON-NLS-2$

        layoutData = new GridLayout.Data(css().LabelStyleClass());
        layoutWidth100Percent = new GridLayout.Data(WRProjectTemplates.css2().width100percent());
    }

    @Override
    public void render(IHTMLBuilder h, WikiMacro macro) {
        PlanningMacroData data = (PlanningMacroData) macro.data;

        if (data == null) {
            h.appendHTML("Planning: Data null"); //$NON-NLS-1$
            return;
        }

        // The toolbar wraps the shared composite and must be assigned before setValuesToFields
        // runs, because that method updates it.
        toolbar = new WikiComponentToolbar(composite, data.existsConfiguration, false, data.hasModifyPermission) {

            @Override
            protected void handleSave(final ToolbarActionCallback callback) {
                service.savePlanning(createXML(), getProjectId(), new RPCRegisteredCallback<WikiResultData>() {
                    @Override
                    public void callback(WikiResultData result) {
                        // The reply's resultData is cast to PlanningMacroData and reloaded into
                        // every field, which also resets the remembered selector state and the
                        // changed flag.
                        PlanningMacroData data = (PlanningMacroData) result.resultData;

                        setValuesToFields(data);
                        callback.done(null);
                    }
                });
            }

            @Override
            protected void handleRevert(final ToolbarActionCallback callback) {
                // Revert sends null instead of XML and handles the reply exactly like a save
                // reply.
                service.savePlanning(null, getProjectId(), new RPCRegisteredCallback<WikiResultData>() {
                    @Override
                    public void callback(WikiResultData result) {
                        PlanningMacroData data = (PlanningMacroData) result.resultData;
                        setValuesToFields(data);
                        callback.done(null);
                    }
                });
            }

            // No validation message is ever returned, and the form never reports itself as empty.
            @Override
            protected String validateEditor() {
                return null;
            }

            @Override
            protected boolean isEditorEmpty() {
                return false;
            }

            @Override
            protected void handleRemoveProjectConfiguration(final ToolbarActionCallback callback) {
                // Removes the planning.config location for this project id and passes the
                // service's message on to the toolbar.
                service.removeConfigLocation("planning.config", null, getProjectId(), //$NON-NLS-1$
                        new RPCRegisteredCallback<String>() {
                            @Override
                            public void callback(String message) {
                                callback.done(message);
                            }
                        });
            }

            @Override
            protected void enableAllInputs(boolean enabled) {
                // Stored on the outer renderer so later setValuesToFields calls know whether to
                // refresh the read-only text.
                WMRPlanning.this.enabled = enabled;
                if (enabled) {
                    defaultEstimateHolder.setContent(defaultEstimate);
                    workItemsQueryHolder.setContent(workItemsQuery);
                } else {
                    setReadOnlyValues();
                }
                workItemSplitting.setReadOnly(!enabled);
                dependencyRoles.getModel().setReadOnly(!enabled);
                dependencyRoles.setEditOnDemand(!enabled);
                parentRoles.getModel().setReadOnly(!enabled);
                parentRoles.setEditOnDemand(!enabled);

                // With no project id, hours per day is disabled in both states and gets a tooltip,
                // while due-date planning follows the enabled flag.
                if (getProjectId() == null) {
                    hoursPerDay.setTooltip(Localization.getString(
                            "administration.workItems.hoursPerWorkDay.tooltip", "com.cydevia.durationHoursPerDay")); //$NON-NLS-1$ //$NON-NLS-2$
                    hoursPerDay.setEnabled(false);
                    dueDatePlanning.setReadOnly(!enabled);
                }
            }
        };

        // The composite outlives each render, so its old rows are cleared before the grid is
        // filled again.
        composite.removeAllChildren();

        composite.addChild(
                new HTMLTextWidget(Localization.getString("administration.workItems.defaultEstimate") + ":"), //$NON-NLS-1$ //$NON-NLS-2$
                layoutData);
        composite.addChild(defaultEstimateHolder, null);

        composite.addChild(
                new HTMLTextWidget(Localization.getString("administration.workItems.queryForPlannedWorkItems") //$NON-NLS-1$
                        + ":"), //$NON-NLS-1$
                layoutData);
        composite.addChild(workItemsQueryHolder, layoutWidth100Percent);

        // One allowed-values list, built from data.allowedRoles, serves both selectors.
        ListAllowedValues allowedRoles = new ListAllowedValues(data.allowedRoles);

        // The role lists are copied into new ArrayLists, so adding or removing model rows leaves
        // the macro data's lists unchanged.
        dependencyRoles.getModel().setData(new ArrayList<IJSListItem>(data.dependencyRoles));
        dependencyRoles.getModel().setAllowedValues(allowedRoles);
        composite.addChild(
                new HTMLTextWidget(
                        Localization.getString("administration.workItems.rolesForDependencyRelationships") //$NON-NLS-1$
                                + ":"), //$NON-NLS-1$
                layoutData);
        composite.addChild(dependencyRoles, null);

        parentRoles.getModel().setData(new ArrayList<IJSListItem>(data.parentRoles));
        parentRoles.getModel().setAllowedValues(allowedRoles);
        composite.addChild(
                new HTMLTextWidget(Localization.getString("administration.workItems.rolesForParentRelationships") //$NON-NLS-1$
                        + ":"), //$NON-NLS-1$
                layoutData);
        composite.addChild(parentRoles, null);

        // The hours-per-day and due-date rows exist only without a project id; setValuesToFields
        // and createXML check the same condition.
        if (getProjectId() == null) {
            composite.addChild(new HTMLTextWidget(
                    Localization.getString("administration.workItems.hoursPerWorkDay") + ":"), layoutData); //$NON-NLS-1$ //$NON-NLS-2$
            composite.addChild(hoursPerDay, null);
        }

        composite.addChild(new HTMLTextWidget(
                Localization.getString("administration.workItems.workItemSplitting") + ":"), layoutData); //$NON-NLS-1$ //$NON-NLS-2$
        composite.addChild(workItemSplitting, null);

        if (getProjectId() == null) {
            composite.addChild(new HTMLTextWidget(
                    Localization.getString("administration.workItems.dueDatePlanning") + ":"), layoutData); //$NON-NLS-1$ //$NON-NLS-2$
            composite.addChild(dueDatePlanning, null);
        }

        toolbar.setPathToXMLFile(".cydevia/tracker/planning.xml"); //$NON-NLS-1$
        toolbar.setCreateDeleteButtonVisible(getProjectId() != null);
        // Values are loaded after the toolbar and grid exist, and this call leaves the toolbar
        // marked as unchanged.
        setValuesToFields(data);

        h.getParentWidget().registerChild(toolbar);
        toolbar.render(h);
    }

    private void setValuesToFields(PlanningMacroData data) {
        // Text values are set first because setReadOnlyValues reads them back from the boxes when
        // inputs are disabled.
        defaultEstimate.setValue(data.defaultEstimate);
        workItemsQuery.setValue(data.workItemsQuery);

        if (!enabled) {
            setReadOnlyValues();
        }

        workItemSplitting.setChecked(data.workitemSplitting);

        dependencyRoles.getModel().setData(new ArrayList<IJSListItem>(data.dependencyRoles));
        // rememberState runs after each setData so the loaded roles become the model's remembered
        // state.
        dependencyRoles.getModel().rememberState();

        parentRoles.getModel().setData(new ArrayList<IJSListItem>(data.parentRoles));
        parentRoles.getModel().rememberState();

        if (getProjectId() == null) {
            hoursPerDay.setValue(data.hoursPerDay);
            dueDatePlanning.setChecked(data.dueDatePlanning);
        }
        // Runs last, so the toolbar ends up reflecting whether a configuration exists, with no
        // pending changes.
        toolbar.updateToolbarConfig(data.existsConfiguration, false);
        toolbar.dataChanged(false);
    }

    private String createXML() {

        // Builds a planning root with the trimmed estimate and query and the checkbox states as
        // "true" or "false". Due-date planning is added only without a project id. Under each
        // roles element comes one role per distinct, non-blank, not-removed entry.
        XMLBuilder b = new XMLBuilder("planning"); //$NON-NLS-1$

        addElementValue(b, DEFAULT_ESTIMATE, defaultEstimate.getValue().trim());
        addElementValue(b, WORKITEMS_QUERY, workItemsQuery.getValue().trim());
        addElementValue(b, WORKITEM_SPLITTING, workItemSplitting.isChecked() + ""); //$NON-NLS-1$

        if (getProjectId() == null) {
            addElementValue(b, DUE_DATE_PLANNING, dueDatePlanning.isChecked() + ""); //$NON-NLS-1$
        }

        b.addBelow(DEPENDENCY_ROLES);
        Set<JSEnumOption> usedRoles = new HashSet<JSEnumOption>();
        // Example: rows [A, A, blank, B removed] write a single role A. The second A fails
        // notUsed, the blank id fails the trim check, and B is filtered out beforehand.
        for (IJSListItem i : filterRemovedData(dependencyRoles.getModel().getData())) {

            JSEnumOption item = (JSEnumOption) i;

            if (item != null && !"".equals(item.id.trim()) && notUsed(i, usedRoles)) { //$NON-NLS-1$
                usedRoles.add(item);
                addElementValue(b, ROLE, item.id);
            }
        }
        b.upOneLevel();

        b.addBelow(PARENT_ROLES);
        // The same set is cleared here, so a role may appear in both lists.
        usedRoles.clear();
        for (IJSListItem i : filterRemovedData(parentRoles.getModel().getData())) {

            JSEnumOption item = (JSEnumOption) i;

            if (item != null && !"".equals(item.id.trim()) && notUsed(i, usedRoles)) { //$NON-NLS-1$
                usedRoles.add(item);
                addElementValue(b, ROLE, item.id);
            }
        }
        b.upOneLevel();

        return b.toString();
    }

    private boolean notUsed(IJSListItem item, Set<JSEnumOption> usedRoles) {
        JSEnumOption allowedRole = (JSEnumOption) item;

        // Matches by scanning the set for an equal id, so two options with the same id count as
        // one role.
        for (JSEnumOption role : usedRoles) {
            if (role.id.equals(allowedRole.id)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns a new list without null or removed entries and leaves the model's list untouched.
     */
    private List<IJSListItem> filterRemovedData(List<IJSListItem> data) {
        List<IJSListItem> filteredList = new ArrayList<IJSListItem>();

        for (IJSListItem item : data) {
            if (item != null) {
                if (!item.isRemoved()) {
                    filteredList.add(item);
                }
            }
        }
        return filteredList;
    }

    private void setReadOnlyValues() {
        // Values are HTML-escaped so the read-only text shows literally; for example, a<b is
        // inserted as a&lt;b.
        defaultEstimateHolder.setHTMLContent(escapeText(defaultEstimate.getValue()));

        workItemsQueryHolder.setHTMLContent(escapeText(workItemsQuery.getValue()));
    }

    private static String escapeText(String value) {
        // A null value is passed through as null.
        return value == null ? null : SafeHtmlUtils.htmlEscape(value);
    }

    @Override
    public boolean checkDiscardChanges() {
        // With no toolbar, or a saved one, changes may be discarded without asking; otherwise the
        // user is asked to confirm.
        return toolbar == null || toolbar.isSaved() ? true : askForConfirmation();
    }
}
