/*
 * Pairs a roadmap query panel with a tracker table in a border layout, with the table in the
 * middle area. The constructor gives the panel the current user's id. Each search builds the
 * panel's query and passes it to the table. The private getters cast the inherited panel and table
 * fields, which only works because the constructor supplies these exact types.
 */
package com.cydevia.alm.tracker.web.js.internal.treetable;

import com.cydevia.alm.tracker.web.js.internal.querypanel.IWorkItemsQPOrTable;
import com.cydevia.alm.tracker.web.js.internal.querypanel.QPBlockBubbleWI;
import com.cydevia.alm.tracker.web.js.internal.querypanel.QPRoadMap;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.js.viewers.AbstractTableAndQP;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.shared.layouts.BorderLayout;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class RoadmapTableAndQP extends AbstractTableAndQP implements IWorkItemsQPOrTable {

    public RoadmapTableAndQP() {
        super(new QPRoadMap(), new TrackerTable());
        createBasicLayout();
        queryPanel.setResultCountRow(resultCountRow);
        composite.addChild(table, new BorderLayout.Data("middle", css().Css(), null));
        // Requires a current user to be available from the navigation controller when this view is
        // built.
        getQPTrackerTree().setUserId(NavigationControler.getInstance().getCurrentUser().getId());
    }

    @Override
    protected void executeSearch() {
        super.executeSearch();
        getTrackerTable().updateTable(getQPTrackerTree().constructQuery());
    }

    /**
     * Overridden with an empty body, so the inherited reaction to a search request does not run
     * here.
     */
    @Override
    protected void handleSearchRequested() {
        // intentionally does nothing
    }

    private QPRoadMap getQPTrackerTree() {
        return (QPRoadMap) queryPanel;
    }

    private TrackerTable getTrackerTable() {
        return (TrackerTable) table;
    }

    public void showResetQuery(@Nullable final QPBlockBubbleWI.ResetQueryContext resetQueryContext) {
        getQPTrackerTree().showResetQuery(resetQueryContext);
    }

    @Override
    public void render(IHTMLJsBuilder sb) {
        composite.render(sb);
    }

    @Override
    public Map<String, String> getWorkItemQParameters() {
        return getQPTrackerTree().getWorkItemQParameters();
    }

    @Override
    public void setWorkItemQParameters(final PortalSiteContext siteContext, final String navigation, final Map<String, String> parameters) {
        // The site context and navigation are forwarded together with the parameters to the
        // inherited setParameters.
        setParameters(siteContext, navigation, parameters);
    }

    public String getSorting() {
        return table.getSortingString();
    }

    @Override
    public boolean isLayoutSwitchingSupported() {
        return true;
    }

    @Override
    public IHTMLJsWidget getQueryPanel() {
        return queryPanel;
    }
}
