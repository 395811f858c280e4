package com.cydevia.reina.web.shared.html;

/**
 * Refers to JS widget
 */
public interface IHTMLWidget {
    /**
     * renders itself to specified builder
     *
     * @param builder builder instance
     */
    void render(IHTMLBuilder builder);
}
