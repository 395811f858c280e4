/*
 * Test steps of a record: narrows steps() to a read-only list of steps that carry results, and
 * adds a permissions object from can().
 */
package com.cydevia.alm.shared.api.model.tr.record;

import com.cydevia.alm.shared.api.model.ModelPermissions;
import com.cydevia.alm.shared.api.model.ts.TestSteps;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;

import org.jetbrains.annotations.NotNull;

public interface TestRecordSteps extends TestSteps {
    @NotNull
    @Override
    ReadOnlyStrictList<TestRecordStep> steps();

    @NotNull
    ModelPermissions can();
}
