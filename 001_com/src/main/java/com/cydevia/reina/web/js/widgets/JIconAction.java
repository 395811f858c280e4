/*
 * Clickable icon built on JIcon that always renders as an img, optionally wrapped in an anchor
 * pointing at defaultUrl. The constructor registers this object as the click handler and keeps the
 * returned HandlerReference, which render passes to the builder with the markup. Clicks reach
 * clickHandler only while not disabled, and with an anchor only plain left clicks with no modifier
 * keys do. On IE8 a separate mouseup handler records the button for later use. Disabled state
 * appears both in the style string used at render time and, once rendered, in the live img's
 * cursor and opacity.
 */
package com.cydevia.reina.web.js.widgets;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.ImageElement;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.SpanElement;
import com.google.gwt.dom.client.Style;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.ui.client.CydeviaGWTUtil;
import com.cydevia.reina.web.js.html.HandlerReference;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.util.JSUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Class representing JS Icon img element within DOM
 */
public class JIconAction extends JIcon implements IJSEventHandler {

   /**
    * One bundle for this class, separate from JIcon's and reached through css2; it is created and
    * injected on first use.
    */
   private static CssBundle CSSB;
    
    public static final CSS css2() {
        if (CSSB == null) {
            CSSB = (CssBundle) GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }

    protected IJSEventHandler clickHandler;
    /**
     * Reference from registering the click handler; render attaches it to the img, or to the
     * anchor when defaultUrl is set.
     */
    private HandlerReference handlerReference;
    
    private boolean disabled;
    private SpanElement container;
    private String staticId;
	private String defaultUrl;
	/* Provide button of last mouse-up when onMouseClick is called */
	private Integer ie8MouseButton;
	private HandlerReference ie8MouseUpHandler;
	
    /**
     * @param title can be null then the img will have no title. If null does not call setTitle
     * @param cssClass can be null then default style will be applied
     */
    public JIconAction(String icon, IJSEventHandler clickHandler, String cssClass, String title, boolean focusHandling, String defaultUrl) {
        // Passing true means no detached img is created; the element only exists after render.
        super(icon, true);
        this.visible = true;
        this.clickHandler = clickHandler;
        this.cssClass = cssClass;
        this.title = title;
		this.defaultUrl = defaultUrl;
        
        if (this.defaultUrl != null) {
        	if (CydeviaGWTUtil.isIE8()) {
				// Registered only when an anchor will be rendered on IE8; it stores the button of
				// each mouseup so handleClick can read it.
				this.ie8MouseUpHandler = this.registerEventHandler("mouseup", new IJSEventHandler() {
					@Override
					public void handleEvent(Event evt, Node targetElement) {
						JIconAction.this.ie8MouseButton = Integer.valueOf(evt.getButton());
					}
				}, false);
        	}
        }
        if (clickHandler != null) {
            handlerReference = registerEventHandler("click", this, false);
        }
        
        // Builds the initial style string so the first render already carries the visibility and
        // disabled rules.
        updateStyle();
    }
    
    /**
     * @param title can be null then the img will have no title. If null does not call setTitle
     * @param cssClass can be null then default style will be applied
     */
    public JIconAction(String icon, IJSEventHandler clickHandler, String cssClass, String title, boolean focusHandling) {
    	this(icon, clickHandler, cssClass, title, focusHandling, null);
    }
    
    public interface CSS extends CssResource {

        public String Disabled();
        
        public String Css();
        
        public String FakeFocus();

        public String Container();

        public String Link();

    }

    protected interface CssBundle extends ClientBundle {

        @Source("JIconAction.css")
        public CSS css();

    }

    public void setDisabled(boolean disabled) {
        // XOR detects a real flip; the style string is rebuilt either way, but the live img
        // changes only on a flip after render.
        boolean change = this.disabled ^ disabled;
        this.disabled = disabled;
        updateStyle();
        if (wasRendered && change && getIcon() != null) {
        	if (disabled) {
        		img.getStyle().setCursor(Style.Cursor.DEFAULT);
        		if (JSUtil.isMSIE) {
        			// IE gets a 30 percent alpha filter and other browsers get opacity 0.3, the
        			// same level in both cases.
        			setFilter(img.getStyle(), "alpha(opacity=30)");
        		}
        		else {
        			img.getStyle().setOpacity(.3);
        		}
        	}
        	else {
        		img.getStyle().setCursor(Style.Cursor.POINTER);
        		if (JSUtil.isMSIE) {
        			setFilter(img.getStyle(), "");
        		}
        		else {
        			img.getStyle().clearOpacity();
        		}
        	}
        }
    }
    
    private static native void setFilter(Style style, String filter) /*-{
		style.filter = filter;
    }-*/;

    protected void setClickHandler(IJSEventHandler clickHandler) {
        this.clickHandler = clickHandler;
        // Registers a new reference and replaces the old one, so only markup rendered after this
        // call uses the new handler.
        handlerReference = registerEventHandler("click", this, false);
    }
    
    public boolean isDisabled() {
        return disabled;
    }

    @Override
	public boolean isVisible() {
		return visible;
	}

	@Override
    public void render(IHTMLJsBuilder builder) {
		img = null;

		String elmStyle = "";
		if (style != null) {
		    elmStyle += style;
		}
		if (customStyle != null) {
			elmStyle += customStyle;
		}
        
		// A null cssClass falls back to this class's own default class, not JIcon's.
		String className = cssClass != null ? cssClass : css2().Css();

		if (this.defaultUrl != null) {
			List<HandlerReference> handlers = new ArrayList<>();
			// The anchor carries the handlers and the img inside it gets none, so a click is
			// handled once at the anchor.
			handlers.add(this.handlerReference);
			if (CydeviaGWTUtil.isIE8()) {
				handlers.add(this.ie8MouseUpHandler);
			}
			builder.appendElementStart("a", css2().Link(), "outline: none;",
					"href=\"" + SafeHtmlUtils.htmlEscape(this.defaultUrl) + "\"",
					true, handlers);  
	        if (staticId == null) {
	            imgId = builder.appendImage(src, className, elmStyle, title, true, null, null, null);
	        }
	        else {
	        	imgId = builder.appendImage(src, className, elmStyle, title, staticId, null, null, null);
	        }
	        // Closes the anchor opened by appendElementStart above.
	        builder.appendHTML("</a>");
	        
		}
		else {
	        if (staticId == null) {
	            imgId = builder.appendImage(src, className, elmStyle, title, true, handlerReference, null, null);
	        }
	        else {
	        	imgId = builder.appendImage(src, className, elmStyle, title, staticId, handlerReference, null, null);
	        }
		}
        wasRendered = true;
    }

    public void setStaticId(String staticId) {
        this.staticId = staticId;
    }

    @Override
    public Element getJDOM() {
        if (img == null) {
           // Unlike JIcon.getIcon, the lookup does not wait for wasRendered, because the img
           // exists only after render.
           img = (ImageElement) Document.get().getElementById(imgId);
        }
        return img;
    }
    
    private void handleClick(Event event, Node element) {
    	if (!disabled) {
   			/* If defaultUrl is set, then html anchor <a href=defaultUrl> is set in render() method above */
    		if (this.defaultUrl != null) {
    			// With an anchor present, the click reaches clickHandler only when no modifier key
    			// is held and the button is 1, which is GWT's left-button value; other clicks skip
    			// clickHandler.
    			int button = event.getButton();
    			// IE8 reports the button of the last mouse-up instead
    			if (CydeviaGWTUtil.isIE8() && this.ie8MouseButton != null) {
    				button = this.ie8MouseButton.intValue();
    			}
    			// Only a plain left click is handled here, other clicks are left to the anchor
   				if (button == 1) {
   					if (JSUtil.isNoneMetaKey(event)) {
						clickHandler.handleEvent(event, element);
						// Stopping propagation after the handler runs keeps the click from
						// reaching outer handlers.
						JSUtil.stopEventPropagation(event);
					}
				}
    		}
    		else {
	            // Without an anchor, every click is passed on while the icon is enabled, whatever
	            // the button.
	            clickHandler.handleEvent(event, element);
    		}
        }
	}
    
    @Override
    public void handleEvent(Event event, Node element) {
        handleClick(event, element);
    }
    
    @Override
    protected void updateStyle() {
        super.updateStyle();
        if (disabled) {
        	// The rules are appended after the visibility rule: a hidden, disabled icon outside IE
        	// gets "display:none;cursor:default;opacity:0.3;".
        	this.style += "cursor:default;"; //$NON-NLS-1$
        	if (JSUtil.isMSIE) {
        		this.style += "filter:alpha(opacity=30);" ;//$NON-NLS-1$
        	}
        	else {
    	        this.style += "opacity:0.3;" ;//$NON-NLS-1$
        	}
        }
    }
}
