/*
 * Combines the resource path panel with the resources table: panel on top, table in the middle and
 * a result count row at the bottom. A search reruns the table's current query.
 */
package com.cydevia.alm.projects.web.js.internal.table;

import com.cydevia.portal.js.viewers.AbstractTableAndQP;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.shared.layouts.BorderLayout;

public class RepoAMTableAndQP extends AbstractTableAndQP {

	public RepoAMTableAndQP() {
		super(new ResourcesQueryPanel(), new ResourcesTable());
		((ResourcesQueryPanel) queryPanel).setTable((ResourcesTable) table);
		
		createBasicLayout();
		composite.addChild(queryPanel, new BorderLayout.Data("top", css().Css3(), null));
		composite.addChild(table, new BorderLayout.Data("middle", css().Css(), null));
		composite.addChild(resultCountRow, new BorderLayout.Data("bottom", css().Css2(), null));
	}
	
	@Override
	protected void executeSearch() {
		super.executeSearch();
		// Rerunning the table's own current query keeps the browsed path in place instead of
		// resetting it.
		table.updateTable(((ResourcesTable) table).getActualQuery());
	}
	
	@Override
	public void render(IHTMLJsBuilder builder) {
		composite.render(builder);
	}
	
	@Override
	protected boolean isFirstRowSelectionEnabled() {
		// Returns true so the base view's first-row selection applies here.
		return true;
	}
}
