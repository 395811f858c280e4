package com.cydevia.alm.shared.rpe.parts.impl;

import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.rpe.RpeEventContext;
import com.cydevia.alm.shared.util.StringUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Points at a widget element of the page by its element id, so the widget can be found again in
 * a later event context. Two bookmarks of the same element are equal.
 */
public class RpeWidgetBookmark {

    @Nullable
    protected String elementId;

    protected boolean inline;

    RpeWidgetBookmark(@NotNull RpeWidgetElementDelegate delegate) {
        // The id is read once, here. A widget without an id is never found again, and one whose id
        // changes later is not found either.
        this.elementId = delegate.getElement().getId();
        this.inline = delegate.isInline();
    }

    protected RpeWidgetBookmark() {
    }

    /**
     * Returns null when the element has no id or is no longer in the page.
     */
    @Nullable
    public RpeWidgetElementDelegate get(@NotNull RpeEventContext context) {
        if (StringUtils.isEmptyTrimmed(elementId)) {
            return null;
        }
        HtmlElement element = context.getElementById(elementId);
        // Each call builds a new delegate, so results of separate calls are not the same object.
        // The inline flag comes from when the bookmark was taken.
        return element != null ? new RpeWidgetElementDelegate(element, inline) : null;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // getClass() rather than instanceof, so a subclass bookmark never equals a plain one, even
        // for the same element.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        RpeWidgetBookmark other = (RpeWidgetBookmark) obj;
        return inline == other.inline && (elementId == null ? other.elementId == null : elementId.equals(other.elementId));
    }

    @Override
    public int hashCode() {
        // The hash uses the same two fields as equals.
        return (elementId == null ? 0 : elementId.hashCode()) * 31 + (inline ? 1 : 0);
    }
}
