/*
 * Holds one table row: an object, plus link role, suspect flag and revision fields that neither
 * constructor sets.
 */
package com.cydevia.alm.tracker.web.js.internal.treetable;

import com.cydevia.alm.tracker.web.internal.shared.JSLinkedWorkItem;
import com.cydevia.portal.shared.IJSUIObject;
import com.cydevia.portal.shared.JSEnumOption;

public class RowData {

	public IJSUIObject object;
	public JSEnumOption linkRole;
	public boolean linkSuspect;
	public String linkRevision;
	
	public RowData(final JSLinkedWorkItem linkedWI) {
		// A null linked item leaves object null.
		if (linkedWI != null) {
			this.object = linkedWI.workitem;
		}
	}
	
    public RowData(final IJSUIObject object) {
    	this.object = object;
    }
}
