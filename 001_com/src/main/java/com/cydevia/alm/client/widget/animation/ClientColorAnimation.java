/*
 * Animates one or more CSS color properties of a client widget from one RGBA color to another. The
 * setters only store the widget, the two colors and the property names. On each progress callback,
 * onUpdate interpolates every channel linearly and writes the same rgb string to each listed
 * property; clearStyles removes those properties again. Every setter must run before the animation
 * starts, because onUpdate and clearStyles use these fields without null checks.
 */
package com.cydevia.alm.client.widget.animation;

import com.cydevia.alm.client.widget.ClientWidget;
import com.cydevia.alm.client.widget.utils.RGBAColor;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.animation.SharedColorAnimation;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ClientColorAnimation extends ClientAnimation implements SharedColorAnimation {

    private ClientWidget<?> widget;
    private RGBAColor from;
    private RGBAColor to;
    private List<String> styleProperties;
    /**
     * Holds the per-channel difference to minus from. It is computed lazily on the first update
     * and then cached, so changing either color afterwards does not refresh it.
     */
    private RGBAColor addColor;

    public ClientColorAnimation() {
        super();

    }

    @Override
    @NotNull
    public SharedColorAnimation setWidget(@NotNull final SharedWidget<?> widget) {
        this.widget = (ClientWidget<?>) widget;
        return this;
    }

    @Override
    @NotNull
    public SharedColorAnimation setFromColor(@NotNull final RGBAColor color) {
        this.from = color;
        return this;
    }

    @Override
    @NotNull
    public SharedColorAnimation setToColor(@NotNull final RGBAColor color) {
        this.to = color;
        return this;
    }

    @Override
    @NotNull
    public SharedColorAnimation setStyleProperties(@NotNull final String... styleProperties) {
        this.styleProperties = Arrays.asList(styleProperties);
        return this;
    }

    @Override
    @NotNull
    public SharedColorAnimation onUpdate(final double progress) {
        if (this.addColor == null) {
            this.addColor = new RGBAColor(this.to.getR() - this.from.getR(), this.to.getG() - this.from.getG(), this.to.getB() - this.from.getB(), this.to.getA() - this.from.getA());
        }

        // Example: a red channel going from 0 to 255 at progress 0.3 gives 0 + (int) (255 * 0.3) =
        // 0 + (int) 76.5 = 76. The int cast truncates toward zero, while alpha keeps the float
        // product.
        final RGBAColor newColor =
                new RGBAColor(this.from.getR() + (int) (this.addColor.getR() * progress), this.from.getG() + (int) (this.addColor.getG() * progress),
                        this.from.getB() + (int) (this.addColor.getB() * progress), this.from.getA() + (float) (this.addColor.getA() * progress));

        for (final String styleProperty : this.styleProperties) {
            this.widget.getGwtWidget().getElement().getStyle().setProperty(styleProperty, newColor.toRgb());
        }

        return this;
    }

    @Override
    @NotNull
    public SharedColorAnimation clearStyles() {
        for (final String styleProperty : this.styleProperties) {
            this.widget.getGwtWidget().getElement().getStyle().clearProperty(styleProperty);
        }

        return this;
    }
}
