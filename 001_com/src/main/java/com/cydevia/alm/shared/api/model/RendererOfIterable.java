/*
 * Renderer for several items that adds a choice of separator between them, either a new line or a
 * nullable string.
 */
package com.cydevia.alm.shared.api.model;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface RendererOfIterable extends Renderer<RendererOfIterable> {

    @NotNull
    RendererOfIterable withNewLineSeparator();

    @NotNull
    RendererOfIterable withSeparator(@Nullable String separator);
}
