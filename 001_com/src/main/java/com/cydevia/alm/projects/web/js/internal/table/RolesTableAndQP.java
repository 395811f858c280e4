/*
 * Puts a RolesQueryPanel at the top, a RolesTable in the middle and the result count row at the
 * bottom of a border layout. A search always refreshes the table with an empty query string, so
 * the panel's input is not passed to the table.
 */
package com.cydevia.alm.projects.web.js.internal.table;

import com.cydevia.portal.js.viewers.AbstractTableAndQP;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.shared.layouts.BorderLayout;

public class RolesTableAndQP extends AbstractTableAndQP {

    public RolesTableAndQP() {
        super(new RolesQueryPanel(), new RolesTable());

        createBasicLayout();

        composite.addChild(queryPanel, new BorderLayout.Data("top", css().Css3(), null));
        composite.addChild(table, new BorderLayout.Data("middle", css().Css(), null));
        composite.addChild(resultCountRow, new BorderLayout.Data("bottom", css().Css2(), null));
    }

    @Override
    protected void executeSearch() {
        super.executeSearch();
        // The empty string is passed regardless of what the query panel contains.
        table.updateTable("");
    }

    @Override
    public void render(IHTMLJsBuilder builder) {
        composite.render(builder);
    }
}
