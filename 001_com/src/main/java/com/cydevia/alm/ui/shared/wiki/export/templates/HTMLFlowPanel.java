/*
 * Lays out widgets in a div of fixed width. Each added child is wrapped in a container with the
 * default tile class, registered with this panel and rendered at once into an internal HTML
 * buffer; render later copies that buffer out inside the div.
 */
package com.cydevia.alm.ui.shared.wiki.export.templates;

import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class HTMLFlowPanel extends HTMLJsContainerWidget {

    private HTMLBuilder builder;
    private String width;
    /**
     * Holds each added child once, in no set order.
     */
    public Set<IHTMLJsWidget> children;

    public HTMLFlowPanel() {
        this("100%");
    }

    public HTMLFlowPanel(String width) {
        // A width containing % is kept as is; any other value gets px, so "300" becomes "300px".
        this.width = width.contains("%") ? width : width + "px";
        builder = new HTMLBuilder(this);
        children = new HashSet<>();
    }

    @Override
    public void render(IHTMLJsBuilder jsBuilder) {
        jsBuilder.appendElementStart("div", null, "width: " + width, null);
        // Writes whatever the buffer holds at this moment, so children added after a render appear
        // only on a later render.
        jsBuilder.appendHTML(builder.toString());
        jsBuilder.appendElementEnd("div");
    }

    public void addChild(IHTMLJsWidget child) {
        HTMLContainer container = new HTMLContainer();
        container.setContent(child);
        container.setCssClass(HTMLExporterViewItem.css2().defaultClass());
        builder.getParentWidget().registerChild(container);
        container.render(builder);
        children.add(child);
    }

    /**
     * Unregisters the children and empties the buffer, so the next render draws an empty div.
     */
    public void removeChildren() {
        unRegisterChildren();
        builder.clear();
    }

    public Collection<IHTMLJsWidget> getChilds() {
        return Collections.unmodifiableCollection(children);
    }
}
