/*
 * Test steps expose two read-only, non-null lists: keys returns EnumOption entries and steps
 * returns the TestStep entries.
 */
package com.cydevia.alm.shared.api.model.ts;

import com.cydevia.alm.shared.api.model.eo.EnumOption;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;

import org.jetbrains.annotations.NotNull;

public interface TestSteps {
    
    @NotNull
    ReadOnlyStrictList<EnumOption> keys();
    
    @NotNull
    ReadOnlyStrictList<? extends TestStep> steps();

}
