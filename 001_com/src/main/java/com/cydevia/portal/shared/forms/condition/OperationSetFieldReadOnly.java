/*
 * Operation that makes one field read-only by attaching a condition to its accessor, and detaches
 * that same condition on revert. The accessor is resolved from the factory by field id.
 */
package com.cydevia.portal.shared.forms.condition;

public class OperationSetFieldReadOnly implements IOperation {

	private String fieldId;
	
	/**
	 * Transient, so setAccesorFactory has to bind it again on each deserialized instance before
	 * execute or revert.
	 */
	protected transient IFieldAccesorWrite accesor;
	
	private ICondition readOnlyCondition;

	public OperationSetFieldReadOnly() {
	}

	public OperationSetFieldReadOnly(String fieldId) {
		this.fieldId = fieldId;
	}
	
	public void execute() {
		// When no condition was set, the shared always-true condition is used, so the field
		// becomes unconditionally read-only.
		if (readOnlyCondition == null) {
			readOnlyCondition = ConstantCondition.TRUE;
		}

		accesor.addReadOnlyCondition(readOnlyCondition);
	}

	public void revert() {
		accesor.removeReadOnlyCondition(readOnlyCondition);
	}

	public void setAccesorFactory(IAccesorFactory factory) {
		accesor = factory.getAccesor(fieldId);
	}

	public String toString() {
		return "OperationSetFieldReadOnly: " + fieldId; //$NON-NLS-1$
	}
	
}
