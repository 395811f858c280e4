/*
 * Lists projects in a flat query table. It declares the default columns, always requests the id
 * and name fields, and fetches rows through the object data RPC service for the Project prototype.
 * Each query goes through doQuery2, whose callback drops the result if the table is no longer
 * registered with its parents when the reply arrives. Setting a scope clears the current query and
 * runs it again. Rows have no children to load.
 */
package com.cydevia.alm.projects.web.js.internal.table;

import com.google.gwt.core.client.GWT;
import com.cydevia.alm.ui.client.model.PObjectDataService;
import com.cydevia.alm.ui.client.model.PObjectDataServiceAsync;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.portal.js.viewers.treetable.JSUIOQueryTable;
import com.cydevia.portal.shared.JSProject;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.viewers.treetable.JSUIOTableData;
import com.cydevia.reina.web.js.widgets.tree.JTreeModelNode;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ProjectsTable extends JSUIOQueryTable<JSProject> {

	/**
	 * Each table instance gets its own async proxy, created through GWT deferred binding and
	 * passed through CydeviaRPCRB.setTo before use.
	 */
	private final PObjectDataServiceAsync service = (PObjectDataServiceAsync)CydeviaRPCRB
			.setTo((PObjectDataServiceAsync) GWT.create(PObjectDataService.class));
	
	/**
	 * Static and built on the first call, so every instance shares the same map and the localized
	 * labels are read only once, at that moment.
	 */
	private static Map<String, ColumnInfo> defaultColumns;
	
	public ProjectsTable() {
		super();
		createDefaultTable();
		init();
	}
	
	/**
	 * The height is stored before createDefaultTable and init run, so both see it.
	 */
	public ProjectsTable(int tableHeight) {
		defaultTableHeight = tableHeight;
		createDefaultTable();
		init();
	}
	
	@Override
	protected Map<String, ColumnInfo> getDefaultColumns() {
		if (defaultColumns == null) {
			defaultColumns = new LinkedHashMap<String, ColumnInfo>();
			// Each entry gives the key, the localized label, two flags, a width and an alignment.
			// Only id has the second flag set to true.
			defaultColumns.put("id", new ColumnInfo("id", Localization.getString("definition.id"), true, true, 100, "left"));
			defaultColumns.put("name", new ColumnInfo("name", Localization.getString("definition.name"), true, false, 240,
					"left"));
			defaultColumns.put("lead", new ColumnInfo("lead", Localization.getString("administration.project.field.lead"), true, false, 100, "left"));
			defaultColumns.put("active", new ColumnInfo("active", Localization.getString("administration.project.field.active"), true,
					false, 75, "left"));
			defaultColumns.put("start", new ColumnInfo("start", Localization.getString("definition.start"), true, false, 73, "left"));
			defaultColumns.put("finish", new ColumnInfo("finish", Localization.getString("definition.finish"), true, false, 73,
					"left"));
			defaultColumns.put("trackerPrefix", new ColumnInfo("trackerPrefix", Localization.getString("administration.project.field.trackerPrefix"), true,
					false, 110, "left"));
		}
		return defaultColumns;
	}
	
	/**
	 * Projects have no child rows here, so the callback passed in is never invoked.
	 */
	@Override
	protected void loadChildren(JTreeModelNode<JSProject> parent, RPCCallback callback) {
		// empty
	}
	
	@Override
	protected ArrayList<String> getFieldIds() {
		// id and name are appended only when they are missing, so every query returns them. For
		// example, a base list of [lead] becomes [lead, id, name], while [id, lead] becomes [id,
		// lead, name].
		ArrayList<String> result = super.getFieldIds();
		if (!result.contains("id")) {
			result.add("id");
		}
		if (!result.contains("name")) {
			result.add("name");
		}
		return result;
	}
	
	@Override
	protected void doQuery2() {
		queryInstances(actualQuery, getSortingString(), getFieldIds(), new RPCCallback<JSUIOTableData>() {
			@Override
			public void callback(JSUIOTableData data) {
				// A late reply is discarded once the table is no longer registered with its
				// parents, so dataLoaded is not run for it.
				if (!isRegisteredWithParents()) {
					return;
				}
				dataLoaded(data);
			}
		});
	}
	
	protected void queryInstances(String query, String sorting, @SuppressWarnings("rawtypes") List fields, RPCCallback<JSUIOTableData> callback){
		// fields is cast to ArrayList, so a list of another type fails here with
		// ClassCastException. The number of rows requested is the visible row count.
		service.queryInstances("Project", null, query, sorting, (ArrayList<String>)fields, getVisibleRowsCount(), true,  callback);
	}

	@Override
	protected JTreeModelNode<JSProject> createNodeForRemaining(String uri) {
		// These are placeholder nodes for URIs without loaded data. Their label fields are empty
		// and their data is null.
		return new JTreeModelNode<JSProject>(uri, "", "", true, null, true, null, null);
	}
	
	@Override
	public void setScope(IScope scope) {
		super.setScope(scope);
		// The query is reset to an empty string before doQuery, so a scope change always starts
		// from the unfiltered list.
		actualQuery = "";
		doQuery();
	}

	@Override
	protected String getPrototypeName() {
		return "Project";
	}
}
