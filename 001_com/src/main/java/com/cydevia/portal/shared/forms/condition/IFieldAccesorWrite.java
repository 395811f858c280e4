/*
 * Writable field accessor. It can set the value and allowed values, and it can attach or detach
 * the conditions that make the field read-only or required.
 */
package com.cydevia.portal.shared.forms.condition;

import com.cydevia.portal.shared.IAllowedValues;

public interface IFieldAccesorWrite extends IFieldAccesorRead {

	void setValue(Object value);
	
	void setAllowedValues(IAllowedValues allowedValues);
	
	void addReadOnlyCondition(ICondition condition);

	/**
	 * Removal takes the same condition instance that was added, which is why operations keep it in
	 * a field.
	 */
	void removeReadOnlyCondition(ICondition condition);

	void addRequiredCondition(ICondition condition);
	
	void removeRequiredCondition(ICondition condition);
	
}
