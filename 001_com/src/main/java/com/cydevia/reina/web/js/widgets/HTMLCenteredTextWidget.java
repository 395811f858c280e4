/*
 * Renders text centred both ways by emitting a one-cell table sized to fill its parent. The cell
 * carries the given CSS class, which defaults to the basic font class.
 */
package com.cydevia.reina.web.js.widgets;

import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.SpanElement;
import com.cydevia.reina.web.js.css.CssFonts;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;

public class HTMLCenteredTextWidget extends HTMLJsWidget {

    private String text;
    private SpanElement container;
    private String containerId;
    private String className;

    /**
     * Constructor
     * 
     * @param text
     *            the text to be centered
     */
    public HTMLCenteredTextWidget(String text) {
        this(text, CssFonts.css().basic());
    }

    public HTMLCenteredTextWidget(String text, String className) {
        this.text = text;
        this.className = className;
    }

    @Override
    public Element getJDOM() {
        if (container == null) {
            container = (SpanElement) Document.get().getElementById(containerId);
        }
        return container;
    }

    @Override
    public void render(IHTMLJsBuilder htmlJsBuilder) {
        // Each render yields a new id, so the cached element is dropped and getJDOM looks it up
        // again once the HTML is in the document.
        container = null;
        containerId =
                htmlJsBuilder.appendTable("0", "0", null, "width:100%;height:100%", true,
                        null);
        // The row and all closing tags are written as raw HTML, so the table opened by appendTable
        // has to be closed here by hand.
        htmlJsBuilder.appendHTML("<tr>");
        htmlJsBuilder.appendCellStart(null, null, "center", "middle", className != null ? className : null,
                null);
        htmlJsBuilder.appendText(text);
        htmlJsBuilder.appendHTML("</td></tr></table>");
    }
}
