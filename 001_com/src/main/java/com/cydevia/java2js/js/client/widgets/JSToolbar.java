/*
 * A toolbar rendered as a one-row table inside a div. Controls added with addControl come first,
 * each in its own cell. Next comes a blank cell that stretches, and then the widgets added with
 * addWidget, which sit at the right end. render records the ids of the div and the blank cell.
 * getJDOM finds the div and caches it, and appendChild and setVisible touch the live DOM only once
 * that div is found. The CSS class and custom widths are read during render, so changes take
 * effect on the next render.
 */
package com.cydevia.java2js.js.client.widgets;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.DivElement;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.Style;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.HTMLJsWidget;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.js.widgets.toolbar.IControlContainer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JSToolbar extends HTMLJsContainerWidget implements IControlContainer {

    /**
     * Every toolbar writes this same string as its table id.
     */
    private static final String UI_TOOLBAR = "_ui_toolbar";

    private static CssBundle CSSB;

    public interface CSS extends CssResource {
        String Css();

        String CssTwoLine();

        String CssNoBackground();

        String Button();
    }

    protected interface CssBundle extends ClientBundle {
        @Source("JSToolbar.css")
        CSS css();
    }

    public static final CSS css() {
        if (CSSB == null) {
            CSSB = GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }

    /**
     * Kept in the order they were added and rendered left of the blank cell.
     */
    private List<IHTMLJsWidget> controls = new ArrayList<IHTMLJsWidget>();
    /**
     * The width string is appended to the cell's style; for example, "120px" gives
     * "...;width:120px". Only controls passed to addControl are affected.
     */
    private Map<IHTMLJsWidget, String> controlsWithCustomWidth = new HashMap<IHTMLJsWidget, String>();
    private List<HTMLJsWidget> widgets = new ArrayList<HTMLJsWidget>();

    private String divId;
    private DivElement div;

    private String cssClass;

    private String blankSpaceId;

    /**
     * Applied at render as display:none, and also to the live div by setVisible.
     */
    protected boolean visible = true;

    @Override
    public void render(IHTMLJsBuilder builder) {
        // Clears the cached div so getJDOM finds the element created by this render.
        div = null;
        String style = visible ? "" : "display:none";
        divId = builder.appendElementStart("div", cssClass != null ? cssClass : css().Css(), style, null, true, null);
        builder.appendElementStart("table", "cydevia-JSToolbar-Table", "width:100%;height:100%", "id=\"" + UI_TOOLBAR + "\"");
        builder.appendElementStart("tr", null, null, null);
        for (IHTMLJsWidget control : controls) {
            String controlContainerStyle = "white-space:nowrap;vertical-align:middle";
            String width = controlsWithCustomWidth.get(control);
            if (width != null) {
                controlContainerStyle += ";width:" + width;
            }
            builder.appendElementStart("td", null, controlContainerStyle, null);
            control.render(builder);
            builder.appendElementEnd("td");
        }
        // The 100% width takes up the space left over, which pushes the widgets to the right;
        // appendChild inserts nodes here.
        blankSpaceId = builder.appendElementStart("td", null, "width:100%;white-space:nowrap", null, true, null);
        builder.appendElementEnd("td");
        for (HTMLJsWidget child : widgets) {
            builder.appendElementStart("td", null, "white-space:nowrap", null);
            child.render(builder);
            builder.appendElementEnd("td");
        }
        builder.appendElementEnd("tr");
        builder.appendElementEnd("table");
        builder.appendElementEnd("div");
    }

    @Override
    public void addControl(IHTMLJsWidget control) {
        // Controls are both listed for rendering and registered as children; addWidget does the
        // same for the right-hand group.
        controls.add(control);
        registerChild(control);
    }

    public void addWidget(HTMLJsWidget widget) {
        widgets.add(widget);
        registerChild(widget);
    }

    public void setCssClass(String cssClass) {
        this.cssClass = cssClass;
    }

    public void appendChild(Node child) {
        // Does nothing until the div is in the document. Appended nodes are not kept, so a later
        // render drops them.
        if (getJDOM() != null) {
            Document.get().getElementById(blankSpaceId).appendChild(child);
        }
    }

    @Override
    public Element getJDOM() {
        // Only a found element is cached, so a miss is retried on the next call.
        if (div == null) {
            div = (DivElement) Document.get().getElementById(divId);
        }
        return div;
    }

    @Override
    public void setVisible(boolean v) {
        // The flag is kept for the next render, and the live div's display is switched between
        // block and none.
        visible = v;
        if (getJDOM() != null) {
            ((DivElement) getJDOM()).getStyle().setDisplay(v ? Style.Display.BLOCK : Style.Display.NONE);
        }
    }

    /**
     * Can be set before or after addControl, since the map is read only during render.
     */
    public void setWidth(IHTMLJsWidget control, String width) {
        controlsWithCustomWidth.put(control, width);
    }

}
