/*
 * Gets and sets an element's inner HTML as one string.
 */
package com.cydevia.alm.shared.rt.actions.table;

import com.google.gwt.dom.client.Element;

import org.jetbrains.annotations.Nullable;

class TableElementHtmlAccessor implements TableElementContentAccessor<Element, String> {

    @Nullable
    public String getContent(@Nullable Element element) {
        return element != null ? element.getInnerHTML() : null;
    }

    /**
     * A null element is ignored, and null content is written as an empty string, so it clears the
     * element.
     */
    public void setContent(@Nullable Element element, @Nullable String content) {
        if (element != null) {
            if (content == null) {
                content = "";
            }
            element.setInnerHTML(content);
        }
    }

}
