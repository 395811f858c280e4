/*
 * Keeps a most-recent-first list of query parts in shared UI data, stored under a key built from
 * the query context's prototype and scope. read returns a copy of the stored list. remember reads
 * a copy, drops any entry the field checker treats as the same field, puts the new part at the
 * front, trims the list to ten and writes it back. The field checker decides both which parts are
 * stored and which older entries they replace.
 */
package com.cydevia.alm.shared.tracker.query.impl;

import com.cydevia.alm.shared.SharedUiDataManager;
import com.cydevia.alm.shared.tracker.query.BubbleQueryContext;
import com.cydevia.portal.shared.navigation.IScope;

import java.util.ArrayList;
import java.util.Iterator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RecentBubbles {
	/**
	 * Upper bound on stored entries; new parts go to index 0, so trimming keeps the ten newest.
	 */
	private static final int MAX_COUNT = 10;
	public static final String KEY_PREFIX = "recentBubbles";
	
	private final BubbleQueryContext context;
	@NotNull private final SharedUiDataManager uiData;
	@NotNull private final RecentBubblesFieldChecker fieldChecker;
	
	public RecentBubbles(@Nullable BubbleQueryContext context, @NotNull SharedUiDataManager uiData,
			@NotNull RecentBubblesFieldChecker fieldChecker) {
		this.context = context;
		this.uiData = uiData;
		this.fieldChecker = fieldChecker;
	}
	
	@NotNull
	public ArrayList<String> read() {
		return readList(getKey());
	}
	
	/**
	 * A part the checker rejects leaves the list as read, but it is still trimmed and written back
	 * under the key.
	 */
	public void remember(@NotNull String queryPart) {
		String key = getKey();
		ArrayList<String> list = readList(key);
		addToList(queryPart, list);
		list = trimToMaxCount(list);
		uiData.setListOfString(key, list);
	}
	
	@NotNull
	private ArrayList<String> readList(@NotNull String key) {
		ArrayList<String> list = uiData.getValue(key);
		if (list == null) {
			list = new ArrayList<String>();
		} else {
			// Copying means addToList and trimming never change the list object held by uiData
			// until setListOfString stores the result.
			list = new ArrayList<String>(list);
		}
		return list;
	}
	
	private void addToList(@NotNull String queryPart, @NotNull ArrayList<String> list) {
		if (fieldChecker.isValidQueryPart(queryPart)) {
			Iterator<String> iterator = list.iterator();
		    while (iterator.hasNext()) {
		    	String value = iterator.next();
		    	// An older entry for the same field is removed before the new part is inserted, so
		    	// the field's entry moves to the front instead of appearing twice.
		    	if (fieldChecker.isSameField(queryPart, value)) {
		    		iterator.remove();
		    	}
		    }
			list.add(0, queryPart);			
		}
	}
		
	private ArrayList<String> trimToMaxCount(@NotNull ArrayList<String> list) {
		// Example: ten stored entries plus a new part for a different field gives eleven;
		// subList(0, 10) drops the last and oldest one.
		if (list.size() > MAX_COUNT) {
			list = new ArrayList<String>(list.subList(0, MAX_COUNT));
		}
		return list;
	}
		
	@NotNull
	private String getKey() {
		// Without a context or scope, every caller shares the bare prefix key.
		if (context == null || context.getScope() == null) {
			return KEY_PREFIX;
		}
		// Example: with prototype "P" and project id "abc" the key is
		// "recentBubbles_P_project_abc"; with group path "a/b" it is "recentBubbles_P_group_a_b";
		// with neither it is "recentBubbles_P".
		String result = KEY_PREFIX + "_" + context.getPrototype();
		IScope scope = context.getScope();
		if (scope.getProjectId() != null) {
			result = result + "_project_" + scope.getProjectId();
		} else if (scope.getProjectGroupPath() != null) {
			result = result + "_group_" + scope.getProjectGroupPath().replace('/', '_');
		}
		return result;
	}
}
