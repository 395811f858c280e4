/*
 * Hands out color animations, opacity animations and animation scenes, each declared non-null.
 */
package com.cydevia.alm.shared.widget.animation;

import org.jetbrains.annotations.NotNull;

public interface SharedAnimationFactory {

    @NotNull
    SharedColorAnimation colorAnimation();

    @NotNull
    SharedOpacityAnimation opacityAnimation();

    @NotNull
    SharedAnimationScene animationScene();
}
