/*
 * Runs a callback with an HtmlEventContext and returns its result; two flags declare whether it
 * changes the DOM tree or the selection.
 */
package com.cydevia.alm.shared.widget.input;

import org.jetbrains.annotations.NotNull;

public interface ExecutorInContext {
    <R> R executeInContext(
        boolean changesDomTree,
        boolean changesSelection,
        @NotNull
        RunnableInContextWithResult<HtmlEventContext, R> executable
    );
}
