/*
 * A named value of type T that can also be rendered; the name is never null, but the value may be.
 */
package com.cydevia.alm.shared.api.model.parameter;

import com.cydevia.alm.shared.api.model.CanRender;
import com.cydevia.alm.shared.api.model.Renderer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Parameter<T> extends CanRender<Renderer<? extends Renderer>> {

    @NotNull
    String name();

    @Nullable
    T value();
    
}
