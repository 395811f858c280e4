/*
 * Makes a field read-only and empties it, then on revert restores both the editability and the
 * earlier value.
 */
package com.cydevia.portal.shared.forms.condition;

public class OperationClearField extends OperationSetFieldReadOnly {

	/**
	 * Transient, so the saved value exists only on the instance that ran execute.
	 */
	private transient Object oldValue;

	public OperationClearField() {
	}

	public OperationClearField(String id) {
		super(id);
	}

	public void execute() {
		super.execute();
		// The value is captured after the read-only condition is added and before it is cleared.
		oldValue = accesor.getValue();
		accesor.setValue(null);
	}

	public void revert() {
		super.revert();
		accesor.setValue(oldValue);
	}
}
