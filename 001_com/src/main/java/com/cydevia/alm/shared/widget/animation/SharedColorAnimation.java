/*
 * Color animation on one widget: set the target widget, the start and end RGBAColor, and the names
 * of the style properties to change; every setter returns a non-null SharedColorAnimation.
 */
package com.cydevia.alm.shared.widget.animation;

import com.cydevia.alm.client.widget.utils.RGBAColor;
import com.cydevia.alm.shared.widget.SharedWidget;

import org.jetbrains.annotations.NotNull;

public interface SharedColorAnimation extends SharedAnimation {

    @NotNull
    SharedColorAnimation setWidget(@NotNull SharedWidget<?> widget);

    @NotNull
    SharedColorAnimation setFromColor(@NotNull RGBAColor color);

    @NotNull
    SharedColorAnimation setToColor(@NotNull RGBAColor color);

    @NotNull
    SharedColorAnimation setStyleProperties(@NotNull String... styles);

}
