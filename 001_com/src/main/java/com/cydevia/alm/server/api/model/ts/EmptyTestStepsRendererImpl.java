/*
 * Test-steps renderer that adds nothing to its EmptyRenderer base. It is returned when the field
 * cannot be read, and the HTML-producing renderer extends it.
 */
package com.cydevia.alm.server.api.model.ts;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.internal.EmptyRenderer;
import com.cydevia.alm.shared.api.model.ts.TestStepsRenderer;

import org.jetbrains.annotations.NotNull;

public class EmptyTestStepsRendererImpl extends EmptyRenderer<TestStepsRenderer> implements TestStepsRenderer
{
    public EmptyTestStepsRendererImpl(@NotNull UiContext context)
    {
        super(context);
    }
}
