/*
 * Test run selector that can also pick a template through templateId and mark the new run as a
 * template; both calls chain.
 */
package com.cydevia.alm.shared.api.model.tr;

import org.jetbrains.annotations.NotNull;

public interface TestRunBuilder<T> extends TestRunSelector<T> {

    @NotNull
    TestRunBuilder<T> templateId(@NotNull String collectionId);

    @NotNull
    TestRunBuilder<T> asTemplate(boolean asTemplate);

}
