/*
 * Pairs a simple query panel, labelled with the create-new-view caption, with a ViewsTable,
 * stacked top to bottom with the result count row. A search runs the base search and then reloads
 * the table with an empty query, because the views table builds its request from the navigation
 * context alone.
 */
package com.cydevia.alm.tracker.web.js.internal;

import com.cydevia.portal.js.viewers.AbstractTableAndQP;
import com.cydevia.portal.js.viewers.querypanel.SimpleQueryPanel;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.shared.layouts.BorderLayout;
import com.cydevia.reina.web.shared.localization.Localization;

public class ViewsTableAndQP extends AbstractTableAndQP {
    
    public ViewsTableAndQP() {
        super(new SimpleQueryPanel(Localization.getString("administration.portal.button.createNewView")), new ViewsTable());
        createBasicLayout();
        // The three children fill the top, middle and bottom regions of the border layout, each
        // with its own CSS class.
        composite.addChild(queryPanel, new BorderLayout.Data("top", css().Css3(), null));
        composite.addChild(table, new BorderLayout.Data("middle", css().Css(), null));
        composite.addChild(resultCountRow, new BorderLayout.Data("bottom", css().Css2(), null));
    }

    @Override
    protected void executeSearch() {
        super.executeSearch();
        // Passing an empty query reloads every view for the current context; the panel's input
        // does not filter the request.
        table.updateTable("");
    }

    @Override
    public void render(IHTMLJsBuilder builder) {
        composite.render(builder);
    }
}
