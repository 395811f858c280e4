/*
 * Contract for checking content of type T with an HTML builder, returning whether it passed.
 */
package com.cydevia.alm.server.api.model.rp.widget;

import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;

import org.jetbrains.annotations.NotNull;

public interface IAdvancedValidator<T> {
    public boolean validate(@NotNull HtmlContentBuilder builder, @NotNull T content);
}
