/*
 * Callback pair that PermsTable calls when its query changes or its loaded data changes.
 */
package com.cydevia.alm.projects.web.js.internal.table;

public interface IQueryChangedListener {

	void tableDataChanged();

	void queryChanged();

}
