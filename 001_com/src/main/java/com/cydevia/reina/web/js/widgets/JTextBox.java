/*
 * Renders a single-line input, either text or password, through the HTML builder and mirrors its
 * state (value, disabled, read-only, width, placeholder, tooltip, tab index, handlers) in fields,
 * so setters work both before and after rendering. Setters store the field and, once the element
 * can be found, also change the live element. getJDOM only looks the element up after render has
 * set wasRendered and elementId; the cached handle is cleared on each render and in unregistered.
 * With focus monitoring on, focus and blur handlers keep hasFocus current and call one focus
 * listener only when that state flips.
 */
package com.cydevia.reina.web.js.widgets;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.InputElement;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.Style;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.UiContextFactory;
import com.cydevia.reina.web.js.html.HandlerReference;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;

import java.util.ArrayList;
import java.util.Iterator;

import org.jetbrains.annotations.Nullable;

/**
 * This class implements a simple text box (an input element with a type text).
 */
public class JTextBox extends HTMLJsContainerWidget {

    // *** CSS ***

    public interface CSS extends CssResource {

        public String Css();
    }

    protected interface CssBundle extends ClientBundle {

        @Source("JTextBox.css")
        CSS css();
    }

    private static CssBundle CSSB;

    public static final CSS css() {
        if (CSSB == null) {
            CSSB = GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }

    // *** Members ***

    private String		       elementId;
    /**
     * Cached element handle; null before render and after unregistered.
     */
    private InputElement	   text;
    private String		       name;		       // name of the property
    private String              value; // value of the property
    private boolean             disabled; // disabled indicator
    private String              cssClass;
    private boolean             readOnly;
    private IJSEventHandler     changeHandler;
    private ArrayList<HandlerReference> handlerReferences;
    private boolean             hasFocus;
    private IJSCallback         focusListener;
    private boolean             password;
    /**
     * Set by the first render and never cleared, so getJDOM never does a lookup before elementId
     * exists.
     */
    private boolean             wasRendered;
	private int	tabIndex;
	private String	customStyle;
	private String placeholder;
	private String tooltip;
	/**
	 * A CSS width such as "96%" or "120px"; null means no width style is written or set.
	 */
	@Nullable
    private String width;
	private boolean autoCompleteOff;

    // *** Constructor ***

    public JTextBox(String name, String value, boolean disabled, boolean monitorFocus, String cssClass) {
        this.name = name;
        this.value = value;
        this.disabled = disabled;
        this.cssClass = cssClass;

        // Each handler checks the current state, so repeated focus or blur events call the
        // listener only on a real change.
        if (monitorFocus) {
            setHandler("focus", new IJSEventHandler() {
                @Override
                public void handleEvent(Event evnt, Node target) {
                    if (!hasFocus) {
                        hasFocus = true;
                        fireFocusChanged();
                    }
                }
            }, true);
            setHandler("blur", new IJSEventHandler() {
                @Override
                public void handleEvent(Event evnt, Node target) {
                    if (hasFocus) {
                        hasFocus = false;
                        fireFocusChanged();
                    }
                }
            }, false);
        }
    }

    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
        if (getJDOM() != null) {
            getJDOM().setAttribute("placeholder",placeholder);
        }
    }

    protected void fireFocusChanged() {
        if (focusListener != null) {
            focusListener.callBack();
        }
    }

    public void setFocusListener(IJSCallback listener) {
        focusListener =
                listener;
    }

    public boolean hasFocus() {
        return hasFocus;
    }

    // *** Methods ***

    @Override
	public InputElement getJDOM() {
        // The found element is cached until render or unregistered clears the handle.
        if (wasRendered && (text == null)) {
            text = (InputElement) Document.get().getElementById(elementId);
        }
        return text;
    }

    public void setValue(String value) {
        this.value = value;
        if (getJDOM() != null) {
            // A null value shows as an empty box while the field keeps null.
            getJDOM().setValue((value != null) ? value : "");
        }
        if (changeHandler != null) {
            // The "change" handler is called directly with a null event, so changes made in code
            // reach the same listener as user edits.
            changeHandler.handleEvent(null, getJDOM());
        }
    }

    /**
     * Sets the value of the textbox but doesn't fire a regular change event.
     */
    public void setValueWithoutChange(String value) {
        this.value = value;
        if (getJDOM() != null) {
            getJDOM().setValue((value != null) ? value : "");
        }
    }

    public String getValue() {
        if (getJDOM() != null) {
            value = getJDOM().getValue();
        }
        return value;
    }

    public void setEnabled(boolean enabled) {
        setDisabled(!enabled);
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
        if (getJDOM() != null) {
            getJDOM().setDisabled(disabled);
        }
    }

    public void setReadOnly(boolean readonly) {
        this.readOnly = readonly;
        if (getJDOM() != null) {
            getJDOM().setReadOnly(readonly);
        }
    }

