/*
 * A single test step exposes its values as a read-only, non-null list of Text.
 */
package com.cydevia.alm.shared.api.model.ts;

import com.cydevia.alm.shared.api.model.fields.Text;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;

import org.jetbrains.annotations.NotNull;

public interface TestStep {

    @NotNull
    ReadOnlyStrictList<Text> values();

}
