/*
 * A widget that pairs a work-item query panel with a live plan view. Running a search in the panel
 * builds a query and pushes it into the live plan. URL parameters and the parameter-change
 * callback are forwarded to both parts, and getParameters merges what both report. The
 * table-related interface methods return null or do nothing; getTable itself returns null.
 */
package com.cydevia.alm.tracker.web.js.internal.liveplan;

import com.google.gwt.dom.client.Element;
import com.cydevia.alm.tracker.web.js.internal.forms.WorkItemPreview;
import com.cydevia.alm.tracker.web.js.internal.querypanel.IWorkItemsQPOrTable;
import com.cydevia.alm.tracker.web.js.internal.querypanel.QPBlockBubbleWI;
import com.cydevia.alm.tracker.web.js.internal.querypanel.QPTrackerTable;
import com.cydevia.java2js.js.client.widgets.JSToolbar;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.js.viewers.AbstractTableAndQP;
import com.cydevia.portal.js.viewers.ITableAndQP;
import com.cydevia.portal.shared.navigation.IExtendedParameter;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.js.widgets.JSBorderLayout;
import com.cydevia.reina.web.js.widgets.treetable.ITableIterator;
import com.cydevia.reina.web.shared.layouts.BorderLayout;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class LivePlanAndQP extends HTMLJsContainerWidget implements ITableAndQP, IWorkItemsQPOrTable {

    /**
     * The border layout holds only the live plan, in the middle region. The query panel is not
     * added here and is reached through getQueryPanel.
     */
    private HTMLComposite composite = new HTMLComposite();
    private QPTrackerTable queryPanel;
    private LivePlanFlash livePlan;

    public LivePlanAndQP(WorkItemPreview preview) {
        composite.setLayout(new JSBorderLayout(AbstractTableAndQP.css().Composite(), null));
        registerChild(composite);
        // The query panel is adapted for this view: it uses the live_plan help context, turns off
        // table customization, allows layout switching and renders with the toolbar style.
        queryPanel = new QPTrackerTable("liveplan", false, false) {
            @Override
            protected String getHelpContextId() {
                return "live_plan";
            }

            @Override
            protected boolean supportTableCustomization() {
                return false;
            }

            @Override
            public boolean isLayoutSwitchingSupported() {
                return true;
            }

            @Override
            public void render(IHTMLJsBuilder builder) {
                render(builder, JSToolbar.css().Css());
            }
        };

        // The preview is handed to the live plan.
        livePlan = LivePlanFlash.forWiTable(preview);
        composite.addChild(livePlan, new BorderLayout.Data("middle", AbstractTableAndQP.css().Css2(), null));
        // The query panel is bound to the user who is currently logged in.
        queryPanel.setUserId(NavigationControler.getInstance().getCurrentUser().getId());
        // Each search in the panel goes through searchCallback, so subclasses can change what a
        // search does.
        queryPanel.setSearchCallback(new IJSCallback() {
            @Override
            public void callBack() {
                searchCallback();
            }
        });
    }

    protected void searchCallback() {
        // The query is rebuilt from the panel's current state each time, so the live plan always
        // matches the latest search.
        livePlan.update(queryPanel.constructQuery());
    }

    @Override
    public Element getJDOM() {
        return null;
    }

    @Override
    public boolean checkDiscardChanges() {
        return true;
    }

    @Override
    public boolean areThereUnsavedChanges() {
        return false;
    }

    @Override
    public Map<String, String> getParameters() {
        // Query panel parameters go in first and live plan parameters second. If both report the
        // same key, for example "query", the live plan's value is kept. Either side may return
        // null and is then skipped.
        Map<String, String> result = new LinkedHashMap<String, String>();

        Map<String, String> qpParameters = queryPanel.getParameters();
        if (qpParameters != null) {
            result.putAll(qpParameters);
        }

        Map<String, String> lpParameters = livePlan.getParameters();
        if (lpParameters != null) {
            result.putAll(lpParameters);
        }

        return result;
    }

    @Override
    public void select(Set<String> uris) {
        // do nothing
    }

    @Override
    public void selectIfNothingSelected(Set<String> uris) {
        // do nothing
    }

    @Override
    public void setParameters(PortalSiteContext context, String subPath, Map<String, String> parameters) {
        // Both parts get the same context, sub-path and map, so each picks out the keys it uses.
        queryPanel.setParameters(context, subPath, parameters);
        livePlan.setParameters(context, subPath, parameters);
    }

    @Override
    public void setParametersChangedCallback(IJSCallback callback) {
        // Either part can report a parameter change through the same callback.
        queryPanel.setParametersChangedCallback(callback);
        livePlan.setParametersChangedCallback(callback);
    }

    @Override
    public Map<String, IExtendedParameter> getExtendedParameters() {
        // A new empty map on each call; this view keeps no extended parameters.
        return new LinkedHashMap<String, IExtendedParameter>();
    }

    @Override
    public void setExtednedParameters(PortalSiteContext context, Map<String, IExtendedParameter> parameters) {
        // Extended parameters only decide whether the query panel offers a reset of its query;
        // they are not stored.
        this.queryPanel.showResetQuery(QPBlockBubbleWI.getPropertyContex(parameters));
    }

    @Override
    public void setSelectionCallback(ISelectionCallback selectionCallback) {
    }

    @Override
    public void render(IHTMLJsBuilder builder) {
        composite.render(builder);
    }

    @Override
    public Map<String, String> getWorkItemQParameters() {
        // Only the query panel contributes here; the live plan's parameters are left out, unlike
        // in getParameters.
        return queryPanel.getWorkItemQParameters();
    }

    @Override
    public void setWorkItemQParameters(PortalSiteContext context, String subPath, Map<String, String> params) {
        // Delegating to setParameters means the live plan gets these parameters as well, not only
        // the query panel.
        setParameters(context, subPath, params);
    }

    @Override
    public void instancesUpdated(@NotNull Set<String> uris) {
    }

    @Override
    public ITableIterator getTableIterator() {
        return null;
    }

    @Override
    public ITableSelectionModifier getTableSelectionModifier() {
        return null;
    }

    @Override
    public void instancesDeleted(@NotNull Set<String> uris) {
    }

    @Override
    public void setCreateCallback(ICreateCallback createCallback) {
        // Create requests are handled only by the query panel.
        queryPanel.setCreateCallback(createCallback);
    }

    @Override
    public IHTMLJsWidget getTable() {
        return null;
    }

    @Override
    public boolean isLayoutSwitchingSupported() {
        return true;
    }

    @Override
    public IHTMLJsWidget getQueryPanel() {
        return queryPanel;
    }

    @Override
    public void layoutChanged(boolean ignored) {
    }
}
