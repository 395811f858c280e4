/*
 * Joins the public HtmlNode type with the internal parent and index hooks.
 */
package com.cydevia.alm.shared.html.impl;

import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;

public interface InternalHtmlNode extends HtmlNode, InternalModelNode<HtmlNode, HtmlElement> {
    
}
