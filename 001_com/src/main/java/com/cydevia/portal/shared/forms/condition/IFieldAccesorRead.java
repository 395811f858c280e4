/*
 * Read-only view of a form field: its value, allowed values, label and visible/read-only/required
 * states, plus value-change listeners.
 */
package com.cydevia.portal.shared.forms.condition;

import com.cydevia.portal.shared.IAllowedValues;

public interface IFieldAccesorRead {

	Object getValue();
	
	IAllowedValues getAllowedValues();

	String getFieldLabel();

	boolean isVisible();

	boolean isReadOnly();

	boolean isRequired();

	void addListener(IFieldAccessorListener accessorListener);

	void removeListener(IFieldAccessorListener accessorListener);

}
