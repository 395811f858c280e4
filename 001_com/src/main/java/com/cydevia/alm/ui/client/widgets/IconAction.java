/*
 * Image used as a clickable icon that can be switched off. Every constructor and setEnabled call
 * updateStyles, which aligns the icon to the middle and shows a pointer cursor at full opacity
 * when enabled, or a default cursor at 30% opacity when disabled. While disabled, onBrowserEvent
 * drops every browser event, so handlers added to the image do not fire.
 */
package com.cydevia.alm.ui.client.widgets;

import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Style;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.Image;
import com.cydevia.reina.web.js.util.JSUtil;

public class IconAction extends Image {

    private boolean enabled = true;
    
    public IconAction() {
        super();
        updateStyles();
    }

    public IconAction(Element element) {
        super(element);
        updateStyles();
    }

    public IconAction(ImageResource resource) {
        super(resource);
        updateStyles();
    }

    public IconAction(String url, int left, int top, int width, int height) {
        super(url, left, top, width, height);
        updateStyles();
    }

    public IconAction(String url) {
        super(url);
        updateStyles();
    }
    
    public boolean isEnabled() {
		return enabled;
	}
    
    public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		updateStyles();
	}
    
    protected void updateStyles() {
    	Style style = getElement().getStyle();
		style.setVerticalAlign(Style.VerticalAlign.MIDDLE);
    	if (enabled) {
    		style.setCursor(Style.Cursor.POINTER);
    		// On MSIE the opacity is set through the filter style property instead; an empty
    		// filter string removes the dimming.
    		if (JSUtil.isMSIE) {
    			setFilter(style, "");
    		} else {
    			style.clearOpacity();
    		}
    	} else {
    		style.setCursor(Style.Cursor.DEFAULT);
    		if (JSUtil.isMSIE) {
    			setFilter(style, "alpha(opacity=30)");
    		} else {
    			style.setOpacity(0.3);
    		}
    	}
    }
    
    /**
     * JSNI assigns style.filter directly because the Style API offers no setter for that property.
     */
    private static native void setFilter(Style style, String filter) /*-{
		style.filter = filter;
	}-*/;

	@Override
	public void onBrowserEvent(Event event) {
		if (enabled) {
			super.onBrowserEvent(event);
		}
	}
}
