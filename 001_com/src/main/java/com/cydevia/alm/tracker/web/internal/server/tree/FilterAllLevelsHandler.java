/*
 * Filters child work items by an extra query when a tree request asks to filter all levels, and
 * adds that query to a larger query string. The constructor keeps the query only if
 * filterAllLevels is set and the query is not blank; otherwise every check passes and nothing is
 * appended. The search runs on the first check, and its result set is reused afterwards.
 */
package com.cydevia.alm.tracker.web.internal.server.tree;

import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.subterra.base.data.identification.IObjectId;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FilterAllLevelsHandler {
	public interface Searcher {
		@NotNull
		Set<IObjectId> search(@NotNull String query, @Nullable String sorting);
	}

	private String query;
	private String sorting;

	private Searcher searcher;
	private Set<IObjectId> workItemsReturnedForQuery;

	public FilterAllLevelsHandler(@NotNull TreeQuery treeQuery, @NotNull Searcher searcher) {
		if (treeQuery.filterAllLevels) {
			query = treeQuery.query;
			if (query != null) {
				if (query.trim().isEmpty()) {
					query = null;
				}
			}
			if (query != null) {
				sorting = treeQuery.sorting;
				this.searcher = searcher;
			}
		}
	}

	public boolean checkChildWorkItem(@NotNull IWorkItem workItem) {
		if (query == null) {
			return true;
		} else {
			if (workItemsReturnedForQuery == null) {
				workItemsReturnedForQuery = searcher.search(query, sorting);
			}
			// The revision is removed so an item matches the search results whichever revision
			// this node holds.
			return workItemsReturnedForQuery.contains(workItem.getObjectId().removeRevision());
		}
	}

	public void appendQueryPart(@NotNull StringBuilder res) {
		if (query != null) {
			res.append('(');
			res.append(query);
			res.append(") AND ");
		}
	}
}
