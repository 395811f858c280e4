package com.cydevia.alm.shared.widget.button;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.widget.CanBeEnabled;
import com.cydevia.alm.shared.widget.SharedWidget;

import org.jetbrains.annotations.NotNull;

/**
 * A paragraph consisting of html-content and styled hyperlink.
 */
public interface SharedParagraphWithLink extends SharedWidget<SharedParagraphWithLink>, CanBeEnabled<SharedParagraphWithLink> {
    /**
     * The default style of a paragraph with a link.
     */
    @NotNull
    String PARAGRAPH_WITH_LINK_STYLE = "cydevia-paragraphWithLink";

    /**
     * Sets html content of the paragraph.
     *
     * @param html The new content in html-format.
     *
     * @return this instance.
     */
    @NotNull
    SharedParagraphWithLink setHtml(String html);
    
    /**
     * Adds a click-handler.
     *
     * @param clickHandler A handler which handles mouse clicks on the link (can't be null).
     *
     * @return this instance.
     */
    @NotNull
    SharedParagraphWithLink addLinkClickHandler(@NotNull SharedEventHandler clickHandler);
}
