/*
 * Icon widget that shows either an img element or a span whose inner markup is the src string
 * itself; SharedPlanItem.isAwesomeFont(src) decides which. render writes one of the two forms,
 * stores the element id in imgId and sets wasRendered. After that, getIcon and getAwesomeSpan find
 * the live element by that id. setSrc, setTitle, setCssClass and setVisible change the live
 * element directly when it exists, and setSrc swaps between the two forms in place. Visibility is
 * also kept as an inline style string for later renders, and listeners are told about each change.
 */
package com.cydevia.reina.web.js.widgets;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.ImageElement;
import com.google.gwt.dom.client.SpanElement;
import com.google.gwt.dom.client.Style;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.cydevia.alm.shared.api.model.plan.internal.SharedPlanItem;
import com.cydevia.portal.internal.shared.navigation.InitData;
import com.cydevia.portal.js.internal.Workbench;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.shared.JSSharedUtil;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Class representing JS Icon img element within DOM
 */
public class JIcon extends HTMLJsWidget {

	/**
	 * One bundle is shared by all instances and injected on first use.
	 */
	private static CssBundle CSSB;
    
    public static final CSS css() {
        if (CSSB == null) {
            CSSB = (CssBundle) GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }

	private List<Listener> listeners = new ArrayList<Listener>();

	/**
	 * Id of the rendered img or span; it is replaced each time an element is rendered.
	 */
	protected String imgId;
    /**
     * Cached img element; it is null for font icons and is cleared whenever new markup is
     * rendered.
     */
    protected ImageElement img;
    
    protected String cssClass;
    protected String src;
    protected String title;
    /**
     * Set by render; setSrc uses it to switch forms only for icons already drawn, and getIcon uses
     * it before looking the element up.
     */
    protected boolean wasRendered;
    protected String style;

    /**
     * Display value restored when the icon is shown again; it starts as BLOCK.
     */
    private Style.Display displayType = Style.Display.BLOCK;
	protected String customStyle;

	private boolean isAwesomeFont;


	public interface Listener {

		public void visibleChanged(boolean visible);

	}

	public interface CSS extends CssResource {

		public String M1616();
		
	}
	
	protected interface CssBundle extends ClientBundle {
        
        @Source("JIcon.css")
        public CSS css();
        
    }

    /**
     * When html is false and src is not a font icon, a detached img is created at once, so getIcon
     * returns it even before render.
     */
    public JIcon(String src, boolean html) {
    	isAwesomeFont = SharedPlanItem.isAwesomeFont(src);
    	
        this.src = src;
        
        if (!html && !isAwesomeFont) {
			img = Document.get().createImageElement();
			img.setSrc(src);
        }
    }
    
    public void setCssClass(String cssClass) {
    	// The DOM is touched only when the value really changes and an img element can be reached.
    	boolean change = !JSSharedUtil.areEqual(this.cssClass, cssClass);
        this.cssClass = cssClass;

        if (change && getIcon() != null) {
        	img.setClassName(cssClass);
        }
    }
    
    public void setSrc(String src) {
    	boolean wasAwesomeFont = this.isAwesomeFont;
    	isAwesomeFont = SharedPlanItem.isAwesomeFont(src);

    	// Add build ID to resource url.
    	InitData initData = Workbench.getInstance().getInitData();
		// The build ID is added only to image URLs and only when init data is present, and it is
		// added before the comparison, so an unchanged URL with its build ID counts as no change.
		if (initData != null) {
			if (!isAwesomeFont) {
	    		src = JSSharedUtil.addBuildIdToUrl(src, initData.buildID);
			}
		}
		
    	boolean change = !JSSharedUtil.areEqual(this.src, src);
        this.src = src;

        if (change) {
            if (!isAwesomeFont) {
            	if (wasAwesomeFont) {
            		// Switching from font to image writes the new img markup inside the existing
            		// span; renderIcon also points imgId at the new img.
            		Element span = getAwesomeSpan();
            		if (span != null) {
                		IHTMLJsBuilder builder = new HTMLBuilder();
                		renderIcon(builder);
                		span.setInnerHTML(builder.toString());
            		}
            	}
            	else {
                	if (getIcon() != null) {
               			img.setSrc(src);
                	}
            	}
            }
            else if (wasRendered) {
            	// Replacing a font icon with another only rewrites the span's inner markup.
            	if (wasAwesomeFont) {
            		Element span = getAwesomeSpan();
            		if (span != null) {
            			span.setInnerHTML(src);
            		}
            	}
            	else {
            		// Switching from an image to a font icon replaces the img with a freshly
            		// rendered span.
            		Element icon = img != null ? img : Document.get().getElementById(imgId);
            		if (icon != null && icon.getParentElement() != null) {
            			IHTMLJsBuilder builder = new HTMLBuilder();
            			renderAwesomeFont(builder);
            			Element holder = Document.get().createDivElement();
            			holder.setInnerHTML(builder.toString());
            			// The new span is parsed inside a throwaway div, and its first child takes
            			// the img's place in the parent.
            			icon.getParentElement().replaceChild(holder.getFirstChildElement(), icon);
            			img = null;
            		}
            	}
            }
    	}
    }
    
    public void setTitle(String title) {
    	boolean change = !JSSharedUtil.areEqual(this.title, title);
        this.title = title;
        if (change && getIcon() != null) {
        	img.setTitle(title);
        }
    }
    
    /**
     * Returns the ImageElement of a non AwesomeFont icon.
     */
	@Nullable public ImageElement getIcon() {
		// The lookup happens only for a rendered image icon, so a font icon or an icon not yet
		// rendered returns whatever img holds, often null.
		if (this.wasRendered && !this.isAwesomeFont && this.img == null)
			this.img = (ImageElement)Document.get().getElementById(this.imgId);
		return this.img;
	}

	/**
	 * Returns the SpanElement for AwesomeFont icon.
	 */
	@Nullable private Element getAwesomeSpan() {
    	// Returns null when the element with imgId is not a span, for example while the icon is
    	// still an img.
    	Element element = Document.get().getElementById(this.imgId);
    	return element instanceof SpanElement ? element : null;
	}

	@Override
	public Element getJDOM() {
		return this.getIcon();
	}

    @Override
    public void render(IHTMLJsBuilder builder) {
    	if (this.isAwesomeFont)
    		this.renderAwesomeFont(builder);
    	else
    		this.renderIcon(builder);

		this.wasRendered = true;
    }

    private void renderAwesomeFont(@NotNull IHTMLJsBuilder builder) {
    	// The span gets an empty class and holds src as raw markup.
    	this.imgId = builder.appendElementStart("span", "", null, null, true, null);
    	builder.appendHTML(src);
        builder.appendElementEnd("span");
	}

    private void renderIcon(@NotNull IHTMLJsBuilder builder) {
    	// The cache is cleared so getIcon finds the img that is rendered next rather than an older
    	// one.
    	img = null;

		String elmStyle = "";
		if (style != null) {
		    elmStyle += style;
		}
		if (this.customStyle != null) {
			elmStyle += this.customStyle;
		}
        
		// style and customStyle are joined in that order; "display:none;" with "width:16px;" gives
		// "display:none;width:16px;".
		this.imgId = builder.appendImage(src, cssClass != null ? cssClass : null, elmStyle, title, true, null);
	}

    @Override
    public void setVisible(boolean visible) {
		// XOR is true only when the state flips, so repeated calls with the same value do nothing
		// and fire no event.
		boolean change = this.visible ^ visible;
		this.visible = visible;
		if (change) {
			// Refreshes the inline style string used by the next render; the live img is changed
			// separately below.
			updateStyle();
			if (wasRendered) {
				if (getIcon() != null) {
					// Showing the icon restores displayType rather than clearing display, so an
					// icon set to INLINE comes back inline.
					img.getStyle().setDisplay(visible ? this.displayType : Style.Display.NONE);
				}
			}

			fireVisibleChanged();
		}
	}

	public void setDisplayType(@Nullable Style.Display displayType) {
		// A null argument keeps the current display type.
		if (displayType != null) {
			this.displayType = displayType;
		}
	}

	public String getUrl() {
    	return this.src;
    }

    @Override
	public boolean isVisible() {
		return this.visible;
	}

    public void setStyle(String style) {
    	// Kept apart from style so that updateStyle can rewrite style without losing it; it takes
    	// effect at the next render.
    	this.customStyle = style;
    }

	protected void updateStyle() {
    	// Replaces style completely; subclasses append their own rules after calling this.
    	if (!visible) {
            this.style = "display:none;";
        }
        else {
            this.style = "";
        }
	}

	public void addListener(Listener listener) {
		this.listeners.add(listener);
	}

	public void removeListener(Listener listener) {
		this.listeners.remove(listener);
	}


	public void fireVisibleChanged() {
		// The list is iterated directly, so a listener must not add or remove listeners from
		// inside visibleChanged.
		for (Listener listener: this.listeners) {
			listener.visibleChanged(this.isVisible());
		}
	}
	
}
