/*
 * A scalar field whose value is a TimePoint.
 */
package com.cydevia.alm.shared.api.model.tp;

import com.cydevia.alm.shared.api.model.fields.ScalarField;

public interface TimePointField extends ScalarField<TimePoint> {
}
