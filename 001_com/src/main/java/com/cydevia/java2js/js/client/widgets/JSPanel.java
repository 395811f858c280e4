/*
 * A panel made of an optional title bar, a content area and an optional footer, placed in the top,
 * middle and bottom regions of a border layout. The constructor builds the whole structure, and
 * render only writes out the composite. setTitle relies on a title having been given at
 * construction, and setFooterHTML does nothing when the panel has no footer.
 */
package com.cydevia.java2js.js.client.widgets;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.js.widgets.JSBorderLayout;
import com.cydevia.reina.web.js.widgets.TitleArea;
import com.cydevia.reina.web.shared.layouts.BorderLayout;

public class JSPanel extends HTMLJsContainerWidget {

    private static CssBundle CSSB;

    public interface CSS extends CssResource {
        String Composite();

        String CompositeBorder();

        String Footer();
    }

    protected interface CssBundle extends ClientBundle {
        @Source("JSPanel.css")
        CSS css();
    }

    public static final CSS css() {
        if (CSSB == null) {
            CSSB = GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }

    private TitleArea titleArea;
    private HTMLContainer contentArea;
    private HTMLComposite composite;
    private HTMLContainer footerArea;

    /**
     * An explicit cssClass takes priority; otherwise withBorder picks the style. For example,
     * (cssClass null, withBorder true) uses CompositeBorder, and (null, false) uses Composite.
     */
    public JSPanel(String title, IHTMLJsWidget content, boolean withFooter, boolean withBorder, String cssClass) {
        contentArea = new HTMLContainer();
        if (content != null) {
            contentArea.setContent(content);
        }
        composite = new HTMLComposite();
        composite.setLayout(new JSBorderLayout(cssClass != null ? cssClass : (withBorder ? css().CompositeBorder() : css().Composite()), null));
        // With a null title, titleArea stays null, so setTitle can only be called on panels built
        // with a title.
        if (title != null) {
            titleArea = new TitleArea(title, false);
            composite.addChild(titleArea, new BorderLayout.Data("top", null, "height:27px"));
        }
        composite.addChild(contentArea, new BorderLayout.Data("middle", null, null));
        if (withFooter) {
            footerArea = new HTMLContainer();
            // The footer region gets the Footer class, and the title region gets a fixed 27px
            // height.
            composite.addChild(footerArea, new BorderLayout.Data("bottom", css().Footer(), null));
        }
        // The composite is the only registered child, and render draws only the composite.
        registerChild(composite);
    }

    public void setTitle(String title) {
        titleArea.setTitle(title);
    }

    public void setContent(IHTMLJsWidget content) {
        // Unlike setTitle, this works on every panel, because contentArea is always created.
        contentArea.setContent(content);
    }

    public void setFooterHTML(String html) {
        // Footer HTML is dropped when the panel was built without a footer.
        if (footerArea != null) {
            footerArea.setHTMLContent(html);
        }
    }

    @Override
    public void render(IHTMLJsBuilder builder) {
        composite.render(builder);
    }

}
