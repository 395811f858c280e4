/*
 * Shows builds in a tree-table backed by the builder RPC service and tied to the "Build"
 * prototype. The constructor creates the default table and then initializes it. The overrides here
 * supply the inherited table with its column definitions, extra field ids, a default sort and
 * placeholder nodes. queryInstances forwards the current scope, query, sort string, field ids and
 * visible row count to the service, which returns the rows through the callback.
 */
package com.cydevia.alm.builder.web.js.internal.treetable;

import com.google.gwt.core.client.GWT;
import com.cydevia.alm.builder.web.internal.shared.JSBuild;
import com.cydevia.alm.builder.web.js.internal.BuildsPolicyChecker;
import com.cydevia.alm.ui.client.builds.BuilderService;
import com.cydevia.alm.ui.client.builds.BuilderServiceAsync;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.portal.js.viewers.treetable.JSUIOQueryTable;
import com.cydevia.portal.shared.viewers.treetable.JSUIOTableData;
import com.cydevia.reina.web.js.widgets.tree.JTreeModelNode;
import com.cydevia.reina.web.js.widgets.treetable.JSTableColumnModel;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class BuildsTable extends JSUIOQueryTable<JSBuild> {

	/**
	 * Each table instance gets its own async service proxy, created through GWT deferred binding.
	 */
	private final BuilderServiceAsync service = CydeviaRPCRB.setTo(GWT.<BuilderServiceAsync> create(BuilderService.class));
	/**
	 * Static, so the map is built once and shared by all instances, and the header text is
	 * localized only on the first call.
	 */
	private static Map<String, ColumnInfo> defaultColumns;

	public BuildsTable(BuildsPolicyChecker policyChecker) {
		createDefaultTable();
		init();
	}

	@Override
	protected Map<String, ColumnInfo> getDefaultColumns() {
		// Filled lazily on first use. Because the map is a LinkedHashMap, insertion order fixes
		// the column order: id, artifact, descriptor, started, author, status.
		if (defaultColumns == null) {
			defaultColumns = new LinkedHashMap<String, ColumnInfo>();
			defaultColumns.put("id", new ColumnInfo("id", Localization.getString("definition.id"), true, true, 120, "left"));
			defaultColumns.put("buildArtifact", new ColumnInfo("buildArtifact", Localization.getString("definition.artifact"), true, true, 150, "left"));
			defaultColumns.put("buildDescriptorName", new ColumnInfo("buildDescriptorName", Localization.getString("field.Build.descriptor"), true, true, 90, "left"));
			defaultColumns.put("creationTime", new ColumnInfo("creationTime", Localization.getString("definition.started"), true, true, 130, "left"));
			defaultColumns.put("author", new ColumnInfo("author", Localization.getString("definition.author"), true, true, 150, "left"));
			defaultColumns.put("buildStatus", new ColumnInfo("buildStatus", Localization.getString("definition.status"), true, true, 90, "left"));
		}
		return defaultColumns;
	}

	@Override
	protected ArrayList<String> getFieldIds() {
		// Adds buildStamp, buildArtifact and buildDescriptorName to the inherited field list so
		// they are always fetched, even when not shown as columns. The contains checks keep a
		// field from being listed twice.
		ArrayList<String> result = super.getFieldIds();
		if (!result.contains("buildStamp")) {
			result.add("buildStamp");
		}
		if (!result.contains("buildArtifact")) {
			result.add("buildArtifact");
		}
		if (!result.contains("buildDescriptorName")) {
			result.add("buildDescriptorName");
		}
		return result;
	}

	@Override
	protected JSTableColumnModel<JSBuild> createIDColumnModel() {
		// The id column uses the generic column model, with null as its second argument.
		return super.createColumnModel("id", null);
	}

	@Override
	public String getSortingString() {
		String sort = super.getSortingString();
		// An empty or null sort from the base class falls back to "~startTime", so a query always
		// carries a sort string.
		if (sort == null || sort.length() == 0) {
			sort = "~startTime";
		}
		return sort;
	}

	@Override
	protected JTreeModelNode<JSBuild> createNodeForRemaining(String uri) {
		// The placeholder node for remaining items is keyed by the given uri and carries empty
		// labels and null data.
		return new JTreeModelNode<JSBuild>(uri, "", "", true, null, true, null, null);
	}

	@Override
	protected String getPrototypeName() {
		return "Build";
	}

	@Override
	protected void queryInstances(RPCCallback<JSUIOTableData> callback) {
		// Sorting and field ids come from the overrides above, so changes to them take effect on
		// the next query.
		service.queryBuilds(scope, actualQuery, getSortingString(), getFieldIds(), getVisibleRowsCount(), true, callback);
	}

}
