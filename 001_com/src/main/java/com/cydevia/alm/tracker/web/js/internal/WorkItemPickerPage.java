/*
 * Lets the user search for work items and pick them, using a QPWorkItemPicker query panel placed
 * above a PickerTable. The constructor turns the "types" page parameter into a permanent query,
 * which is ANDed with the query the panel builds on each search. Selecting table rows gathers the
 * selected work items and notifies the listeners. The one listener added here calls a delegated UI
 * callback, named by the "ui_callback" parameter, with the first item's project and id.
 * setParameters supplies that callback name, the parameter map and the scope shared by the panel
 * and the table.
 */
package com.cydevia.alm.tracker.web.js.internal;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.cydevia.alm.builder.web.js.internal.DelegatedUIHelper;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.tracker.web.js.internal.querypanel.QPWorkItemPicker;
import com.cydevia.alm.tracker.web.js.internal.treetable.RowData;
import com.cydevia.alm.tracker.web.js.internal.wipicker.PickerTable;
import com.cydevia.alm.ui.client.navigation.JSPageWidgetEnum;
import com.cydevia.portal.internal.shared.navigation.ProjectGroupScope;
import com.cydevia.portal.js.navigation.JSPageWidget;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.JSBorderLayout;
import com.cydevia.reina.web.js.widgets.tree.JTreeModel;
import com.cydevia.reina.web.js.widgets.tree.JTreeModelNode;
import com.cydevia.reina.web.shared.layouts.BorderLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WorkItemPickerPage extends JSPageWidget {
    public interface CSS extends CssResource {
        String Icon();
    }
    
    protected interface CssBundle extends ClientBundle {        
        @Source("wipicker/JSWorkItemPicker.css")
        CSS css();
    }
    
    /**
     * Creates the bundle and injects its CSS on the first call only; later calls reuse the same
     * bundle.
     */
    public static final CSS css() {
        if (CSSB == null) {
            CSSB = GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }
    
    public interface Listener {
        void wisClicked(@NotNull List<JSWorkItem> workItems);
    }
    
    /**
     * Name of the page parameter that holds a comma-separated list of allowed work item types.
     */
    private static String URL_PARAM_TYPES = "types";
    private static CssBundle CSSB;
    
    @NotNull
    private final List<Listener> listeners = new ArrayList<Listener>();
    private HTMLComposite composite;
    private QPWorkItemPicker panel = new QPWorkItemPicker();
    private PickerTable table;
    private IScope scope;
    private String delegatedUICallbackFunction;
    /**
     * Null until setParameters runs, and set back to null when setParameters receives null.
     */
    @Nullable
    private Map<String, String> delegatedUIParameters;
    
    /**
     * should be concatenated with table's own query (if any) using logical AND (i.e. put in parentheses). 
     */
    @NotNull
    private String permanentQuery;

    public WorkItemPickerPage(@NotNull JSPageWidgetEnum widgetEnum) {
        super(widgetEnum);
        
        panel.setUserId(NavigationControler.getInstance().getCurrentUser().getId());
        
        Map<String, String> parameters = NavigationControler.getInstance().getCurrentPage().getParameters();
        String typesParam = parameters.get(URL_PARAM_TYPES);
        // A null or blank value gives null, so no type restriction reaches pickerParamsToQuery.
        // Values are split on commas without trimming, so "a,b" gives {"a","b"}, but "a, b" gives
        // {"a"," b"}.
        Set<String> allowedTypes = (typesParam == null || typesParam.trim().isEmpty()) ? null : new HashSet<String>(Arrays.asList(typesParam.split(",")));
        permanentQuery = panel.pickerParamsToQuery(allowedTypes, null);
        
        panel.setPickerParams(null, null);
        
        table = new PickerTable(false);
        
        composite = new HTMLComposite();
        composite.setLayout(new JSBorderLayout(null, null));
        composite.addChild(panel, new BorderLayout.Data("top"));
        composite.addChild(table, new BorderLayout.Data("middle"));
        
        // Must run after panel and table exist, because it registers callbacks on both and calls
        // table.getModel().
        initComponents();

        registerChild(composite);
    }
    
    private void initComponents() {
        addListener(new Listener() {
            @Override
            public void wisClicked(@NotNull List<JSWorkItem> workItems) {
                // Nothing happens on selection unless a ui_callback parameter was supplied. Only
                // the first selected item's project id and id are passed on.
                if(delegatedUICallbackFunction != null) {
                    DelegatedUIHelper.executeCallback(delegatedUICallbackFunction, DelegatedUIHelper.Action.SELECT, workItems.get(0).getProjectId(), workItems.get(0).getId(), delegatedUIParameters);
                }
            }
        });
        
        panel.setSearchCallback(new IJSCallback() {
            
            @Override
            public void callBack() {
                // The table's scope is refreshed from the panel's current selection before each
                // query runs.
                WorkItemPickerPage.this.table.setScope(WorkItemPickerPage.this.panel.getSelectedScope());
                String constructedQuery = WorkItemPickerPage.this.panel.constructQuery();
                
                // Given a permanent query P and a built query C: an empty P gives C, an empty C
                // gives P, and otherwise the result is "(P) AND C", with only P in parentheses.
                WorkItemPickerPage.this.table.updateTable(permanentQuery.isEmpty() 
                        ? constructedQuery 
                        : (constructedQuery.isEmpty() ? permanentQuery : "(" + permanentQuery + ") AND " + constructedQuery));
            }
        });
        
        table.getModel().addModelListener(new JTreeModel.DefaultTreeModelListener<RowData>() {
            
            @SuppressWarnings("unchecked")
            @Override
            public void nodesSelected(Set<JTreeModelNode<RowData>> nodes) {
                List<String> ids = new ArrayList<String>();
                List<JSWorkItem> wis = new ArrayList<JSWorkItem>();
                for(JTreeModelNode<RowData> node : nodes) {
                    JSWorkItem wi = (JSWorkItem)node.getData().object;
                    String projectPart = "";
                    String projectId = null;
                    if(WorkItemPickerPage.this.scope != null) {
                        projectId = WorkItemPickerPage.this.scope.getProjectId();
                    }
                    // The project id becomes a prefix only when the item belongs to a different
                    // project than the page scope; with no scope, any item that has a project id
                    // gets the prefix.
                    if(wi.projectId != null && !wi.projectId.equals(projectId)) {
                        projectPart = wi.projectId+"/";
                    }
                    ids.add(projectPart+wi.id);
                    wis.add(wi);
                }
                // A single notification carries every selected item at once.
                WorkItemPickerPage.this.fireWiClicked(wis);
            }
        });
    }
    
    @Override
    public void render(IHTMLJsBuilder builder) {
        composite.render(builder);
    }
    
    @Override
    public void setParameters(PortalSiteContext context, String subPath, Map<String, String> parameters) {
        // Stored before the null check, so a null call clears the stored map but keeps the earlier
        // callback name and scope.
        delegatedUIParameters = parameters;
        
        if (parameters == null) {
            return;
        }
        
        delegatedUICallbackFunction = parameters.get("ui_callback");
        
        scope = context.getScope();
        // A context without a scope falls back to the root project group "/", so the panel and the
        // table always receive a scope.
        if(scope == null) {
            scope = new ProjectGroupScope("/");
        }
        panel.setScope(scope);
        table.setScope(scope);
    }
    
    private void addListener(@NotNull Listener listener) {
        listeners.add(listener);
    }
    
    private void fireWiClicked(@NotNull List<JSWorkItem> workItems) {
        // Listeners are notified in the order they were added.
        for(Listener listener : listeners) {
            listener.wisClicked(workItems);
        }
    }
}
