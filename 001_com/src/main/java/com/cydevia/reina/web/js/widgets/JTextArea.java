/*
 * Renders a multi-line text field through the HTML builder and keeps a Java copy of its state
 * (value, class, size, disabled and readonly attributes, event handlers), so setters work both
 * before and after rendering. Each setter stores its value in a field that render reads and, when
 * the element can be found by its generated id, also applies it to the live element. render saves
 * the current text, drops the cached element handle and writes new markup, and getJDOM then finds
 * the new element by id when it is next needed. Two optional sizing modes exist: growing the
 * height to fit the content, or filling the parent's client area minus a padding in sizeChanged.
 */
package com.cydevia.reina.web.js.widgets;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Style;
import com.google.gwt.dom.client.TextAreaElement;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.DOM;
import com.cydevia.reina.web.js.dom.JSContext;
import com.cydevia.reina.web.js.html.HandlerReference;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.util.JSUtil;

import java.util.ArrayList;
import java.util.Iterator;

public class JTextArea extends HTMLJsWidget {

    // *** CSS ***

    protected interface CssBundle extends ClientBundle {

        @Source("JTextArea.css")
        public CSS css();
    }

    public interface CSS extends CssResource {

        public String Css();

        public String CssMonoType();

        public String Disabled();
    }

    private static CssBundle CSSB;

