/*
 * Converts a revision into a JSMatrixRevision for the matrix view, reusing RevisionTransformer's
 * behaviour but treating every field as read-only.
 */
package com.cydevia.alm.tracker.web.internal.server.transformer;

import com.cydevia.alm.tracker.web.internal.shared.matrix.JSMatrixRevision;
import com.cydevia.platform.persistence.model.IRevision;
import com.cydevia.portal.server.transformer.RevisionTransformer;
import com.cydevia.portal.shared.IJSUIObject;

public class MatrixRevisionTransformer extends RevisionTransformer implements IJSMatrixObjectTransformer {

	public MatrixRevisionTransformer(IRevision revision) {
		super(revision);
	}
	
	@Override
	protected IJSUIObject createJSInstance() {
		return new JSMatrixRevision();
	}
	
	/**
	 * Returns true for any field id, so nothing is editable in the matrix.
	 */
	protected boolean isFieldReadOnly(String id) {		
		return true;
	}

}
