/*
 * Callbacks that an animation or scene invokes when it starts and when it completes.
 */
package com.cydevia.alm.shared.widget.animation;

public interface SharedAnimationListener {

    void onStart();

    void onComplete();
}
