/*
 * Joins a simple query panel, whose button carries the localized create-new-category label, with a
 * CategoriesTable in a border layout. The panel sits on top, the table in the middle and the
 * result count at the bottom.
 */
package com.cydevia.alm.tracker.web.js.internal.treetable;

import com.cydevia.portal.js.viewers.AbstractTableAndQP;
import com.cydevia.portal.js.viewers.querypanel.SimpleQueryPanel;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.shared.layouts.BorderLayout;
import com.cydevia.reina.web.shared.localization.Localization;

public class CategoriesTableAndQP extends AbstractTableAndQP {

    public CategoriesTableAndQP() {
        super(new SimpleQueryPanel(Localization.getString("administration.workItems.button.createNewCategory")), new CategoriesTable());
        createBasicLayout();
        // createBasicLayout runs first; only then are the three children placed into composite.
        composite.addChild(queryPanel, new BorderLayout.Data("top", css().Css3(), null));
        composite.addChild(table, new BorderLayout.Data("middle", css().Css(), null));
        composite.addChild(resultCountRow, new BorderLayout.Data("bottom", css().Css2(), null));
    }
    
    @Override
    protected void executeSearch() {
        super.executeSearch();
        // After the inherited search runs, the table is refreshed by passing an empty string to
        // updateTable.
        table.updateTable("");
    }

    @Override
    public void render(IHTMLJsBuilder builder) {
        // Rendering is delegated to composite, which holds all three children.
        composite.render(builder);
    }
}
