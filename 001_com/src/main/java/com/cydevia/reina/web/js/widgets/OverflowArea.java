/*
 * Wraps either a child widget or a raw HTML string in a single div. The div's width, height and
 * CSS overflow value come from fields. render writes the div with a builder-generated id, and
 * getArea later finds it in the document by that id and caches it. The setters always update the
 * stored fields, and they also update the live element once it exists. Because of this, a change
 * takes effect immediately after rendering and at the next render before it.
 */
package com.cydevia.reina.web.js.widgets;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.DivElement;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.Style;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.cydevia.reina.web.js.dom.JSContext;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;

public class OverflowArea extends HTMLJsContainerWidget {
    private static CssBundle CSSB = null;

    public static final OverflowArea.CSS css() {
        if (OverflowArea.CSSB == null) {
            OverflowArea.CSSB = GWT.create(OverflowArea.CssBundle.class);
            OverflowArea.CSSB.css().ensureInjected();
        }
        return OverflowArea.CSSB.css();
    }

    /**
     * Reset to null on every render, because each render produces a new id.
     */
    protected DivElement area;
    protected String areaId;
    /**
     * Inserted verbatim into the inline style.
     */
    protected String overflow; // visible | hidden | scroll | auto | inherit
    protected String cssClass;
    protected int width;
    protected int height;

    protected IHTMLJsWidget oldWidget;
    protected String contentHTML;

    public OverflowArea(HTMLJsWidget content, String overflow) {
	this.overflow = overflow;
	oldWidget = content;
	if (oldWidget != null) {
	    registerChild(oldWidget);
	}
	// Default class; setCssClasses can replace it.
	cssClass = OverflowArea.css().Css();
    }

    /**
     * A zero width or height is left out so the div sizes naturally. Example: width 200, height 0,
     * overflow "auto" gives "width:200px;overflow:auto;". A widget takes priority over
     * contentHTML.
     */
    @Override
    public void render(IHTMLJsBuilder builder) {
	String style = "";

	if (width != 0) {
	    style = style + "width:" + width + "px;";
	}

	if (height != 0) {
	    style = style + "height:" + height + "px;";
	}

	style = style + "overflow:" + overflow + ";";
	area = null;
	areaId = builder.appendElementStart("div", cssClass, style, null, true,
		null);

	if (oldWidget != null) {
	    oldWidget.render(builder);
	} else if (contentHTML != null) {
	    builder.appendHTML(contentHTML);
	}
	builder.appendElementEnd("div");
    }

    /**
     * Returns null until the rendered markup is in the document; after that, the element is
     * cached.
     */
    private Element getArea() {
	if (area == null) {
	    area = (DivElement) Document.get().getElementById(areaId);
	}
	return area;
    }

    public void setCssClasses(String cssClass) {
	this.cssClass = cssClass;
	if (getArea() != null) {
	    getArea().setClassName(cssClass);
	}
    }

    /**
     * Before the area is in the document, only registration changes and the content appears at the
     * next render.
     */
    public void setContent(IHTMLJsWidget content) {
	if (oldWidget != null) {
	    unRegisterChild(oldWidget);
	}
	oldWidget = content;
	registerChild(content);
	if (getArea() != null) {
	    IHTMLJsBuilder builder = new HTMLBuilder();
	    content.render(builder);
	    getArea().setInnerHTML(builder.toString());
	    fireSizeChangedOnChildren();

	    // Contents may not be there yet, scaled image sizes may not be
	    // available
	    JSContext.setJSTimeout(new IJSCallback() {

		@Override
		public void callBack() {
		    if (!isRegisteredWithParents()) {
			return;
		    }
		    fireSizeChangedOnChildren();
		}
	    }, 500);
	}
    }

    /**
     * Expects the area to already be in the document.
     */
    public void addRootObject(Node content) {
	getArea().appendChild(content);
    }

    /**
     * Negative values are ignored. A stored 0 is left out at the next render, but the live element
     * is set to 0px.
     */
    public void setWidth(int width) {
	if (width >= 0) {
	    this.width = width;
	    if (getArea() != null) {
		getArea().getStyle().setWidth(width, Style.Unit.PX);
	    }
	}
    }

    public void setHeight(int height) {
	if (height >= 0) {
	    this.height = height;
	    if (getArea() != null) {
		getArea().getStyle().setHeight(height, Style.Unit.PX);
	    }
	}
    }

    @Override
    public Element getJDOM() {
        return getArea();
    }

    public static interface CSS extends CssResource {
	public String Css();

    }

    protected static interface CssBundle extends ClientBundle {
	@Source("OverflowArea.css")
	public OverflowArea.CSS css();
    }

    /**
     * Drops the child widget so the next render uses the HTML string instead.
     */
    public void setHTMLContent(String html) {
	if (oldWidget != null) {
	    unRegisterChild(oldWidget);
	}
	oldWidget = null;
	contentHTML = html;
	if (getArea() != null) {
	    getArea().setInnerHTML(html);
	}
    }
}
