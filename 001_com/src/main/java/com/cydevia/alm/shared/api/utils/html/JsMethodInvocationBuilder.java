/*
 * Starts a JavaScript call by name and hands off to an argument builder.
 */
package com.cydevia.alm.shared.api.utils.html;

import org.jetbrains.annotations.NotNull;

public interface JsMethodInvocationBuilder {

    @NotNull
    JsMethodArgumentsBuilder call(@NotNull String name);
}
