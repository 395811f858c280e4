/*
 * Wraps a GWT ScrollPanel as a SharedScrollPanel and maps the shared setters onto the panel and
 * its scrollable element. Three fields of the outer class hold the scrollbar policy: whether each
 * axis may show a bar, and whether bars are forced. Every change to an axis flag reapplies the
 * whole policy through the inner panel's setAlwaysShowScrollBars. That method turns the flags into
 * the overflow-x and overflow-y styles of the scrollable element.
 */
package com.cydevia.alm.client.widget.composite;

import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.google.gwt.user.client.ui.Widget;
import com.cydevia.alm.client.widget.AbstractClientWidget;
import com.cydevia.alm.client.widget.ClientWidget;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedScrollPanel;
import com.cydevia.reina.web.js.util.JSUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClientScrollPanel extends AbstractClientWidget<SharedScrollPanel> implements SharedScrollPanel, ClientWidget<SharedScrollPanel> {

    /**
     * Non-static inner subclass, so it can read and write the outer policy fields directly.
     */
    private final class ScrollPanelExt extends ScrollPanel {

        /**
         * The axis setters also call this, passing the stored alwaysShow back in. Example:
         * alwaysShow false, vertical allowed and horizontal not gives overflow-y auto and
         * overflow-x hidden.
         */
        public void setAlwaysShowScrollBars(boolean alwaysShow) {

            ClientScrollPanel.this.alwaysShow = alwaysShow;
            Style.Overflow defaultOverflow = alwaysShow ? Style.Overflow.SCROLL : Style.Overflow.AUTO;
            Style.Overflow horizontal = horizontalScrollbarCanBeVisible ? defaultOverflow : Style.Overflow.HIDDEN;
            Style.Overflow vertical = verticalScrollbarCanBeVisible ? defaultOverflow : Style.Overflow.HIDDEN;

            getScrollableElement().getStyle().setOverflowX(horizontal);
            getScrollableElement().getStyle().setOverflowY(vertical);
        }

        /**
         * Sets overflow-x directly and leaves the stored flags alone, so the next axis setter call
         * overwrites it.
         */
        public void setOverflowX(Style.Overflow overflow) {
            getScrollableElement().getStyle().setOverflowX(overflow);
        }

    }

    private boolean verticalScrollbarCanBeVisible = true;
    private boolean horizontalScrollbarCanBeVisible = true;
    private boolean alwaysShow = false;
    private ScrollPanelExt widget = new ScrollPanelExt();

    @Override
    @NotNull
    public Widget getGwtWidget() {
        return widget;
    }

    @Override
    @NotNull
    public SharedScrollPanel setContent(@Nullable SharedWidget<?> content) {
        widget.setWidget(content != null ? getGwtWidget(content) : null);
        return this;
    }

    @Override
    @NotNull
    public SharedScrollPanel setVerticalScrollbarCanBeVisible(boolean value) {
        // Stores the flag first, then reapplies the policy with the unchanged alwaysShow, so both
        // axes are recomputed together.
        this.verticalScrollbarCanBeVisible = value;
        widget.setAlwaysShowScrollBars(alwaysShow);
        return this;
    }

    @Override
    @NotNull
    public SharedScrollPanel setHorizontalScrollbarCanBeVisible(boolean value) {
        this.horizontalScrollbarCanBeVisible = value;
        widget.setAlwaysShowScrollBars(alwaysShow);
        return this;
    }

    @Override
    @NotNull
    public SharedScrollPanel setOverflowX(Style.Overflow overflow) {
        widget.setOverflowX(overflow);
        return this;
    }

    @Override
    @NotNull
    public SharedScrollPanel setHorizontalScrollPosition(int position) {
        widget.setHorizontalScrollPosition(position);
        return this;
    }

    @Override
    @NotNull
    public SharedScrollPanel setVerticalScrollPosition(int position) {
        widget.setVerticalScrollPosition(position);
        return this;
    }

    /**
     * The parameter shadows the widget field and must be a ClientWidget, or the cast throws
     * ClassCastException. JSUtil scrolls using the DOM elements of this panel and of the target.
     */
    @Override
    public void scrollIntoView(@NotNull SharedWidget<?> widget) {
        JSUtil.scrollTo(getGwtWidget().getElement(), ((ClientWidget<?>) widget).getGwtWidget().getElement());
    }

}
