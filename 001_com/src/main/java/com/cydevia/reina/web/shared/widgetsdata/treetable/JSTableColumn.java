/*
 * Serializable description of one table column: a key, a label, a width, and sortable and visible
 * flags, plus a tooltip.
 */
package com.cydevia.reina.web.shared.widgetsdata.treetable;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class JSTableColumn implements Serializable, IsSerializable {

	private static final long serialVersionUID = 6786269798097536748L;
	
	protected String key;
	protected String label;
	public int width;
	protected boolean sortable;
	public boolean visible;
	public String tooltip;
	
	/**
	 * Leaves every field at its default: key, label and tooltip are null and width is 0. No
	 * constructor sets tooltip, so it is filled only through the field.
	 */
	public JSTableColumn(){}
	
	public JSTableColumn(String key, String label, int width,
			boolean sortable, boolean visible) {
		super();
		this.key = key;
		this.label = label;
		this.width = width;
		this.sortable = sortable;
		this.visible = visible;
	}

	public String getKey() {
		return key;
	}

	public String getLabel() {
		return label;
	}
	
	public String getTooltip() {
		return tooltip;
	}

	public boolean isSortable() {
		return sortable;
	}
	
}
