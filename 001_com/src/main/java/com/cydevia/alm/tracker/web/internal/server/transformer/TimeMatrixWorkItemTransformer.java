/*
 * Converts a work item into a JSTimeMatrixWorkItem for the time matrix view, relying on
 * WorkitemTransformer for everything except which client object is created.
 */
package com.cydevia.alm.tracker.web.internal.server.transformer;

import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.web.internal.shared.matrix.JSTimeMatrixWorkItem;
import com.cydevia.alm.tracker.web.server.transformer.WorkitemTransformer;
import com.cydevia.portal.shared.IJSUIObject;

public class TimeMatrixWorkItemTransformer extends WorkitemTransformer implements IJSTimeMatrixObjectTransformer { 

	public TimeMatrixWorkItemTransformer(IWorkItem workitem) {
		super(workitem);
	}

	@Override
	protected IJSUIObject createJSInstance() {
		return new JSTimeMatrixWorkItem(); 
	} 
}
