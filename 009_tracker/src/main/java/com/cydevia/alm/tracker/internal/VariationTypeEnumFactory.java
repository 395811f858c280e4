/*
 * Builds a new VariationTypeEnum for each request, passing the requested id through and ignoring
 * the context id.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.platform.persistence.IEnumFactory;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.subterra.base.data.identification.IContextId;

public class VariationTypeEnumFactory implements IEnumFactory {
	public IEnumeration getEnumeration(String enumId, IContextId contextId) {
		return new VariationTypeEnum(enumId);
	}

	public String getName() {
		return "FOOOOOOOOOOOO";
	}
}
