/*
 * Click-handler registration shared by the rich-text editor and the rich-text preview.
 */
package com.cydevia.alm.shared.widget.input;

import org.jetbrains.annotations.NotNull;

public interface SharedRichTextHandlers {

    void addClickHandler(@NotNull final HtmlEventHandler handler);

}
