/*
 * Adapts a GWT Animation to the SharedAnimation interface. start runs the wrapped animation for
 * the stored duration, and the wrapped animation hands each progress value to the subclass's
 * onUpdate. Its start and complete callbacks set the running flag and notify the optional
 * listener. Call setDuration and setListener before start, because run reads the duration at that
 * moment and the callbacks read the listener when they fire.
 */
package com.cydevia.alm.client.widget.animation;

import com.google.gwt.animation.client.Animation;
import com.cydevia.alm.shared.widget.animation.SharedAnimation;
import com.cydevia.alm.shared.widget.animation.SharedAnimationListener;

import org.jetbrains.annotations.NotNull;

public abstract class ClientAnimation implements SharedAnimation {

    @NotNull
    private Animation animation = new Animation() {

        @Override
        protected void onUpdate(final double progress) {
            ClientAnimation.this.onUpdate(progress);
        }

        @Override
        protected void onComplete() {
            // Calling super first lets GWT finish its completion step, which in GWT's Animation
            // includes a last onUpdate at full progress. Only after that is running cleared and
            // the listener told.
            super.onComplete();

            ClientAnimation.this.running = false;

            if (ClientAnimation.this.listener != null) {
                ClientAnimation.this.listener.onComplete();
            }
        }

        @Override
        protected void onStart() {
            ClientAnimation.this.running = true;

            if (ClientAnimation.this.listener != null) {
                ClientAnimation.this.listener.onStart();
            }
        }

    };

    /**
     * Milliseconds passed to Animation.run. It stays zero until setDuration is called.
     */
    private int duration;
    private SharedAnimationListener listener;

    /**
     * Package-private. Only the wrapped animation's start and complete callbacks write it.
     */
    boolean running;

    public ClientAnimation() {
    }

    @Override
    @NotNull
    public SharedAnimation start() {
        this.animation.run(this.duration);
        return this;
    }

    @Override
    @NotNull
    public abstract SharedAnimation onUpdate(final double progress);

    @Override
    @NotNull
    public SharedAnimation setListener(final SharedAnimationListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    @NotNull
    public SharedAnimation setDuration(final int duration) {
        this.duration = duration;
        return this;
    }

    @Override
    @NotNull
    public abstract SharedAnimation clearStyles();

    @Override
    public boolean isRunning() {
        return this.running;
    }

}
