package com.cydevia.alm.shared.api.utils.js;

import org.jetbrains.annotations.NotNull;

/**
 * Interface for actions that work with a document contained in a space of a project
 */
public interface JsActionsWithDocumentBuilder<T extends JsActionsWithDocumentBuilder> extends JsActionsBuilderBase<T> {
    /**
     * Name of document which action should operate on
     */
    @NotNull T name(@NotNull String name);
}
