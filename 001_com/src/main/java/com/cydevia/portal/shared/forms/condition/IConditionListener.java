/*
 * Callback that a condition invokes when its boolean result changes.
 */
package com.cydevia.portal.shared.forms.condition;

public interface IConditionListener {

	void resultChanged();

}
