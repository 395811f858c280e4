/*
 * Single div row that shows either given HTML or a localized loading text. Both render methods
 * write the div through the builder and keep the id it returns. getRow looks the element up by
 * that id on first use and caches it. setVisible and setText change the live element once it can
 * be found; before that they only store the state that the next render uses.
 */
package com.cydevia.portal.js.viewers.treetable;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.DivElement;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Style;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.shared.localization.Localization;

public class ResultCountRow extends HTMLJsContainerWidget {

    private static CssBundle CSSB;

    /**
     * Creates the style bundle on the first call and injects its stylesheet once; later calls
     * reuse it.
     */
    public static final CSS css() {
        if (CSSB == null) {
            CSSB = GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }

    protected interface CssBundle extends ClientBundle {
        @Source("ResultCountRow.css")
        CSS css();
    }

    public interface CSS extends CssResource {
        String Row();
    }

    private DivElement row;
    private String rowId;
    private String htmlText;

    @Override
    public void render(IHTMLJsBuilder b) {
        // Clearing the cached element makes getRow look up the div that this render emits, not a
        // stale one.
        row = null;
        rowId =
                b.appendElementStart("div", css().Row(), visible ? null : "display:none;", null, true, null);

        if (htmlText != null) {
            b.appendHTML(htmlText);
        } else {
            b.appendText(Localization.getString("definition.loadingBig"));
        }
        b.appendElementEnd("div");
    }

    @Override
    public void setVisible(final boolean visible) {
        super.setVisible(visible);
        if (getRow() != null) {
            getRow().getStyle().setDisplay(visible ? Style.Display.BLOCK : Style.Display.NONE);
        }
    }

    public DivElement getRow() {
        // If the div is not in the document yet, the lookup gives null, which stays cached as null
        // and is retried on the next call.
        if (row == null) {
            row = (DivElement) Document.get().getElementById(rowId);
        }
        return row;
    }

    @Override
    public Element getJDOM() {
        return null;
    }

    /**
     * To be used with dashboard panels only
     */
    public void renderForPanel(final IHTMLJsBuilder b) {
        row = null;
        rowId =
                b.appendElementStart("div", null, "white-space: normal;line-height:1.2;font-size:10px;width: 100px; color:#969696;" + (visible ? "" : "display:none;"), null,
                        true, null);

        if (htmlText != null) {
            b.appendHTML(htmlText);
        } else {
            b.appendText(Localization.getString("definition.loadingBig"));
        }
        b.appendElementEnd("div");
    }

    public void setText(String htmlText) {
        this.htmlText = htmlText;
        if (getRow() != null) {
            if (htmlText == null) {
                // Null text puts the row back to the loading message, escaped because it is
                // written as inner HTML.
                row.setInnerHTML(HTMLBuilder.escape2(Localization.getString("definition.loadingBig")));
            } else {
                row.setInnerHTML(htmlText);
            }
        }
    }

}
