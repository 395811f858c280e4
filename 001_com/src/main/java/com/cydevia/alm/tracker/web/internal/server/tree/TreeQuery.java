/*
 * Holds the parameters of one tree request in public mutable fields, set one by one after the
 * empty or module constructor or all at once by the full constructor. toString writes each field
 * on its own indented line.
 */
package com.cydevia.alm.tracker.web.internal.server.tree;

import com.cydevia.alm.tracker.model.IModule;

import java.util.ArrayList;

public class TreeQuery {
	public IModule module;
	public String typeId;
	public String scopeQuery;
	/**
	 * Also used by FilterAllLevelsHandler as the per-item filter, but only when filterAllLevels is
	 * true and this is not blank.
	 */
	public String query;
	/**
	 * Passed, along with query, to the search that FilterAllLevelsHandler runs.
	 */
	public String sorting;
	public ArrayList<String> roleIds;
	public int depth;
	public boolean direct;
	public boolean revisions;
	public boolean filterAllLevels;
	public boolean eachItemOnlyOnce;

	public TreeQuery() {
	}

	public TreeQuery(IModule module) {
		this.module = module;
	}

	/**
	 * Stores each argument as given; the roleIds list is kept by reference.
	 */
	public TreeQuery(IModule module, String typeId, String scopeQuery, String query, String sorting, ArrayList<String> roleIds, int depth, boolean direct, boolean revisions, boolean filterAllLevels, boolean eachItemOnlyOnce) {
		this.module = module;
		this.typeId = typeId;
		this.scopeQuery = scopeQuery;
		this.query = query;
		this.sorting = sorting;
		this.roleIds = roleIds;
		this.depth = depth;
		this.direct = direct;
		this.revisions = revisions;
		this.filterAllLevels = filterAllLevels;
		this.eachItemOnlyOnce = eachItemOnlyOnce;
	}

	@Override
	public String toString() {
		return new StringBuilder("TreeQuery:\n")
				.append("  module:").append(module).append('\n')
				.append("  typeId:").append(typeId).append('\n')
				.append("  scopeQuery:").append(scopeQuery).append('\n')
				.append("  query:").append(query).append('\n')
				.append("  sorting:").append(sorting).append('\n')
				.append("  roleIds:").append(roleIds).append('\n')
				.append("  depth:").append(depth).append('\n')
				.append("  direct:").append(direct).append('\n')
				.append("  revisions:").append(revisions).append('\n')
				.append("  filterAllLevels:").append(filterAllLevels).append('\n')
				.append("  eachItemOnlyOnce:").append(eachItemOnlyOnce).append('\n')
				.toString();
	}
}
