package com.cydevia.reina.web.shared.html;

/**
 * Builds widgets from a client-side representation supplied as a string or a hash/map.
 */
public interface IHTMLClientWidgetFactory {
    /**
     * creates a widget from JS (string) representation
     *
     * @param source string or hash/map
     */
    IHTMLWidget createWidget(Object source);
}
