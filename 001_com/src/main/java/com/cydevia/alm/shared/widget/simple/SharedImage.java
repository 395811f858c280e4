/*
 * Image widget contract: setUrl accepts null and returns nothing, while addClickHandler returns
 * the image so that calls can be chained.
 */
package com.cydevia.alm.shared.widget.simple;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.widget.SharedWidget;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface SharedImage extends SharedWidget<SharedImage>
{

    void setUrl(@Nullable String url);

    @NotNull
    SharedImage addClickHandler(@NotNull SharedEventHandler handler);
}
