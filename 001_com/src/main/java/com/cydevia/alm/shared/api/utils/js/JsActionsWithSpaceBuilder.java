package com.cydevia.alm.shared.api.utils.js;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Interface for actions that operate in a particular space of a project
 * If space is not specified one uses current space in main navigation (determined by second name in breadcrumbs),
 * otherwise such space is used
 */
public interface JsActionsWithSpaceBuilder<T extends JsActionsWithSpaceBuilder> extends JsActionsBuilderBase<T> {
    /**
     * If space is not specified one uses current space in main navigation (determined by second name in breadcrumbs),
     * otherwise such space is used
     */
    @NotNull T space(@Nullable String space);
}
