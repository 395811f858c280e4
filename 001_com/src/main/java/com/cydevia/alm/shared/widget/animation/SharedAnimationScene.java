/*
 * Contract for a group of animations run as a unit: add animations, attach an optional listener,
 * start once or in a loop, stop the loop or the whole run, clear styles and poll isRunning.
 */
package com.cydevia.alm.shared.widget.animation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface SharedAnimationScene {

    @NotNull
    SharedAnimationScene addAnimation(@NotNull SharedAnimation animation);

    @NotNull
    SharedAnimationScene setListener(@Nullable SharedAnimationListener animation);

    @NotNull
    SharedAnimationScene start();

    @NotNull
    SharedAnimationScene startLoop();

    @NotNull
    SharedAnimationScene clearStyles();

    @NotNull
    SharedAnimationScene stopLoop();

    @NotNull
    SharedAnimationScene stopAnimation();

    boolean isRunning();

}
