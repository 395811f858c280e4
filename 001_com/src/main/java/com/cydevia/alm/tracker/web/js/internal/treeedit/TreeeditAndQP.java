/*
 * Pairs a `QPTreeedit` query panel with a `Treeedit` table, query panel on top and table in the
 * middle of a border layout. A search builds a tree query from the panel and hands it to the
 * table. The table's listener writes its result text into the shared result-count row.
 * Unsaved-change checks and selection are forwarded to the table, and URL parameters go through
 * the panel.
 */
package com.cydevia.alm.tracker.web.js.internal.treeedit;

import com.cydevia.alm.tracker.web.internal.shared.tree.WITreeQuery;
import com.cydevia.alm.tracker.web.js.internal.querypanel.IWorkItemsQPOrTable;
import com.cydevia.alm.tracker.web.js.internal.querypanel.QPBlockBubbleWI;
import com.cydevia.alm.tracker.web.js.internal.querypanel.QPTreeedit;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.js.viewers.AbstractTableAndQP;
import com.cydevia.portal.js.viewers.treetable.JSUIOQueryTable;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.navigation.PortalService;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.shared.layouts.BorderLayout;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class TreeeditAndQP extends AbstractTableAndQP implements IWorkItemsQPOrTable {

    public TreeeditAndQP() {
        super(new QPTreeedit(), new Treeedit());
        createBasicLayout();
        // The panel and the table listener share this row: the listener below writes the result
        // text into it.
        queryPanel.setResultCountRow(resultCountRow);
        composite.addChild(queryPanel, new BorderLayout.Data("top", css().Css(), null));
        composite.addChild(table, new BorderLayout.Data("middle", css().Css(), null));
        getQP().setUserId(NavigationControler.getInstance().getCurrentUser().getId());
        // `exactCount` is ignored, and `lazyRowsCreated` does nothing here.
        table.setListener(new JSUIOQueryTable.Listener() {
            @Override
            public void resultChanged(String htmlText, boolean exactCount) {
                resultCountRow.setText(htmlText);
            }

            @Override
            public void lazyRowsCreated() {
            }
        });
    }

    @Override
    protected void executeSearch() {
        // The inherited search runs first; the table is then refreshed with a tree query built
        // from the panel's current state.
        super.executeSearch();
        WITreeQuery query = getQP().constructTreeQuery();
        ((Treeedit) table).updateTable(query);
    }

    public void showResetQuery(@Nullable QPBlockBubbleWI.ResetQueryContext context) {
        getQP().showResetQuery(context);
    }

    private QPTreeedit getQP() {
        return ((QPTreeedit) queryPanel);
    }

    @Override
    public void render(IHTMLJsBuilder builder) {
        composite.render(builder);
    }

    @Override
    public Map<String, String> getWorkItemQParameters() {
        return getQP().getWorkItemQParameters();
    }

    /**
     * In a module scope, `table_mode` is forced to "document" for a new module scope and to
     * "module" otherwise. A null map is replaced by a fresh one, while a non-null map is changed
     * in place. For example, null parameters in a new module scope become {table_mode=document}
     * before `setParameters`.
     */
    @Override
    public void setWorkItemQParameters(PortalSiteContext siteContext, String siteUrl, Map<String, String> parameters) {
        IScope scope = siteContext.getScope();
        if (PortalService.getPortal().isModuleScope(scope)) {
            if (parameters == null) {
                parameters = new HashMap<String, String>();
            }
            parameters.put("table_mode", PortalService.getPortal().isNewModuleScope(scope) ? "document" : "module");
        }
        setParameters(siteContext, siteUrl, parameters);
    }

    @Override
    public boolean checkDiscardChanges() {
        return ((Treeedit) table).checkDiscardChanges();
    }

    @Override
    public boolean areThereUnsavedChanges() {
        return ((Treeedit) table).areThereUnsavedChanges();
    }

    /**
     * Only one URI is passed on: the first one returned by the set's iterator. A null or empty set
     * is ignored.
     */
    @Override
    public void select(Set<String> uris) {
        if (uris != null && uris.size() > 0) {
            String uri = uris.iterator().next();
            ((Treeedit) table).select(uri);
        }
    }

    public Set<String> getSelected() {
        return ((Treeedit) table).getSelectedUris();
    }

    @Override
    public boolean isLayoutSwitchingSupported() {
        return false;
    }
}
