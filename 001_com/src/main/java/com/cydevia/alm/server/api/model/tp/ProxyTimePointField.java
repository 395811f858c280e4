/*
 * Exposes a time-point-valued field of some persistent object. Its set() returns a selector whose
 * terminal step resolves the chosen reference in this field's transaction, stores the result in
 * the field and returns it.
 */
package com.cydevia.alm.server.api.model.tp;

import com.cydevia.alm.server.api.model.fields.ProxyObjectReferenceField;
import com.cydevia.alm.shared.api.model.tp.TimePoint;
import com.cydevia.alm.shared.api.model.tp.TimePointReference;
import com.cydevia.alm.shared.api.model.tp.TimePointSelector;
import com.cydevia.alm.shared.api.model.tp.UpdatableTimePointField;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.platform.persistence.model.IPObject;

import org.jetbrains.annotations.NotNull;

public final class ProxyTimePointField
		extends
		ProxyObjectReferenceField<TimePoint, TimePointReference, TimePointSelector<TimePoint>>
		implements UpdatableTimePointField {
	public ProxyTimePointField(@NotNull String id, @NotNull IPObject object,
			@NotNull InternalReadOnlyTransaction transaction) {
		super(id, object, transaction);
	}

	@Override
	@NotNull
	public TimePointSelector<TimePoint> set() {
		return new TimePointSelectorImpl<TimePoint>() {
			@NotNull
			@Override
			public TimePoint reference(@NotNull TimePointReference reference) {
				// Resolution uses the enclosing field's transaction, not the selector's, so the
				// stored value belongs to the same transaction as the field.
				TimePoint original = reference.getOriginal(ProxyTimePointField.this.transaction);
				ProxyTimePointField.this.set(original);
				// Returned so the caller can go on using the time point just assigned.
				return original;
			}
		};
	}

}
