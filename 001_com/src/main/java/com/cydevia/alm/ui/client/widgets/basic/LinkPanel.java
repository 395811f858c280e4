package com.cydevia.alm.ui.client.widgets.basic;

import com.google.gwt.dom.client.AnchorElement;
import com.google.gwt.dom.client.Document;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.Widget;

/**
 * Panel whose content is wrapped in a link, so clicking anywhere on the content opens the URL.
 */
public class LinkPanel extends SimplePanel {

    public LinkPanel(Widget content, String url, String target) {
        // The panel's own element is the anchor, so the content widget sits inside the link.
        super(Document.get().createAnchorElement());
        setUrl(url);
        setTarget(target);
        setWidget(content);
    }

    private AnchorElement getAnchor() {
        return AnchorElement.as(getElement());
    }

    public void setUrl(String url) {
        // Null becomes an empty string, so the anchor always has an href.
        getAnchor().setHref(url != null ? url : "");
    }

    /**
     * Window the link opens in, e.g. "_self" or "_blank".
     */
    public void setTarget(String target) {
        // Null becomes an empty target, which HTML treats as the same window.
        getAnchor().setTarget(target != null ? target : "");
    }
}
