/*
 * Shows an HTML tooltip in a popup after a hover delay and hides it when the mouse leaves or the
 * widget detaches. The two static fields are shared by every instance. One of them marks which
 * tooltip is pending and the other which is shown, so hovering a new widget replaces the previous
 * tooltip. show only records this instance and schedules showImpl. showImpl checks that the widget
 * is still attached and visible and the text is not blank, then fills and positions the popup.
 * Without a container, the popup's width is capped by maxWidth. With a container, the popup is
 * sized from the container's width and aligned to its left edge.
 */
package com.cydevia.alm.shared.widget.decorators;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.SharedAttachEventHandler;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedPopupPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SharedHtmlTooltip {
    @NotNull
    private final static String OVER = "over";
    /**
     * Static, so the fields are shared by all tooltips: the one on screen and the most recently
     * requested one.
     */
    private static SharedHtmlTooltip currentlyShown = null;
    private static SharedHtmlTooltip toBeShown = null;

    @NotNull
    private final UiContext context;
    @NotNull
    private final SharedWidget<?> widget;
    @NotNull
    private final SharedPopupPanel popupPanel;
    private String htmlTooltip;
    private int maxWidth = 250;
    private int showDelay = 300;
    private SharedWidget<?> container;

    public SharedHtmlTooltip(@NotNull UiContext context, @NotNull SharedWidget<?> widget) {
        this.context = context;
        this.widget = widget;
        this.popupPanel = context.create().composite().popupPanel().setStylePrimaryName("cydevia-htmlTooltip");
        addMouseOverHandlers();
        widget.addAttachListener(new SharedAttachEventHandler() {
            @Override
            public void onAttach() {
            }

            @Override
            public void onDetach() {
                hide();
            }
        });
    }

    @NotNull
    public SharedHtmlTooltip setTooltip(@Nullable String htmlTooltip) {
        this.htmlTooltip = htmlTooltip;
        if (StringUtils.isEmptyTrimmed(htmlTooltip)) {
            hide();
        }
        return this;
    }

    private void addMouseOverHandlers() {
        // Stopping propagation keeps the move from reaching an enclosing container's move handler,
        // which hides the tooltip.
        widget.addMouseMoveListener(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                if (!popupPanel.isShown()) {
                    show();
                }
                if (event != null) {
                    event.stopPropagation();
                }
            }
        });
        widget.addMouseOverListener(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                show();
            }
        });
        widget.addMouseOutListener(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                SharedHtmlTooltip.this.hide();
            }
        });
    }

    /**
     * Any mouse move that reaches the container hides a visible tooltip. Moves over the widget
     * itself are stopped before they get there.
     */
    @NotNull
    public SharedHtmlTooltip setContainer(@Nullable SharedWidget<?> container) {
        this.container = container;
        if (container != null) {
            container.addMouseMoveListener(new SharedEventHandler() {
                @Override
                public void handle(@Nullable SharedEvent event) {
                    if (popupPanel.isShown()) {
                        hide();
                    }
                }
            });
        }
        return this;
    }

    @NotNull
    public SharedHtmlTooltip setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
        return this;
    }

    /**
     * Every call schedules its own timeout, but each timeout shows whichever tooltip is pending
     * when it fires. Quickly hovering widget A and then widget B therefore shows only B, possibly
     * twice.
     */
    private void show() {
        toBeShown = this;
        context.browserProxy().scheduleTimeout(showDelay, new Runnable() {
            @Override
            public void run() {
                if (toBeShown != null) {
                    toBeShown.showImpl();
                }
            }
        });
    }

    /**
     * Returns early when this tooltip is already the one shown, so repeated timeouts do not
     * rebuild the popup.
     */
    private void showImpl() {
        if (widget.isStillAttached() && widget.isVisible() && !StringUtils.isEmptyTrimmed(htmlTooltip)) {
            if (currentlyShown != null) {
                if (currentlyShown == this) {
                    return;
                }
                currentlyShown.hide();
            }
            widget.addStyleDependentName(OVER);
            setContent(htmlTooltip);
            if (container != null) {
                popupPanel.setWidth(container.getClientWidth() - 20);
            } else {
                popupPanel.setStyleProperty("maxWidth", maxWidth + "px");
            }
            popupPanel.showRelativeTo(widget);
            if (container != null) {
                popupPanel.setStyleProperty("left", container.getAbsoluteLeft() + "px");
            }
            currentlyShown = this;
        } else {
            hide();
        }
    }

    /**
     * Clears the pending slot only if this instance holds it, so that hiding one tooltip does not
     * cancel another's scheduled show.
     */
    private void hide() {
        widget.removeStyleDependentName(OVER);
        popupPanel.hide();
        currentlyShown = null;
        if (toBeShown == this) {
            toBeShown = null;
        }
    }

    private void setContent(@NotNull String html) {
        popupPanel.setContent(
                context.create().composite().htmlPanel(html).setStylePrimaryName("cydevia-htmlTooltip-content"));
    }

    @Nullable
    public String getHtmlTooltip() {
        return htmlTooltip;
    }
}
