/*
 * Fades a client widget between two opacity values. It writes a style on each progress callback
 * and removes it in clearStyles. Both methods branch on the same IE8 check: they use the filter
 * properties there and the standard opacity property elsewhere, so the branch that writes a style
 * is the one that clears it. The widget must be set before the animation runs.
 */
package com.cydevia.alm.client.widget.animation;

import com.cydevia.alm.client.widget.ClientWidget;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.animation.SharedAnimation;
import com.cydevia.alm.shared.widget.animation.SharedOpacityAnimation;
import com.cydevia.alm.ui.client.CydeviaGWTUtil;

import org.jetbrains.annotations.NotNull;

public class ClientOpacityAnimation extends ClientAnimation implements SharedOpacityAnimation  {

    private ClientWidget<?> widget;

    private float from;
    private float to;


    @Override
    @NotNull
    public SharedOpacityAnimation setWidget(@NotNull final SharedWidget<?> widget) {
        this.widget = (ClientWidget<?>) widget;
        return this;
    }


    @Override
    @NotNull
    public SharedOpacityAnimation setFrom(final float opacity) {
        this.from = opacity;
        return this;
    }

    @Override
    @NotNull
    public SharedOpacityAnimation setTo(final float opacity) {
        this.to = opacity;
        return this;
    }

    @Override
    @NotNull
    public SharedAnimation onUpdate(final double progress) {

        // The difference is recomputed on every frame rather than cached, so a setFrom or setTo
        // call takes effect mid-run. Example: from 0.2 to 1.0 at progress 0.25 gives 0.2 + 0.8 *
        // 0.25 = 0.4.
        final float addOpacity = this.to - this.from;
        final float newOpacity = this.from + (float) (addOpacity * progress);


        if (CydeviaGWTUtil.isIE8()) {
            // The filter forms take a percentage, so 0.4 becomes 40. The filter value truncates it
            // to an int, while the MsFilter string concatenates the float product.
            this.widget.getGwtWidget().getElement().getStyle().setProperty("MsFilter", "\"progid:DXImageTransform.Microsoft.Alpha(Opacity="+ newOpacity * 100 + ")\"");
            this.widget.getGwtWidget().getElement().getStyle().setProperty("filter", "alpha(opacity=" + ((int) (newOpacity * 100)) + ")");
        } else {
            this.widget.getGwtWidget().getElement().getStyle().setProperty("opacity", String.valueOf(newOpacity));
        }

        return this;
    }

    @Override
    @NotNull
    public SharedAnimation clearStyles() {

        if (CydeviaGWTUtil.isIE8()) {
            this.widget.getGwtWidget().getElement().getStyle().clearProperty("MsFilter");
            this.widget.getGwtWidget().getElement().getStyle().clearProperty("filter");
        } else {
            this.widget.getGwtWidget().getElement().getStyle().clearProperty("opacity");
        }

        return this;
    }

}
