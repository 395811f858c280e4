/*
 * Combines a work-item query panel with a TrackerTree table in the inherited composite layout, and
 * feeds the panel's searches to the tree as tree queries. The constructor uses a read-only panel
 * when a revision is given or a baseline is active, and an editable QPTrackerTree otherwise.
 * executeSearch can be cancelled by the sidebar, runs the inherited search, and then passes the
 * panel's tree query and tree-mode flag to the table. Selection changes become an ordered set of
 * row-label URIs, except that an external revision with a view URL is shown directly instead.
 */
package com.cydevia.alm.tracker.web.js.internal.treetable;

import com.cydevia.alm.shared.tracker.linking.LinkingDecorator;
import com.cydevia.alm.tracker.web.internal.shared.tree.WITreeQuery;
import com.cydevia.alm.tracker.web.js.internal.querypanel.IWorkItemsQPOrTable;
import com.cydevia.alm.tracker.web.js.internal.querypanel.QPBlockBubbleWI;
import com.cydevia.alm.tracker.web.js.internal.querypanel.QPTrackerTree;
import com.cydevia.alm.tracker.web.js.internal.querypanel.QPTrackerTreeReadOnly;
import com.cydevia.alm.tracker.web.js.internal.sidebar.SidebarPanelBridge;
import com.cydevia.portal.internal.shared.navigation.BaselineHelper;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.js.viewers.AbstractTableAndQP;
import com.cydevia.portal.shared.JSRevision;
import com.cydevia.portal.shared.JSUIObject;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.js.widgets.tree.JTreeModelNode;
import com.cydevia.reina.web.js.widgets.treetable.JSTreeTableRow;
import com.cydevia.reina.web.shared.layouts.BorderLayout;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TrackerTreeAndQP extends AbstractTableAndQP implements IWorkItemsQPOrTable {

    private SidebarPanelBridge sidebar;

    public TrackerTreeAndQP(String revision, String tabId,
        boolean includeCurrentRevAndHistory,
        SidebarPanelBridge sidebar,
        LinkingDecorator linkingDecorator) {
        // The panel type is chosen before the superclass stores it, so every later read of
        // queryPanel sees either the read-only or the editable panel for the life of this object.
        super(
            revision != null || BaselineHelper.isInBaseline()
                ? new QPTrackerTreeReadOnly(revision, tabId, includeCurrentRevAndHistory, sidebar)
                : new QPTrackerTree(tabId, sidebar),
            new TrackerTree(sidebar, linkingDecorator));
        this.sidebar = sidebar;
        // The inherited layout is built first; the next lines attach resultCountRow to the panel
        // and place the table in the composite's "middle" region.
        createBasicLayout();
        queryPanel.setResultCountRow(resultCountRow);
        composite.addChild(table, new BorderLayout.Data("middle",
                css().Css(), null));
        // The panel is given the id of the user that NavigationControler reports as current when
        // this widget is built.
        getQPTrackerTree().setUserId(NavigationControler.getInstance().getCurrentUser().getId());

    }

    @Override
    public boolean isLayoutSwitchingSupported() {
        return true;
    }

    /**
     * When the sidebar is showing approvals or prioritization, it is asked whether pending changes
     * may be discarded; a refusal returns before both the inherited search and the table update.
     */
    @Override
    protected void executeSearch() {
        if ("approvals".equals(sidebar.getSidebarId())) {
            if (!sidebar.checkDiscardChanges()) {
                return;
            }
        }
        if ("prioritization".equals(sidebar.getSidebarId())) {
            if (!sidebar.checkDiscardChanges()) {
                return;
            }
        }
        super.executeSearch();
        // Runs after the inherited search, so the tree reloads with the query and tree-mode flag
        // that the panel holds at this point.
        getTrackerTree().updateTable(getQPTrackerTree().constructTreeQuery(), getQPTrackerTree().isTreeMode());

    }

    /**
     * A plain cast of the inherited panel: it only succeeds if the panel installed by the
     * constructor is a QPTrackerTree.
     */
    private QPTrackerTree getQPTrackerTree() {
        return (QPTrackerTree) queryPanel;
    }

    private TrackerTree getTrackerTree() {
        return (TrackerTree) table;
    }

	/**
	 * Lets a caller push a ready-made query into the tree without going through the panel's
	 * search; the panel still supplies the tree-mode flag.
	 */
	public void updateTable(WITreeQuery wiTreeQuery) {
		getTrackerTree().updateTable(wiTreeQuery, getQPTrackerTree().isTreeMode());

	}


    @Override
    protected void handleSearchRequested() {
        // nothing to do
    }



    /**
     * Collects row labels as URIs in selection order. The first node whose data is an external
     * revision with a view URL stops the loop: that URL is displayed and the selection callback is
     * not fired at all. For example, with nodes [work item A, external revision B with a URL], B's
     * URL is shown and A is dropped. A null set fires the callback with an empty set.
     */
    @Override
    protected void selectedNodesChanged2(Set<JTreeModelNode<RowData>> nodes) {
        Set<String> uris = new LinkedHashSet<String>();
        if (nodes != null) {
            for (JTreeModelNode<RowData> node : nodes) {
                if (node.getData() != null) {
                    if (node.getData().object instanceof JSRevision) {
                        JSRevision rev = (JSRevision) node.getData().object;
                        if (rev.isExternal() && rev.viewURL != null) {
                            selectionCallback.displayExternalRevision(rev.viewURL);
                            return;
                        }
                    }
                }

                uris.add(node.getLabel());
            }
        }
        fireSelectionCallback(uris);
    }

    @Override
    public void render(IHTMLJsBuilder builder) {
        composite.render(builder);
    }

    @Override
    public Map<String, String> getWorkItemQParameters() {
        return ((QPTrackerTree) queryPanel).getWorkItemQParameters();
    }

    @Override
    public void setWorkItemQParameters(PortalSiteContext context, String pageId, Map<String, String> parameters) {
        setParameters(context, pageId, parameters);
    }

    /**
     * If the inherited selection fails, the tree tries only the first pending URI. For example,
     * with urisToSelect {x, y}, only x is selected and the tree's result is returned; an empty or
     * null set gives false.
     */
    @Override
    protected boolean selectUris() {
        if (!super.selectUris()) {
            if ((urisToSelect != null) && (urisToSelect.size() > 0)) {
                String uri = urisToSelect.iterator().next();
                return getTrackerTree().select(uri);
            }
            return false;
        } else {
            return true;
        }
    }

    public String getSorting() {
        return table.getSortingString();
    }

    @NotNull
    public List<JSTreeTableRow<JSUIObject>> getVisibleRows() {
        return table.getVisibleRows();
    }

    /**
     * Only the read-only panel can request a reload; the editable panel always answers false.
     */
    public boolean wantReload() {
        if (queryPanel instanceof QPTrackerTreeReadOnly) {
            return ((QPTrackerTreeReadOnly) queryPanel).wantReload();
        } else {
            return false;
        }
    }

    @Override
    public IHTMLJsWidget getQueryPanel() {
        return queryPanel;
    }

    @Override
    public IHTMLJsWidget getTable() {
        return table;
    }

    public void showResetQuery(@Nullable QPBlockBubbleWI.ResetQueryContext resetQueryContext) {
        getQPTrackerTree().showResetQuery(resetQueryContext);
    }

}
