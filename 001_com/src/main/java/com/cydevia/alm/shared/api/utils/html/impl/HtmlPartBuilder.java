/*
 * A renderable piece of HTML that writes itself into a shared FormattedStringBuilder.
 */
package com.cydevia.alm.shared.api.utils.html.impl;

import org.jetbrains.annotations.NotNull;

public interface HtmlPartBuilder {

    void append(@NotNull FormattedStringBuilder result);

}
