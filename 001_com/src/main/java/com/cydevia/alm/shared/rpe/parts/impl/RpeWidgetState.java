/*
 * Stores a widget element as its outer HTML string at construction, and later rebuilds a fresh
 * RpeWidgetElementDelegate from that string inside a read-only transaction.
 */
package com.cydevia.alm.shared.rpe.parts.impl;

import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.html.HtmlNode;

import org.jetbrains.annotations.NotNull;

public final class RpeWidgetState extends RpeWidgetBookmark {
    
    private String html;
    
    RpeWidgetState(@NotNull RpeWidgetElementDelegate delegate) {
        super(delegate);
        html = delegate.getElement().getOuterHtml();
    }
    
    @SuppressWarnings("unused")
    private RpeWidgetState() {
        super();
    }

    @NotNull
    public RpeWidgetElementDelegate get(@NotNull InternalReadOnlyTransaction transaction) {
        // The trimmed string is parsed and its first node is used as the element, so the stored
        // HTML must begin with the widget element; inline comes from the bookmark superclass.
        StrictList<HtmlNode> nodes = transaction.documents().parseHtmlFragment(html.trim());
        return new RpeWidgetElementDelegate(nodes.get(0).asElement(), inline);
    }            
}
