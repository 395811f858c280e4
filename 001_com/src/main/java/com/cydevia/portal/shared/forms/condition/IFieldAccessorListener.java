/*
 * Callback that a field accessor invokes when the field's value changes.
 */
package com.cydevia.portal.shared.forms.condition;

public interface IFieldAccessorListener {

	void valueChanged();

}
