/*
 * Describes a linked resource whose values are read through fields() and which can be rendered.
 * The override narrows fields() to LinkedResourceFields.
 */
package com.cydevia.alm.shared.api.model.rt;

import com.cydevia.alm.shared.api.model.CanRender;
import com.cydevia.alm.shared.api.model.Renderer;
import com.cydevia.alm.shared.api.model.fields.HasFields;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("EmptyMethod")
public interface LinkedResource extends HasFields, CanRender<Renderer<? extends Renderer>> {

    @NotNull
    @Override
    LinkedResourceFields fields();

}
