/*
 * Lays out the projects toolbar panel above the projects table, with a result count row below. It
 * reloads the table with an empty query whenever a search runs.
 */
package com.cydevia.alm.projects.web.js.internal.table;

import com.cydevia.portal.js.viewers.AbstractTableAndQP;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.shared.layouts.BorderLayout;

public class ProjectsTableAndQP extends AbstractTableAndQP {

	public ProjectsTableAndQP() {
		super(new ProjectsQueryPanel(), new ProjectsTable());
		
		createBasicLayout();
		composite.addChild(queryPanel, new BorderLayout.Data("top", css().Css3(), null));
		composite.addChild(table, new BorderLayout.Data("middle", css().Css(), null));
		composite.addChild(resultCountRow, new BorderLayout.Data("bottom", css().Css2(), null));
	}
	
	@Override
	protected void executeSearch() {
		super.executeSearch();
		// The query is empty because the panel has no filter fields, so every search lists all
		// projects again.
		table.updateTable("");
	}
	
	@Override
	public void render(IHTMLJsBuilder builder) {
		composite.render(builder);
	}	
}
