/*
 * Narrows FieldsRequest to date-valued fields: a type passes only when it is primitive and its
 * type name is the fully qualified name of java.util.Date or DateOnly. Custom fields are taken
 * only for the type's own subtype, never from all subtypes.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl.dataset;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.core.util.types.DateOnly;
import com.cydevia.subterra.base.data.model.IPrimitiveType;
import com.cydevia.subterra.base.data.model.IType;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IntervalFieldsRequest extends FieldsRequest {

	private IntervalFieldsRequest() {
		// empty
	}

	public IntervalFieldsRequest(@NotNull FieldsRequest other) {
		super(other);
	}

	public IntervalFieldsRequest(@NotNull QueryScope scope, @Nullable String fieldId) {
		super(scope, fieldId);
	}

	@Override
	@GwtIncompatible
	protected boolean isAllowedFieldType(@Nullable IType type) {
		if (type instanceof IPrimitiveType) {
			IPrimitiveType primitiveType = (IPrimitiveType) type;
			String typeName = primitiveType.getTypeName();
			// Type names are matched against full class names; a null type name matches neither
			// and is rejected.
			if (Date.class.getName().equals(typeName) || DateOnly.class.getName().equals(typeName)) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected boolean shouldCollectFromAllSubtypes() {
		return false;
	}
}
