/*
 * Editor for the interval field parameter. It asks for an IntervalFieldsRequest, seeded with the
 * parameter's current field id, so the combo lists only date fields and preselects the current
 * one; the combo gets a fixed debug id.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl.dataset;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.ParameterEditorCallback;

import org.jetbrains.annotations.NotNull;

public class IntervalFieldParameterEditor extends AbstractFieldSelectorParameterEditor<IntervalFieldParameterImpl> {
	public static final String comboDebugId = "cydevia-IntervalFieldParameterEditor-combo";

	IntervalFieldParameterEditor(@NotNull IntervalFieldParameterImpl parameter, @NotNull UiContext context, @NotNull ParameterEditorCallback callback) {
		super(parameter, context, callback);
	}

	@Override
	@NotNull
	protected FieldsRequest createRequest(@NotNull final QueryScope scope) {
		return new IntervalFieldsRequest(scope, parameter.getFieldId());
	}

	@Override
	@NotNull
	protected String getDebugId() {
		return comboDebugId;
	}
}
