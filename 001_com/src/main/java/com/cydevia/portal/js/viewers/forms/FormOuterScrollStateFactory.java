/*
 * Captures a preview form's scroll position so it can be put back later. create reads the
 * scrolling area's top and left offsets and returns an object whose restore writes them back to
 * that same element. It returns null when the form has no scrolling area.
 */
package com.cydevia.portal.js.viewers.forms;

import com.google.gwt.dom.client.DivElement;
import com.cydevia.alm.shared.widget.input.OuterScrollState;
import com.cydevia.alm.shared.widget.input.OuterScrollStateFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FormOuterScrollStateFactory implements OuterScrollStateFactory {
    @NotNull
    private final PreviewForm form;

    public FormOuterScrollStateFactory(@NotNull PreviewForm form) {
        this.form = form;
    }

    @Nullable
    @Override
    public OuterScrollState create() {
        final DivElement scrollingArea = form.getScrollingArea();
        if (scrollingArea == null) {
            return null;
        }
        // The offsets are read once, at create time, so restore returns to this moment's position
        // even if the area scrolls in between.
        final int scrollTop = scrollingArea.getScrollTop();
        final int scrollLeft = scrollingArea.getScrollLeft();
        return new OuterScrollState() {
            @Override
            public void restore() {
                scrollingArea.setScrollTop(scrollTop);
                scrollingArea.setScrollLeft(scrollLeft);
            }
        };
    }
}
