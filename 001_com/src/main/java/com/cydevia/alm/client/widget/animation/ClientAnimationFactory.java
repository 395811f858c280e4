/*
 * Supplies the client implementations of the shared animation types. Color and opacity animations
 * come from this package, while the scene is the shared implementation. Each call returns a new
 * instance, so animations obtained here never share state.
 */
package com.cydevia.alm.client.widget.animation;

import com.cydevia.alm.shared.widget.animation.SharedAnimationFactory;
import com.cydevia.alm.shared.widget.animation.SharedAnimationScene;
import com.cydevia.alm.shared.widget.animation.SharedAnimationSceneImpl;
import com.cydevia.alm.shared.widget.animation.SharedColorAnimation;
import com.cydevia.alm.shared.widget.animation.SharedOpacityAnimation;

import org.jetbrains.annotations.NotNull;

public class ClientAnimationFactory implements SharedAnimationFactory {

    @Override
    @NotNull
    public SharedColorAnimation colorAnimation() {
        return new ClientColorAnimation();
    }

    @Override
    @NotNull
    public SharedAnimationScene animationScene() {
        return new SharedAnimationSceneImpl();
    }

    @Override
    @NotNull
    public SharedOpacityAnimation opacityAnimation() {
        return new ClientOpacityAnimation();
    }

}
