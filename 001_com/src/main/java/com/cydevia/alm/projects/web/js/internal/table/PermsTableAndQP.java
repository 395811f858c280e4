/*
 * Pairs a permissions query panel with a permissions table and lays them out in a border layout,
 * with the panel on top and the table in the middle. An optional combo filter can be wired to
 * reload the table from its URL hash parameter, after first asking whether unsaved changes may be
 * discarded. Searches, deletions and updates each end in the table reloading or refreshing. The
 * move and can-move methods pass straight through to the table.
 */
package com.cydevia.alm.projects.web.js.internal.table;

import com.cydevia.alm.tracker.web.js.internal.querypanel.QPComponentComboFilter;
import com.cydevia.portal.js.viewers.AbstractTableAndQP;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.shared.layouts.BorderLayout;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class PermsTableAndQP extends AbstractTableAndQP {

	public PermsTableAndQP(QPComponentComboFilter filter, PermsTable scopeClient) {
		// The panel is given the table only after construction, because both are created inside
		// the super call and cannot reference each other there.
		super(new PermsQueryPanel(filter), new PermsTable(filter != null, scopeClient));
		((PermsQueryPanel) queryPanel).setTable((PermsTable) table);
		
		// With no filter, no listener is set and filter-driven reloads never happen.
		// isChangeAllowed lets the filter ask for discard confirmation before switching.
		if (filter != null) {
			filter.setValueChangedListener(new QPComponentComboFilter.IValueChangedListener() {
				@Override
				public boolean isChangeAllowed() { return checkDiscardChanges(); }
				@Override
				public void valueChanged() { table.updateTable(filter.getURLHashParam()); }
			});
		}
		
		// createBasicLayout is called before composite is used. No result count row is added to
		// this view.
		createBasicLayout();
		composite.addChild(queryPanel, new BorderLayout.Data("top", css().Css(), null));
		composite.addChild(table, new BorderLayout.Data("middle", css().Css(), null));
	}
	
	@Override
	public void render(IHTMLJsBuilder builder) {
		composite.render(builder);
	}
	
	@Override
	public void executeSearch() {
		super.executeSearch();
		
		// The base search step runs first, then the table is reloaded with the query string the
		// panel builds.
		table.updateTable(((PermsQueryPanel) queryPanel).constructQuery());
	}
	
	@Override
	public PermsTable getTable() {
		return (PermsTable)table;
	}
	
	@Override
	public boolean checkDiscardChanges() {
		return table.checkDiscardChanges();
	}
	
	@Override
	public boolean areThereUnsavedChanges() {
		return table.areThereUnsavedChanges();
	}
	
	@Override
	public void instancesDeleted(@NotNull Set<String> uris) {
		// Parents are looked up while the deleted URIs are still in the table, before the base
		// handling and the refresh run. Selection then moves to those parents, so deleting one
		// child row selects its parent row.
		Set<String> parents = new HashSet<String>();
		for (String uri : uris) {
			parents.addAll(getTable().getParentUri(uri));
		}
		super.instancesDeleted(uris);
		table.refreshTable();
		select(parents);
	}
	
	@Override
	public void instancesUpdated(@NotNull Set<String> uris) {
		// Updated rows are selected again after the refresh, so the same entries stay highlighted.
		super.instancesUpdated(uris);
		table.refreshTable();
		select(uris);
	}
	
	public void moveUp(@NotNull String permId) {
		getTable().moveUp(permId);
	}
	
	public void moveDown(@NotNull String permId) {
		getTable().moveDown(permId);
	}
	
	public boolean canMoveUp(@NotNull String permId) {
		return getTable().canMoveUp(permId);
	}
	
	public boolean canMoveDown(@NotNull String permId) {
		return getTable().canMoveDown(permId);
	}
	
	public void saveMove(@NotNull String permId) {
		getTable().saveMove(permId);
	}
}
