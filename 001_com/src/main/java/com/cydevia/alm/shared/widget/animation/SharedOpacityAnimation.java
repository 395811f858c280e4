/*
 * Opacity animation on one widget from one float value to another; every setter returns a non-null
 * SharedOpacityAnimation.
 */
package com.cydevia.alm.shared.widget.animation;

import com.cydevia.alm.shared.widget.SharedWidget;

import org.jetbrains.annotations.NotNull;

public interface SharedOpacityAnimation extends SharedAnimation {

    @NotNull
    SharedOpacityAnimation setWidget(@NotNull SharedWidget<?> widget);

    @NotNull
    SharedOpacityAnimation setFrom(float value);

    @NotNull
    SharedOpacityAnimation setTo(float value);

}
