/*
 * Extends a public HTML element with the internal parent and index hooks plus layout metrics,
 * computed style and a completeness flag.
 */
package com.cydevia.alm.shared.html.impl;

import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.style.HtmlStyle;

import org.jetbrains.annotations.NotNull;

public interface InternalHtmlElement extends HtmlElement, InternalModelNode<HtmlNode, HtmlElement> {
    int getAbsoluteTop();

    int getAbsoluteBottom();

    int getOffsetHeight();

    int getOffsetWidth();

    int getClientHeight();

    int getClientWidth();

    @NotNull
    HtmlStyle getComputedStyle();

    boolean isComplete();
}
