/*
 * Resolves the objects that conditions and operations act on: a writable field accessor looked up
 * by reference id, and the layout accessor.
 */
package com.cydevia.portal.shared.forms.condition;

public interface IAccesorFactory {

	IFieldAccesorWrite getAccesor(String referenceId);
	
	ILayoutAccessor getLayoutAccesor();

}
