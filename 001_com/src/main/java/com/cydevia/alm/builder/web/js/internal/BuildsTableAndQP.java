/*
 * Joins the builds query panel and the builds table, both built around the same policy checker,
 * into one bordered composite with the table in the middle and the result count at the bottom.
 */
package com.cydevia.alm.builder.web.js.internal;

import com.cydevia.alm.builder.web.js.internal.treetable.BuildsTable;
import com.cydevia.portal.js.viewers.AbstractTableAndQP;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.shared.layouts.BorderLayout;

public class BuildsTableAndQP extends AbstractTableAndQP {

    public BuildsTableAndQP(BuildsPolicyChecker buildsPolicyChecker) {
        super(new BuildsPanel(buildsPolicyChecker), new BuildsTable(buildsPolicyChecker));
        createBasicLayout();
        composite.addChild(table, new BorderLayout.Data("middle", css().Css(), null));
        composite.addChild(resultCountRow, new BorderLayout.Data("bottom", css().Css2(), null));
    }

    @Override
    protected void executeSearch() {
        // Each search also reloads the table by calling updateTable with null after the base
        // search logic has run.
        super.executeSearch();
        table.updateTable(null);
    }

    @Override
    public void render(IHTMLJsBuilder builder) {
        composite.render(builder);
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
    public void layoutChanged(boolean tableAndQVisible) {
    }

}