    public boolean isReadOnly() {
        if (getJDOM() != null) {
            // Once rendered, the live element decides the answer, so attribute changes made
            // directly on the DOM are reported.
            return getJDOM().isReadOnly();
        }
        return readOnly;
    }

    public boolean isDisabled() {
        if (getJDOM() != null) {
            return getJDOM().isDisabled();
        }
        return disabled;
    }

    public void focus() {
        if (getJDOM() != null) {
            // Focus is not requested on a disabled input.
            if (!isDisabled()) {
                try {
                    getJDOM().focus();
                } catch (Exception e) {
                    // don't care
                    // we need to call focus but we may get an exception if the
                    // textarea is not part of the document
                }
            }
        }
    }

    public void setWidth(@Nullable String width) {
        this.width = width;
        if (getJDOM() != null) {
            if (width == null) {
                getJDOM().getStyle().clearProperty("width");
            } else {
                getJDOM().getStyle().setProperty("width", width);
            }
        }
    }

    public void setWidth(int width) {
        // For example 120 becomes "120px".
        setWidth(Integer.toString(width) + "px");
    }

    public void setFullSize() {
        setWidth("96%");
    }

    @Override
	public void setVisible(boolean visible) {
        super.setVisible(visible);
        if (getJDOM() != null) {
            if (visible) {
                getJDOM().getStyle().setDisplay(Style.Display.INLINE);
            } else {
                getJDOM().getStyle().setDisplay(Style.Display.NONE);
            }
        }
    }

    public void setCssClass(String cssClass) {
        this.cssClass = cssClass;
        if (getJDOM() != null) {
            getJDOM().setClassName(cssClass);
        }
    }

    @Override
	public void render(IHTMLJsBuilder builder) {
        // The next getJDOM looks up the newly written element by id.
        text = null; // reset the handle

        String style = "";
            // For example a width of "96%" gives "width:96%;", and any custom style is appended
            // after the display rule.
            if (width != null) {
                style = "width:" + width + ";";
            }
            if (!visible) {
                style += "display:none;";
            }
        if (customStyle != null) {
            style += customStyle;
        }

        String type = password ? "password" : "text";

        String params = "";
        if(placeholder!=null){
            // Placeholder and tooltip are escaped by the builder and passed as a string of extra
            // attributes.
            params+=" placeholder=\"" + builder.escapeForAttribute(placeholder) + "\"";
        }
        if (tooltip != null) {
            params += " title=\"" + builder.escapeForAttribute(tooltip) + "\"";
        }

        String autoComplete = autoCompleteOff ? "off" : null;

        // Without a given class, StyleCss supplies the default, and subclasses can override it;
        // the stored value, disabled and read-only flags go straight into the markup.
        elementId = builder.appendInput(name, type, (cssClass != null) ? cssClass : StyleCss(), style, value, disabled,
                readOnly, tabIndex,true,params,autoComplete,handlerReferences);

        wasRendered = true;
    }

    public void setStyle(String style) {
        customStyle = style;
    }

	/**
	 * At most one handler is kept per event type; the list is passed to appendInput on every
	 * render, and the handler is also attached to an element that is already live.
	 */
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
        if ("change".equals(evType)) {
            changeHandler = handler;
        }

        if (handler != null) {
            handlerReferences.add(registerEventHandler(evType, handler, delayed));
        }

        if (getJDOM() != null) {
            setHandler2(getJDOM(),
                    evType, handler, false);
        }
    }

	public void setPassword(boolean password) {
        // Only changes the input type on the next render.
        this.password = password;
    }

    @Override
    public void unregistered() {
        // The stale handle is dropped while wasRendered stays true, so the next getJDOM looks the
        // element up again by id.
        text = null;
        super.unregistered();
    }

	public void setTabIndex(int index) {
		tabIndex = index;
		// This uses the cached handle, not getJDOM, so if no lookup has happened yet the index
		// only reaches the element on the next render.
		if (text != null) {
			text.setTabIndex(index);
		}
	}

	public void setTooltip(String tooltip) {
		this.tooltip = tooltip;
        if (getJDOM() != null) {
            getJDOM().setTitle(tooltip);
        }
    }

    protected String StyleCss() {
        return css().Css();
    }

	public void setAutoCompleteOff() {
		// Takes effect on the next render, where "off" is passed to the builder as the
		// autocomplete value.
		this.autoCompleteOff  = true;
	}
	
	/**
	 * Clears the value after a short delay.
	 */
	public void clearToPreventAutoComplete() {
		UiContext context = UiContextFactory.getInstance();
		// The value is cleared after a delay of 50 given to the browser proxy, and because it uses
		// setValue the change handler is also called.
		context.browserProxy().scheduleTimeout(50, new Runnable() {
			@Override
			public void run() {
				setValue("");
			}
		});
	}
}
