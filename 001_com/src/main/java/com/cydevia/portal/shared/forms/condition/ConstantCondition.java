/*
 * Condition whose result is fixed at construction and never changes, so listener registration and
 * accessor binding do nothing and no fail message is ever produced. TRUE and FALSE are shared
 * instances.
 */
package com.cydevia.portal.shared.forms.condition;

public final class ConstantCondition implements ICondition {

	public static final ConstantCondition TRUE = new ConstantCondition(true);
	public static final ConstantCondition FALSE = new ConstantCondition(false);
	
	protected boolean result;

	/**
	 * The no-arg constructor leaves the result false.
	 */
	public ConstantCondition() {
		
	}
	
	public ConstantCondition(boolean result) {
		this.result = result;
	}
	
	/**
	 * No notifications are needed because the result cannot change.
	 */
	public void addListener(IConditionListener listener) {
	}

	public String getFailMessage() {
		return null;
	}
	
	public boolean getResult() {
		return result;
	}

	public void removeListener(IConditionListener listener) {

	}

	public void setFieldAccessorFactory(IAccesorFactory distributor) {
	}
	
	public String toString() {
		return "ConstantCondition: " + result; //$NON-NLS-1$
	}

}
