/*
 * Mutable holder that pairs a UI object with link attributes: role, suspect flag and revision. The
 * constructor sets only the object.
 */
package com.cydevia.alm.builder.web.js.internal.treetable;

import com.cydevia.portal.shared.IJSUIObject;
import com.cydevia.portal.shared.JSEnumOption;

public class RowData {

	public RowData(IJSUIObject object) {
		this.object = object;
	}

	public IJSUIObject object;

	public JSEnumOption linkRole;

	public boolean linkSuspect;

	public String linkRevision;
}
