/*
 * Contract for one animation: give it a duration in milliseconds and a listener, start it, pass
 * progress to onUpdate, clear its styles and poll isRunning.
 */
package com.cydevia.alm.shared.widget.animation;

import org.jetbrains.annotations.NotNull;

public interface SharedAnimation {

    @NotNull
    SharedAnimation start();

    @NotNull
    SharedAnimation onUpdate(double progress);

    @NotNull
    SharedAnimation setListener(SharedAnimationListener listener);

    @NotNull
    SharedAnimation setDuration(int durationMillis);

    @NotNull
    SharedAnimation clearStyles();

    boolean isRunning();

}
