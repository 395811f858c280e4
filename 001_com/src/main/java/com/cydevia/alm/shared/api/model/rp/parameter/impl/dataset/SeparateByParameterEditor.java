/*
 * A field selector editor for the separate-by parameter. It requests candidate fields through a
 * SeparateByCategoryFieldsRequest built from the query scope and the parameter's field id, and
 * tags its combo with a fixed debug id.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl.dataset;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.ParameterEditorCallback;

import org.jetbrains.annotations.NotNull;

public class SeparateByParameterEditor extends AbstractFieldSelectorParameterEditor<SeparateByParameterImpl> {
	SeparateByParameterEditor(@NotNull final SeparateByParameterImpl parameter, @NotNull final UiContext context,
			@NotNull ParameterEditorCallback callback) {
		super(parameter, context, callback);
	}

	public static final String comboDebugId = "cydevia-SeparateByParameterEditor-combo";

	@Override
	@NotNull
	protected FieldsRequest createRequest(@NotNull QueryScope scope) {
		// A new request is built on each call, so it carries the parameter's field id as it is at
		// that moment.
		return new SeparateByCategoryFieldsRequest(scope, parameter.getFieldId());
	}

	@Override
	@NotNull
	protected String getDebugId() {
		return comboDebugId;
	}

}
