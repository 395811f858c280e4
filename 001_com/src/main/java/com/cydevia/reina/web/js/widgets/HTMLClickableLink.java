package com.cydevia.reina.web.js.widgets;

import com.cydevia.reina.web.js.util.IJSEventHandler;

/**
 * A clickable link
 */
public class HTMLClickableLink extends HTMLContainer {

    /**
     * Constructor
     * 
     * @param html
     *            Content of link
     */
    public HTMLClickableLink(String html) {
        // The default look is an underlined, non-wrapping black link with a pointer cursor.
        setStyles("height:auto;" +
                "text-decoration:underline;" +
                "cursor:pointer;" +
                "color:black;" +
                "font-weight:normal;" +
                "white-space:nowrap;");
        setHTMLContent(html);
    }

    /**
     * Constructor
     * 
     * @param html
     *            Content of link
     * @param styles
     *            Styles of link's container
     */
    public HTMLClickableLink(String html, String styles) {
        setStyles(styles);
        setHTMLContent(html);
    }

    /**
     * Constructor
     * 
     * @param html
     *            Content of link
     * @param clickHandler
     *            Handler for mouse click
     * @param styles
     *            Styles for container
     */
    public HTMLClickableLink(String html, IJSEventHandler clickHandler, String styles) {
        this(html, styles);
        setClickHandler(clickHandler);
    }

    /**
     * Constructor
     * 
     * @param html
     *            Content of link
     * @param clickHandler
     *            Handler for mouse click
     * @param span
     *            Inline style
     * @param styles
     *            Styles for container
     */
    public HTMLClickableLink(String html,
            IJSEventHandler clickHandler, boolean span, String styles) {
        this(html, clickHandler, styles);
        // span is set after the chained constructors, so the style and click handler are already
        // in place.
        this.span = span;
    }

    /**
     * Constructor
     * 
     * @param html
     *            Content of link
     * @param clickHandler
     *            Handler for mouse click
     */
    public HTMLClickableLink(String html, IJSEventHandler clickHandler) {
        this(html);
        setClickHandler(clickHandler);
    }

    /**
     * Constructor
     * 
     * @param html
     *            Content of link
     * @param clickHandler
     *            Handler for mouse click
     * @param span
     *            Inline style
     */
    public HTMLClickableLink(String html, IJSEventHandler clickHandler, boolean span) {
        this(html, clickHandler);
        this.span = span;
    }

}
