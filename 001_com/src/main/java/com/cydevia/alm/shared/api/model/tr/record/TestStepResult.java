/*
 * Result of one test step, rendered through a generic renderer, with its verdict, comment and
 * attachments reached through typed fields.
 */
package com.cydevia.alm.shared.api.model.tr.record;

import com.cydevia.alm.shared.api.model.CanRender;
import com.cydevia.alm.shared.api.model.Renderer;
import com.cydevia.alm.shared.api.model.fields.HasFields;

import org.jetbrains.annotations.NotNull;

public interface TestStepResult extends
        CanRender<Renderer<? extends Renderer>>,
        HasFields
{
    @NotNull
    @Override
    TestStepResultFields fields();

}
