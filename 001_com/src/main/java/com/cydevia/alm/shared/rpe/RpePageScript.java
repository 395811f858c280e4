/*
 * Wraps the pre element with a fixed id that holds a page script's text inside an HTML node tree.
 * Static helpers recognize, find and create that element, and an instance reads and replaces its
 * inner text. A node counts as the script element only if it is a pre element and its id equals
 * ELEMENT_ID.
 */
package com.cydevia.alm.shared.rpe;

import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.html.HtmlTagSelector;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RpePageScript {
    
    public static final String ELEMENT_ID = "cydevia-rp-page-script";
    
    @NotNull
    private HtmlElement element;

    public RpePageScript(@NotNull HtmlElement element) {
        super();
        this.element = element;
    }
    
    @NotNull
    public String getScript() {
        return element.getInnerText();
    }
    
    public void setScript(@Nullable String value) {
        element.setInnerText(value);
    }
    
    /**
     * Both checks must pass: a pre with another id, or another element carrying this id, is not
     * treated as the script element.
     */
    public static boolean is(@NotNull HtmlNode node) {
        if (node.is().pre() && ELEMENT_ID.equals(node.getId())) {
            return true;
        }
        return false;
    }
    
    @Nullable
    public static HtmlElement findElement(@NotNull StrictList<HtmlNode> childNodes) {
        // Scans from the last child to the first, so if several children match, the one nearest
        // the end is returned; an empty list or no match gives null.
        for (int i = childNodes.size() - 1 ; i >= 0; i--) {
            HtmlNode childNode = childNodes.get(i);
            if (is(childNode)) {
                return childNode.asElement();
            }
        }
        return null;
    }
    
    @NotNull
    public static HtmlElement createElement(@NotNull HtmlTagSelector<HtmlElement> sig) {
        HtmlElement newElement = sig.pre();
        newElement.setId(ELEMENT_ID);
        return newElement;
    }
    
}