    /**
     * The bundle is created and its stylesheet injected only on the first call; later calls reuse
     * the cached bundle.
     */
    public static final CSS css() {
        if (CSSB == null) {
            CSSB = GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }

    // *** Members ***
    private String id;
    /**
     * Cached element handle, found lazily by id; render sets it back to null so the new element is
     * looked up again.
     */
    private TextAreaElement textarea;
    private String name; // name of the property
    private String value; // value of the property
    private String cols, rows; // HTML width and height
    private String cssClass;
    private IJSEventHandler changeHandler;
    private ArrayList<HandlerReference> handlerReferences;

    private int height = -1; // CCS height in pixels
    private boolean autoresizeByContent; // automatically resize the textarea to display all of its content
    private int lastScrollHeight; // cached ScrollHeight value to limit the amount of actual resizes - only when differs from new value by more than 5 px
    private boolean autoresizeToFitParent; // automatically resize to the size of the parent
    private int autoresizeToFitParentPadding; // gap between the widget and the parent in pixels
    private String styles; // additional CSS styles
    private String disabled; // 'disabled' attribute
    private String readonly; // 'readonly' attribute

    // *** Constructor ***

    public JTextArea(String name, String value, int cols, int rows, String cssClass) {
        this.name = name;
        this.value = value;
        // A non-positive count leaves the field null, and render passes that null to the builder
        // for the attribute.
        if (cols > 0) {
            this.cols = "" + cols;
        }
        if (rows > 0) {
            this.rows = "" + rows;
        }
        if (cssClass == null) {
            this.cssClass = css().Css();
        } else {
            this.cssClass = cssClass;
        }
    }

    // *** Methods ***

    @Override
    public TextAreaElement getJDOM() {
        if (textarea == null) {
            // While the element is not in the document the lookup gives null, so every caller
            // checks for null and falls back to the stored fields.
            textarea = (TextAreaElement) (Object) Document.get().getElementById(id);
        }
        return textarea;
    }

    public void setValue(String value) {
        this.value = value;
        if (getJDOM() != null) {
            textarea.setValue(value);
        }
        if (changeHandler != null) {
            // The "change" handler is called directly with a null event, so changes made in code
            // reach the same listener as user edits; the target is null if nothing is rendered
            // yet.
            changeHandler.handleEvent(null, getJDOM());
        }
    }

    public String getValue() {
        if (getJDOM() != null) {
            // The stored value is refreshed from the live element so text the user typed is kept
            // across a re-render.
            value = textarea.getValue();
        }
        return value;
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if (getJDOM() != null) {
            getJDOM().getStyle().setDisplay(visible ? Style.Display.BLOCK : Style.Display.NONE);
        }
    }

    public void setStyles(String styles) {
        this.styles = styles;
    }

    @Override
    public void render(IHTMLJsBuilder builder) {
        // Read before the handle is reset, so the text in the old element is carried into the new
        // markup.
        String currentValue = getValue();
        textarea = null; // reset the handle
        // Zero makes the next auto-resize always apply a height, because the result is at least 18
        // and differs from 0 by more than 5.
        lastScrollHeight = 0; // the new element starts at its initial height

        // -1 means no height has been set; for example a height of 18 gives "height:18px;".
        String style = height == -1 ? "" : "height:" + height + "px;";
        if (styles != null) {
            style += styles;
        }
        if (autoresizeByContent) {
            style += "overflow:hidden;";
        }
        if (!visible) {
            style += "display:none;";
        }

        if (handlerReferences != null) {
            // Handlers registered through setHandler go with the markup so the builder can attach
            // them to the new element.
            id = builder.appendTextarea(name, cssClass, style, cols, rows, disabled, readonly, null, true, handlerReferences);
        } else {
            id = builder.appendTextarea(name, cssClass, style, cols, rows, disabled, readonly, null, true, null);
        }

        if (currentValue != null) {
            // The text is written as the element's content between the start tag and the end tag.
            builder.appendText(currentValue);
        }

        builder.appendElementEnd("textarea");

        // Wait for the element and apply the initial size
        if (autoresizeByContent) {
            // The markup has only been appended to the builder, so the first sizing waits until
            // the element can be found.
            autoresizeByContentInit();
        }

    }

    private void autoresizeByContentInit() {
        if (autoresizeByContent) {
            // Retries every 100 until the element appears, checking the flag each time, so turning
            // auto-resize off ends the retries.
            if (getJDOM() == null) {
                // Wait for the element to become available
                JSContext.setJSTimeout(new IJSCallback() {
                    @Override
                    public void callBack() {
                        autoresizeByContentInit();
                    }
                }, 100);
            } else {
                // Set the initial state
                autoResizeByContent();
            }
        }
    }

    public void setHandler(String evType, IJSEventHandler handler, boolean delayed) {
        if (handlerReferences == null) {
            handlerReferences = new ArrayList<HandlerReference>();
        }

        // Unregister the previous event handler if exists
        for (Iterator<HandlerReference> iter = handlerReferences.iterator(); iter.hasNext();) {
            HandlerReference reference = iter.next();
            if (evType.equals(reference.__hr_eventType)) {
                // Unregistered the old handler
                iter.remove();
                unregisterEventHandler(reference.__hr_id);
                break;
            }
        }

        // The "change" handler is also kept on its own so setValue can call it directly.
        if ("change".equals(evType)) {
            changeHandler = handler;
        }

        // A null handler only removes the earlier one for this event type.
        if (handler != null) {
            handlerReferences.add(registerEventHandler(evType, handler, delayed));
        }

        if (getJDOM() != null) {
            // On an element that is already rendered the handler is attached directly, because
            // handlerReferences only reach the markup on the next render.
            setHandler2(getJDOM(), evType, handler, false);
        }
    }

    public void setCssClass(String clazz) {
        cssClass = clazz;
        if (getJDOM() != null) {
            getJDOM().setClassName(cssClass);
        }
    }

    public void focus() {
        if (getJDOM() != null) {
            try {
                getJDOM().focus();
            } catch (Exception e) {
                // don't care
                // we need to call focus but we may get an exception if the textarea is not part of the document
            }
        }
    }

    public void setHeight(int height) {
        this.height = height;
        if (getJDOM() != null) {
            getJDOM().getStyle().setHeight(height, Style.Unit.PX);
        }
    }

    public void autoResizeByContent() {
        if (autoresizeByContent && getJDOM() != null) {
            int scrollHeight = getJDOM().getScrollHeight();
            // On these browsers 4 is taken off the measured scroll height.
            if (JSUtil.isChrome || JSUtil.isFF5) {
                scrollHeight = scrollHeight - 4;
            }

            // The set height works as a floor, and 18 is the lowest value in any case: with height
            // 18 and a scroll height of 40 on Chrome, 40 - 4 = 36 is used.
            if (scrollHeight < height) {
                scrollHeight = height;
            }
            if (scrollHeight < 18) {
                scrollHeight = 18; // minimum 1 row heigh (~ 18px)
            }

            // Small changes are ignored: with last 36, a new value of 39 leaves the height as it
            // is, while 42 is applied and cached.
            if (Math.abs(scrollHeight - lastScrollHeight) > 5) {
                getJDOM().getStyle().setHeight(scrollHeight, Style.Unit.PX);
                lastScrollHeight = scrollHeight;
            }

        }
    }

    /**
     * Automatically adjusts the size of the textarea to match its content.
     */
    public void setAutoResizeByContent(boolean autoresizeByContent) {
        this.autoresizeByContent = autoresizeByContent;
        // 18 becomes both the rendered height and the floor used by autoResizeByContent; it is set
        // even when auto-resize is being turned off.
        setHeight(18);
    }
    
    public void setEnabled(boolean enabled) {
        // The string "true" is written into the markup on the next render, and null leaves the
        // attribute out.
        disabled = enabled ? null : "true";
        if (getJDOM() != null) {
            Element as = Element.as(DOM.getElementById(id));
            if (enabled) 
                as.removeAttribute("disabled");
            else
                as.setAttribute("disabled", "true");
        }
    }

    public void setReadOnly(boolean readonly) {
        this.readonly = readonly ? "readonly" : null;
        if (getJDOM() != null) {
            Element as = Element.as(DOM.getElementById(id));
            if (!readonly)
                as.removeAttribute("readOnly");
            else
                as.setAttribute("readOnly", "readonly");
        }
    }
    
    public void setDisabledStyle() {
        setCssClass(css().Disabled());
    }
    
    public void setAutoresizeToFitParent(boolean value) {
        autoresizeToFitParent = value;
        
        // Applies the fit at once if the element is already in the document.
        sizeChanged();
    }

    public void setAutoresizeToFitParentPadding(int value) {
        // The new padding is only used on the next sizeChanged call.
        autoresizeToFitParentPadding = value;
    }
    
    @Override
    public void sizeChanged() {
        super.sizeChanged();
        
        if (!autoresizeToFitParent) {
            return;
        }
        
        TextAreaElement element = getJDOM();
        if (element != null) {
            Element parent = element.getParentElement();
            if (parent != null) {
                // Example: a parent client height of 300 with padding 10 gives 290px; Math.max
                // keeps at least 1px when the padding is larger than the parent.
                element.getStyle().setHeight(Math.max(1, parent.getClientHeight() - autoresizeToFitParentPadding), Style.Unit.PX);
                element.getStyle().setWidth(Math.max(1, parent.getClientWidth() - autoresizeToFitParentPadding), Style.Unit.PX);
            }
        }
    }
    
}
