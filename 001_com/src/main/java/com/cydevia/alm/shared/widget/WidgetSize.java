package com.cydevia.alm.shared.widget;

/**
 * Pixel metrics of the widget's element, with the same meaning as the matching GWT Element
 * methods.
 */
public interface WidgetSize {

    /**
     * Check {@link com.google.gwt.dom.client.Element#getClientWidth()}.
     */    
    int getClientWidth();
    /**
     * Check {@link com.google.gwt.dom.client.Element#getClientHeight()}.
     */    
    int getClientHeight();

    /**
     * Check {@link com.google.gwt.dom.client.Element#getOffsetWidth()}.
     */    
    int getOffsetWidth();
    /**
     * Check {@link com.google.gwt.dom.client.Element#getOffsetHeight()}.
     */
    int getOffsetHeight();

    /**
     * Check {@link com.google.gwt.dom.client.Element#getAbsoluteTop()}.
     */    
    int getAbsoluteTop();
    /**
     * Check {@link com.google.gwt.dom.client.Element#getAbsoluteBottom()}.
     */
    int getAbsoluteBottom();
    /**
     * Check {@link com.google.gwt.dom.client.Element#getAbsoluteLeft()}.
     */
    int getAbsoluteLeft();
    
}
