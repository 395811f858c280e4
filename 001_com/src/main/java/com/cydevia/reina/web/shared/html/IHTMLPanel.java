package com.cydevia.reina.web.shared.html;

/**
 * Refer to JS panel widget
 */
public interface IHTMLPanel extends IHTMLWidget {

    /**
     * Sets the heading text shown by the panel.
     */
    void setTitle(String title);

    /**
     * replace content
     *
     * @param content html widget
     */
    void setContent(IHTMLWidget content);

    /**
     * expand or minimize panel
     *
     * @param expanded flag
     */
    void setExpanded(boolean expanded);
}
