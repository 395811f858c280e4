/*
 * Iterable field over a record's step results that declares no members of its own.
 */
package com.cydevia.alm.shared.api.model.tr.record;

import com.cydevia.alm.shared.api.model.fields.IterableField;

public interface TestStepResultsField extends IterableField<TestStepResult> {
}
