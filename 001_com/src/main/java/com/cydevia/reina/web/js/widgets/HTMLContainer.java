/*
 * Renders a div or span wrapper whose content is either a child widget or a raw HTML string, and
 * keeps the live DOM element in step afterwards. render writes the markup through the builder and
 * keeps the element id the builder returns. getContainer later turns that id into the element,
 * once the markup is in the document. The content, class and visibility setters store the new
 * value and, when the element already exists, change it directly. Event handlers are registered on
 * the widget and handed to the builder as references when the start tag is written.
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
import com.google.gwt.user.client.Event;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.HandlerReference;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSEventHandler;

import java.util.ArrayList;

public class HTMLContainer extends HTMLJsContainerWidget {
    private static CssBundle CSSB;

    /**
     * Creates the bundle on first use and injects its stylesheet once; later calls reuse the
     * cached instance.
     */
    public static final CSS css() {
        if (CSSB == null) {
            CSSB = (CssBundle) GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }

    protected static interface CssBundle extends ClientBundle {
        @Source("HTMLContainer.css")
        CSS css();
    }

    public static interface CSS extends CssResource {
        String Css();
    }

    protected DivElement container;

    /**
     * The default class comes from the bundle, so constructing any instance injects the
     * stylesheet.
     */
    protected String cssClass = css().Css();

    protected String containerId;

    protected IHTMLJsWidget contentWidget;

    protected String contentHTML;

    /**
     * Only render reads this list, passing it with the start tag, so a handler added after
     * rendering reaches the DOM on the next render.
     */
    private ArrayList<HandlerReference> handlerReferences = new ArrayList<HandlerReference>();

    protected String styles;

    private String params;

    protected boolean span;

    @Override
    public Element getJDOM() {

        return getContainer();
    }

    /**
     * Looks the element up by id on each call until it is found, then caches it; render clears the
     * cache because it issues a new id.
     */
    protected DivElement getContainer() {
        if (container == null) {
            container = (DivElement) Document.get().getElementById(containerId);
        }
        return container;
    }

    public void setClickHandler(final IJSEventHandler handler) {
        // Wraps the caller's handler so each call gets its own id in the widget's handler map;
        // click handlers added here are never delayed.
        handlerReferences.add(registerEventHandler("click", new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                handler.handleEvent(event, target);
            }
        }, false));
    }

    public void addHandlerReference(String event, final IJSEventHandler handler, boolean delayed) {
        handlerReferences.add(registerEventHandler(event, new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                handler.handleEvent(event, target);
            }
        }, delayed));
    }

    @Override
    public void render(IHTMLJsBuilder builder) {
        // The new start tag gets a new id, so the cached element must be looked up again.
        container = null;
        String allStyles = styles != null ? styles : "";
        // A hidden container puts display:none ahead of any custom styles, e.g. styles
        // "width:10px" becomes "display:none;width:10px".
        if (!visible) {
            allStyles = new StringBuilder("display:none;")  //$NON-NLS-1$
                    .append(allStyles)
                    .toString();
        }
        containerId = builder.appendElementStart(span ? "span" : "div",  //$NON-NLS-1$//$NON-NLS-2$ 
                cssClass, allStyles, params, true, handlerReferences);
        // A content widget takes precedence over contentHTML; setContent and setHTMLContent keep
        // only one of them non-null.
        if (contentWidget != null) {
            contentWidget.render(builder);
        } else if (contentHTML != null) {
            builder.appendHTML(contentHTML);
        }
        builder.appendHTML(span ? "</span>" : "</div>");  //$NON-NLS-1$//$NON-NLS-2$
    }

    public String getHTML() {
        // Null until rendered markup with containerId is in the document.
        if (getContainer() == null) {
            return null;
        }
        return getContainer().getInnerHTML();
    }

    public void reRenderContentWidget() {
        // Rebuilds only the child's markup in a fresh builder, replaces the element's inner HTML,
        // then tells the children their size changed since layout may differ; does nothing before
        // the first render.
        if (contentWidget != null && getContainer() != null) {
            IHTMLJsBuilder builder = new HTMLBuilder();
            contentWidget.render(builder);
            getContainer().setInnerHTML(builder.toString());
            fireSizeChangedOnChildren();
        }
    }

    public void setStyles(String styles) {
        this.styles = styles;
    }

    public void setParams(String params) {
        this.params = params;
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if (getContainer() != null) {
            getContainer().getStyle().setDisplay(visible ? Style.Display.BLOCK : Style.Display.NONE);
        }
    }

    public void setContent(IHTMLJsWidget newContent) {
        // The previous child is unregistered before the swap so it drops its DOM handlers and
        // keyboard shortcut; registerChild ignores a null newContent.
        if (contentWidget != null) {
            unRegisterChild(contentWidget);
        }
        contentWidget = newContent;
        contentHTML = null;
        registerChild(newContent);
        reRenderContentWidget();
    }

    public IHTMLJsWidget getContentWidget() {
        return contentWidget;
    }

    public void setHTMLContent(String html) {
        if (contentWidget != null) {
            unRegisterChild(contentWidget);
        }
        contentWidget = null;
        contentHTML = html;
        // Before the first render the string is only stored, and render emits it.
        if (getContainer() != null) {
            getContainer().setInnerHTML(html);
        }
    }

    public void setCssClass(String cssClass) {
        // Before rendering this only changes the class passed to the next start tag.
        this.cssClass = cssClass;
        if (getContainer() != null) {
            getContainer().setClassName(cssClass);
        }
    }

}
