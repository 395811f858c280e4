/*
 * Plays the added animations one after another by chaining their completion listeners. With A, B
 * and C added, A's completion starts B, B's completion starts C, and C's completion either calls
 * startLoop when looping or calls the scene listener's onComplete. The loopMode and stopped flags
 * are read inside those callbacks, so stopLoop and stopAnimation take effect at the next
 * completion rather than interrupting the animation in progress.
 */
package com.cydevia.alm.shared.widget.animation;

import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SharedAnimationSceneImpl implements SharedAnimationScene {
    @NotNull
    private StrictList<SharedAnimation> animations = new StrictListImpl<>();
    private boolean loopMode;
    private boolean stopped;
    private SharedAnimationListener listener;

    @Override
    @NotNull
    public SharedAnimationScene addAnimation(@NotNull final SharedAnimation animation) {
        // Calls setListener on the previous last animation so that its completion starts the new
        // one; after stopAnimation it instead ends the chain and reports onComplete.
        if (!animations.isEmpty()) {
            SharedAnimation lastAnimation = animations.get(animations.size() - 1);
            lastAnimation.setListener(new SharedAnimationListener() {
                @Override
                public void onStart() {
                }

                @Override
                public void onComplete() {
                    if (stopped) {
                        if (listener != null) {
                            listener.onComplete();
                        }
                    } else {
                        animation.start();
                    }
                }
            });
        }
        // Every new animation gets the scene-ending listener; if another animation is added later,
        // the branch above calls setListener on this one again with a linking listener.
        animation.setListener(new SharedAnimationListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onComplete() {
                if (loopMode && !stopped) {
                    // Restarting through startLoop fires the scene listener's onStart again on
                    // every pass.
                    startLoop();
                } else {
                    if (listener != null) {
                        listener.onComplete();
                    }
                }
            }
        });
        animations.add(animation);
        return this;
    }

    @Override
    @NotNull
    public SharedAnimationScene setListener(@Nullable SharedAnimationListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    @NotNull
    public SharedAnimationScene start() {
        this.loopMode = false;
        this.stopped = false;
        if (listener != null) {
            listener.onStart();
        }
        // With no animations, onStart fires but onComplete never follows.
        if (!animations.isEmpty()) {
            animations.get(0).start();
        }
        return this;
    }

    @Override
    @NotNull
    public SharedAnimationScene startLoop() {
        this.loopMode = true;
        this.stopped = false;
        if (listener != null) {
            listener.onStart();
        }
        if (!animations.isEmpty()) {
            animations.get(0).start();
        }
        return this;
    }

    @Override
    @NotNull
    public SharedAnimationScene clearStyles() {
        for (SharedAnimation animation : animations) {
            animation.clearStyles();
        }
        return this;
    }

    @Override
    @NotNull
    public SharedAnimationScene stopLoop() {
        this.loopMode = false;
        return this;
    }

    @Override
    @NotNull
    public SharedAnimationScene stopAnimation() {
        // Only sets a flag; the current animation keeps running, and the chain ends at its
        // completion callback.
        this.stopped = true;
        stopLoop();
        return this;
    }

    @Override
    public boolean isRunning() {
        for (SharedAnimation animation : animations) {
            if (animation.isRunning()) {
                return true;
            }
        }
        // Loop mode alone counts as running, even if no animation reports running.
        return loopMode;
    }
}
