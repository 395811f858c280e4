/*
 * Renders a hyperlink as HTML text through an IHTMLJsBuilder, then updates the live anchor element
 * in place once it is in the document. render writes the anchor start and records the id the
 * builder returns. Inside the anchor it writes a content widget, raw HTML, or an optional tooltip
 * span around an optional image and label. getContainer later finds the anchor by that id and
 * caches it. Setters that touch the DOM do so only once the anchor is found; url, target, label,
 * image, size, tooltip and styles take effect only on the next render.
 */
package com.cydevia.reina.web.js.widgets;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.AnchorElement;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Style;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;

import org.jetbrains.annotations.Nullable;

public class HTMLLinkPanel extends HTMLJsContainerWidget {
    
    
    /**
     * Shared by all instances; the bundle is created and its stylesheet injected on the first
     * css() call only.
     */
    private static CssBundle CSSB;
    
    
    public static final CSS css(){ 
        if(CSSB==null){ 
            CSSB = (CssBundle)GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        } 
        return CSSB.css(); 
    }
    
    protected interface CssBundle extends ClientBundle { 
        @Source("HTMLLinkPanel.css") CSS css();
    }
    
    public interface CSS extends CssResource { 
        String Css();
    }
    
    /*
     * ------------------------------------------------------------
     * Ivars
     * ------------------------------------------------------------
     */
    
    protected AnchorElement container;
    protected String containerId;
    
    private String url;
    private String target;
    private String label;
    private @Nullable String tooltip;
    private String imgUrl;
    /**
     * -1 means no attribute: render writes height or width only for values of 0 or more.
     */
    private int imgWidth = -1;
    private int imgHeight = -1;

    protected IHTMLJsWidget contentWidget;
    protected String contentHTML;
    protected String styles;
    /**
     * Initialising this calls css(), so constructing any panel injects the stylesheet.
     */
    protected String cssClass = css().Css();
    
    
    
    
    /*  ---------------------------------------------------
    *   Constructor
    * ------------------------------------------------------
    */

    public HTMLLinkPanel(String url, String target, String imgUrl, String label) {
        this.url = url;
        this.target = target;
        this.imgUrl = imgUrl;
        this.label = label;
    }

    
    /*  ---------------------------------------------------
     *  Rendering  
     * ------------------------------------------------------
     */
    
    @Override
    public com.google.gwt.dom.client.Element getJDOM() {
        return getContainer();
    }
    
    /**
     * Finds the anchor by the id from the last render. A null result is stored but not treated as
     * cached, so before render or before the markup is in the document each call looks it up
     * again.
     */
    protected AnchorElement getContainer() {
        if (container == null) {
            container = (AnchorElement)Document.get().getElementById(containerId);
        }
        return container;
    }
    
    public void render(IHTMLJsBuilder builder) {
        // The cached anchor belongs to earlier markup; clearing it makes getContainer look up the
        // id this render returns.
        container = null;
        String allStyles = styles!=null?styles:"";
        if (!visible) {
            // Hidden panels get display:none in front of their own styles, e.g. "color:red"
            // becomes "display:none;color:red".
            allStyles = "display:none;"+allStyles;
        }
        // The returned id is what getContainer later uses to find the anchor.
        containerId = builder.appendHyperlinkStart(url, target, cssClass, allStyles, true, null);
        // Content precedence: a content widget wins over raw HTML, which wins over the tooltip,
        // image and label.
        if (contentWidget != null) {
            contentWidget.render(builder);
        } else if (contentHTML != null) {
            builder.appendHTML(contentHTML);
        } else {
            if (tooltip != null) {
                // The tooltip is escaped for the attribute so its quotes cannot end the title
                // value early.
                builder.appendElementStart("span", null, null, " title=\""+builder.escapeForAttribute(tooltip)+"\"");
            }
            if (imgUrl != null) {
                String params=null;
                // With setImgSize(20, 16) params becomes ' height="16" width="20"'; with both at
                // -1 it stays null.
                if (imgHeight >=0) {
                    params=" height=\""+imgHeight+"\"";
                }
                if (imgWidth >=0) {
                    params=(params!=null?params:"")+" width=\""+imgWidth+"\"";
                }
                builder.appendImage(imgUrl, null, null, null, params);
            }
            if (label != null) {
                builder.appendText(label);
            }
            if (tooltip != null) {
                builder.appendElementEnd("span");
            }
        }
        // Closes the anchor opened by appendHyperlinkStart, whichever content branch ran.
        builder.appendHTML("</a>");
    }
    
    /**
     * Returns null until the rendered anchor is in the document.
     */
    public String getHTML() {
        if (getContainer() == null) {
            return null;
        }
        return getContainer().getInnerHTML();
    }

    /**
     * Re-renders only the content widget into a fresh HTMLBuilder and swaps it in as the anchor's
     * inner HTML, then notifies children that sizes may have changed. Does nothing without a
     * content widget or before the anchor is in the document; the next render then includes the
     * widget.
     */
    public void reRenderContentWidget() {
        if (contentWidget != null) {
            if (getContainer() != null) {
                IHTMLJsBuilder builder = new HTMLBuilder();
                contentWidget.render(builder);
                getContainer().setInnerHTML(builder.toString());
                fireSizeChangedOnChildren();
            }
        }
    }

/*  ---------------------------------------------------
 *  Logic
 * ------------------------------------------------------
 */
    
    public void setStyles(String styles) {
        this.styles = styles;
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if (getContainer() != null) {
            // Changes the live element directly; before render, render applies display:none from
            // the visible flag instead.
            getContainer().getStyle().setDisplay(visible ? Style.Display.BLOCK : Style.Display.NONE);
        }
    }
    
    public void setContent(IHTMLJsWidget newContent) {
        if (contentWidget != null) {
            // The previous widget is unregistered before it is replaced so it is no longer a child
            // of this panel.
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
        // Raw HTML replaces any content widget; it is written straight into the anchor if present,
        // otherwise used by the next render.
        contentWidget = null;
        contentHTML = html;
        if (getContainer() != null) {
            getContainer().setInnerHTML(html);
        }
    }

    public void setCssClass(String cssClass) {
        this.cssClass = cssClass;
        if (getContainer() != null) {
            getContainer().setClassName(cssClass);
        }
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }
    
    /**
     * Pass -1 for a dimension to omit that attribute.
     */
    public void setImgSize(int width, int height) {
        imgWidth = width;
        imgHeight = height;
    }

    public void setTooltip(@Nullable String tooltip) {
        this.tooltip = tooltip;
    }
}
