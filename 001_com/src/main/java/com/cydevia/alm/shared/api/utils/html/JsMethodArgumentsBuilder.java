/*
 * Adds the arguments of a JavaScript call started by JsMethodInvocationBuilder.call, one value per
 * method, each returning the builder for chaining.
 */
package com.cydevia.alm.shared.api.utils.html;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface JsMethodArgumentsBuilder {
    
    @NotNull
    JsMethodArgumentsBuilder escapeForAttribute(boolean value);
    
    @NotNull
    JsMethodArgumentsBuilder string(@Nullable String value);
    
    @NotNull
    JsMethodArgumentsBuilder number(@Nullable Number value);
    
    @NotNull
    JsMethodArgumentsBuilder bool(boolean value);
    
    /**
     * Takes code, unlike string, which takes a text value.
     */
    @NotNull
    JsMethodArgumentsBuilder js(@Nullable String code);
    
    @NotNull
    JsMethodArgumentsBuilder nullValue();
}
