/*
 * Serializable, reversible form action. setAccesorFactory must run first to bind its targets, then
 * execute applies the action and revert undoes it.
 */
package com.cydevia.portal.shared.forms.condition;

import com.google.gwt.user.client.rpc.IsSerializable;

public interface IOperation extends IsSerializable {
	
	void setAccesorFactory(IAccesorFactory factory);
	
	void execute();
	
	void revert();
	
}
