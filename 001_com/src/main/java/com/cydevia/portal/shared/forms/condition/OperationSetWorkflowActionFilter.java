/*
 * Operation that applies a stored source filtering to the layout on execute and cancels filtering
 * on revert. setAccesorFactory must run first to fetch the layout accessor from the factory.
 */
package com.cydevia.portal.shared.forms.condition;

import com.cydevia.alm.portal.web.shared.layouts.sections.SourceFiltering;

public class OperationSetWorkflowActionFilter implements IOperation {

	/**
	 * Transient, so it has to be fetched again after deserialization.
	 */
	protected transient ILayoutAccessor layoutAccesor;

	private SourceFiltering sourceFiltering;

	public OperationSetWorkflowActionFilter() {
	}

	public OperationSetWorkflowActionFilter(SourceFiltering sourceFiltering) {
		this.sourceFiltering = sourceFiltering;
	}

	@Override
	public void execute() {
		layoutAccesor.applyFiltering(sourceFiltering);
	}

	@Override
	public void revert() {
		// cancelFiltering takes no argument, so revert does not refer to the stored filtering.
		layoutAccesor.cancelFiltering();
	}

	@Override
	public void setAccesorFactory(IAccesorFactory factory) {
		layoutAccesor = factory.getLayoutAccesor();
	}
}
