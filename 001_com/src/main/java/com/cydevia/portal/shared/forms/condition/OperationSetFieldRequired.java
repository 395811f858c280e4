/*
 * Operation that marks one field as required by adding a condition to its accessor, and removes it
 * on revert. The accessor is looked up by field id through setAccesorFactory, which must be called
 * before execute or revert.
 */
package com.cydevia.portal.shared.forms.condition;

public class OperationSetFieldRequired implements IOperation {

	protected String fieldId;
	
	protected transient IFieldAccesorWrite accesor;
	
	/**
	 * Initialized to the always-true condition, so by default the field is required
	 * unconditionally.
	 */
	protected ICondition requiredCondition = ConstantCondition.TRUE;

	public OperationSetFieldRequired() {
	}

	public OperationSetFieldRequired(String fieldId) {
		this.fieldId = fieldId;
	}

	@Override
	public void execute() {
		accesor.addRequiredCondition(requiredCondition);
	}

	@Override
	public void revert() {
		// Passes the same instance that execute added, which lets the accessor find and remove it.
		accesor.removeRequiredCondition(requiredCondition);
	}

	@Override
	public void setAccesorFactory(IAccesorFactory factory) {
		accesor = factory.getAccesor(fieldId);
	}

	public String getFieldId() {
		return fieldId;
	}

	public String toString() {
		return "OperationSetFieldRequired: " + fieldId; //$NON-NLS-1$
	}

}
