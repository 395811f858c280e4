/*
 * Places a SimpleQueryPanel, labelled with the create-new-time-point string, at the top, a
 * TimePointsTable in the middle and the result count row at the bottom. Each search runs the base
 * search, then refreshes the table with an empty query string, since the table builds its requests
 * from scope, sorting and fields only.
 */
package com.cydevia.alm.tracker.web.js.internal.treetable;

import com.cydevia.portal.js.viewers.AbstractTableAndQP;
import com.cydevia.portal.js.viewers.querypanel.SimpleQueryPanel;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.shared.layouts.BorderLayout;
import com.cydevia.reina.web.shared.localization.Localization;

public class TimePointsTableAndQP extends AbstractTableAndQP {
    public TimePointsTableAndQP() {
        super(new SimpleQueryPanel(Localization.getString("administration.workItems.button.createNewTimePoint")), new TimePointsTable());

        createBasicLayout();

        // These addChild calls need the composite that createBasicLayout sets up, so they must
        // follow it.
        composite.addChild(queryPanel, new BorderLayout.Data("top", css().Css3(), null));
        composite.addChild(table, new BorderLayout.Data("middle", css().Css(), null));
        composite.addChild(resultCountRow, new BorderLayout.Data("bottom", css().Css2(), null));
    }

    @Override
    protected void executeSearch() {
        super.executeSearch();
        table.updateTable("");
    }

    @Override
    public void render(final IHTMLJsBuilder builder) {
        composite.render(builder);
    }

}
