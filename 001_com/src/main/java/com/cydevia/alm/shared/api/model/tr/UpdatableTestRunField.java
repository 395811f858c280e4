/*
 * Writable form of a test-run-valued field, whose referenced run is chosen through a
 * TestRunSelector.
 */
package com.cydevia.alm.shared.api.model.tr;

import com.cydevia.alm.shared.api.model.fields.UpdatableObjectReferenceField;

public interface UpdatableTestRunField extends TestRunField, UpdatableObjectReferenceField<TestRun, TestRunReference, TestRunSelector<TestRun>> {
}
