package com.cydevia.alm.shared.api.utils.js;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Interface for actions that operate in a particular project
 * If project is not specified one uses current project in main navigation (determined by first name in breadcrumbs),
 * otherwise such project is used
 */
public interface JsActionsWithProjectBuilder<T extends JsActionsWithProjectBuilder> extends JsActionsBuilderBase<T> {
    /**
     * If project is not specified one uses current project in main navigation (determined by first name in breadcrumbs),
     * otherwise such project is used
     */
    @NotNull T project(@Nullable String project);
}
