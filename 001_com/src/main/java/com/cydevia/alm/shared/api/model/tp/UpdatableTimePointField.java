/*
 * A writable field holding a reference to a time point, whose value is chosen through a
 * TimePointSelector.
 */
package com.cydevia.alm.shared.api.model.tp;

import com.cydevia.alm.shared.api.model.fields.UpdatableObjectReferenceField;

public interface UpdatableTimePointField extends TimePointField, UpdatableObjectReferenceField<TimePoint, TimePointReference, TimePointSelector<TimePoint>> {
}
