/*
 * Puts a UsersQueryPanel at the top, a UsersTable in the middle and the result count row at the
 * bottom of a border layout. A search passes the panel's filter query to the table. The panel's
 * add callback reruns the search with selection taken from parameters.
 */
package com.cydevia.alm.projects.web.js.internal.table;

import com.cydevia.portal.js.viewers.AbstractTableAndQP;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.shared.layouts.BorderLayout;

public class UsersTableAndQP extends AbstractTableAndQP {

    public UsersTableAndQP() {
        super(new UsersQueryPanel(), new UsersTable());

        createBasicLayout();

        composite.addChild(queryPanel, new BorderLayout.Data("top", css().Css3(), null));
        composite.addChild(table, new BorderLayout.Data("middle", css().Css(), null));
        composite.addChild(resultCountRow, new BorderLayout.Data("bottom", css().Css2(), null));

        ((UsersQueryPanel)queryPanel).setAddCallback(new IJSCallback() {
            @Override
            public void callBack() {
                // This flag is set before the search so the rerun applies selection from
                // parameters.
                selectionFromParameters = true;
                executeSearch();
            }
        });
    }

    @Override
    protected void executeSearch() {
        super.executeSearch();

        // The query string from the panel's filter drives the table reload.
        table.updateTable(((UsersQueryPanel)this.queryPanel).constructQuery());
    }


    @Override
    public void render(IHTMLJsBuilder builder) {
    	composite.render(builder);
    }

}
