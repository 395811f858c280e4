/*
 * Adds template options to the test run selector: a template id and an as-template flag, stored in
 * protected fields for subclasses and set through fluent setters that return this.
 */
package com.cydevia.alm.server.api.model.tr;

import com.cydevia.alm.shared.api.model.tr.TestRunBuilder;

import org.jetbrains.annotations.NotNull;

public abstract class TestRunBuilderImpl<T> extends TestRunSelectorImpl<T> implements TestRunBuilder<T> {
    protected String templateId;
    protected boolean asTemplate;

    @Override
    public @NotNull TestRunBuilder<T> templateId(@NotNull String templateId) {
        this.templateId = templateId;
        return this;
    }

    @Override
    public @NotNull TestRunBuilder<T> asTemplate(boolean asTemplate) {
        this.asTemplate = asTemplate;
        return this;
    }
}
