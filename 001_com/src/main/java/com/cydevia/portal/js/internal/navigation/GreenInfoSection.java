/*
 * Renders an info box: a div with a replaceable CSS class holds a one-row table. The first cell
 * shows a 16px info icon, and the second holds either a raw HTML string or the output of a child
 * widget. Styles come from a client bundle that is created lazily and whose stylesheet is injected
 * on first access.
 */
package com.cydevia.portal.js.internal.navigation;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;

public class GreenInfoSection extends HTMLJsContainerWidget {
    private static CssBundle CSSB;

    /**
     * Creates the bundle on the first call and injects its stylesheet once; later calls reuse the
     * cached bundle.
     */
    public static final CSS css() {
        if (CSSB == null) {
            CSSB = GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }

    protected interface CssBundle extends ClientBundle {
        @Source("GreenInfoSection.css")
        public CSS css();
    }

    public interface CSS extends CssResource {
        public String Css();

        public String Css2();
    }

    private String html;
    private IHTMLJsWidget content;
    /**
     * This initializer calls css(), so constructing any instance injects the stylesheet;
     * setCssClass replaces this default only if it is called before render.
     */
    private String cssClass = css().Css();

    public GreenInfoSection(String html) {
        this.html = html;
    }

    /**
     * The widget is registered as a child, and render later writes its output into the same
     * builder inside the text cell.
     */
    public GreenInfoSection(IHTMLJsWidget content) {
        this.content = content;
        registerChild(content);
    }

    public void setCssClass(String cssClass) {
        this.cssClass = cssClass;
    }

    @Override
    public void render(IHTMLJsBuilder builder) {
        builder.appendElementStart("div", cssClass, "white-space:normal;", null);
        builder.appendTable("2", "0", null, null);
        builder.appendHTML("<tr>");
        builder.appendElementStart("td", null, "vertical-align:top;padding-right:2px", null);
        builder.appendImage("/cydevia/ria/images/infoicon.gif", null, "width:16px;height:16px", null);
        builder.appendHTML("</td>");

        builder.appendElementStart("td", css().Css2(), null, null);
        // The string constructor leaves content null and the widget constructor leaves html null,
        // so each instance takes exactly one of these branches.
        if (html != null) {
            builder.appendHTML(html);
        } else {
            content.render(builder);
        }
        // Closes the td, tr, table and div opened above, in reverse order of opening.
        builder.appendHTML("</td></tr></table></div>");
    }

}
