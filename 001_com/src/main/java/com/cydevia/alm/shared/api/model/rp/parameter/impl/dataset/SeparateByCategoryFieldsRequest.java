/*
 * Narrows a FieldsRequest to fields that can split a dataset by category. Only enum-typed fields
 * are accepted, and fields are not collected from every subtype. The constructors simply delegate
 * to FieldsRequest.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl.dataset;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.subterra.base.data.model.IEnumType;
import com.cydevia.subterra.base.data.model.IType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SeparateByCategoryFieldsRequest extends FieldsRequest {

	private SeparateByCategoryFieldsRequest() {
	}

	public SeparateByCategoryFieldsRequest(@NotNull FieldsRequest other) {
		super(other);
	}

	public SeparateByCategoryFieldsRequest(@NotNull final QueryScope scope, @Nullable final String fieldId) {
		super(scope, fieldId);
	}

	@Override
	@GwtIncompatible
	protected boolean isAllowedFieldType(@Nullable IType type) {
		// A list-of-enum field is an IListType rather than an IEnumType, so it is rejected here,
		// even though SeparateByCategoryHelper unwraps list item types.
		if (type instanceof IEnumType) {
			return true;
		}
		return false;
	}

	@Override
	protected boolean shouldCollectFromAllSubtypes() {
		return false;
	}

}
