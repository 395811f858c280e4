/*
 * GWT-serializable tree table column definition with public fields: an id, header markup, a
 * default width, and sort, visibility and highlight flags.
 */
package com.cydevia.reina.web.shared.widgetsdata.treetable;

import com.google.gwt.user.client.rpc.IsSerializable;

public class JSTreeTableColumnData implements IsSerializable {
	public String id;
	public String headerHTML;
	/**
	 * Starts as true, so both the no-argument and the three-argument constructors give a visible
	 * column. Only the full constructor can hide it.
	 */
	public boolean visible = true;
	public boolean sortable;
	public boolean ascendingSort;
	public int defaultWidth;
	public boolean highLight;

    public JSTreeTableColumnData() {
	}

    public JSTreeTableColumnData(String id, String headerHTML, int defaultWidth) {
        this.id = id;
        this.headerHTML = headerHTML;
        this.defaultWidth = defaultWidth;
    }

	public JSTreeTableColumnData(String id, String headerHTML, boolean visible, boolean sortable, boolean ascendingSort, int defaultWidth, boolean highLight) {
		this.id = id;
		this.headerHTML = headerHTML;
        this.visible = visible;
        this.sortable = sortable;
        this.ascendingSort = ascendingSort;
		this.defaultWidth = defaultWidth;
		this.highLight = highLight;
	}
}
