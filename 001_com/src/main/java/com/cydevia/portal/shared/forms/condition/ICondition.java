/*
 * Form condition that is serializable over GWT RPC, reports a boolean result and an optional
 * failure message, and notifies listeners.
 */
package com.cydevia.portal.shared.forms.condition;

import com.google.gwt.user.client.rpc.IsSerializable;

public interface ICondition extends IsSerializable {

	boolean getResult();

	void addListener(IConditionListener listener);

	void removeListener(IConditionListener listener);

	/**
	 * Supplies the factory the condition uses to reach the fields it reads.
	 */
	void setFieldAccessorFactory(IAccesorFactory factory);

	String getFailMessage();

}
