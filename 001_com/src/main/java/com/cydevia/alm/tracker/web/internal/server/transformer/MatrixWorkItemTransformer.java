/*
 * Converts a work item into a JSTrMatrixWorkItem for the matrix view on top of
 * WorkitemTransformer. Only the two link fields keep the parent's editability rules, back-links
 * are not added, and linked revisions become bare JSRevision objects that carry only the revision
 * name.
 */
package com.cydevia.alm.tracker.web.internal.server.transformer;

import com.cydevia.alm.tracker.model.ILinkedRevisionStruct;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.web.internal.shared.matrix.JSTrMatrixWorkItem;
import com.cydevia.alm.tracker.web.server.transformer.WorkitemTransformer;
import com.cydevia.platform.persistence.model.IStructure;
import com.cydevia.portal.shared.IJSUIObject;
import com.cydevia.portal.shared.JSRevision;

public class MatrixWorkItemTransformer extends WorkitemTransformer implements IJSMatrixObjectTransformer { 

	public MatrixWorkItemTransformer(IWorkItem workitem) {
		super(workitem);
	}

	@Override
	protected IJSUIObject createJSInstance() {
		JSTrMatrixWorkItem result = new JSTrMatrixWorkItem();
		// Module properties are added to the new instance before it is returned, so the client
		// object carries them.
		addModuleProperties(result);
		return result;
	}
	
	@Override
	protected boolean isFieldReadOnly(String id, boolean isSpecialModeForShortcuts) {		
		// Only linkedWorkItems and linkedRevisions defer to the parent's rule; every other field
		// id is read-only.
		if ("linkedWorkItems".equals(id) || "linkedRevisions".equals(id)) {
	        return super.isFieldReadOnly(id, isSpecialModeForShortcuts);	        
		}
		
		return true;
	}
	
	/**
	 * This transformer doesn't add back-links
	 * 
	 * @return always false
	 */
	@Override
	protected boolean addBackLinks() {
		return false;
	}
	
	@Override
	public Object transformStructValueToJS(IStructure struct) {
	    // Any other structure falls through to the parent's conversion.
	    if (struct instanceof ILinkedRevisionStruct) {
	        ILinkedRevisionStruct originalValue = (ILinkedRevisionStruct)struct;
	        JSRevision result = new JSRevision();
	        result.setName(originalValue.getRevision());
	        return result;
	    }
		return super.transformStructValueToJS(struct);
	}
}
