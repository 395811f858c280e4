/*
 * A popup toolbar button whose button and hover classes come from ToolbarMergedPopupButton.css.
 * The arrow, icon, label and splitter classes are inherited from ToolbarPopupButton.
 */
package com.cydevia.reina.web.js.widgets.toolbar;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.menu.IContextMenuItem;

import java.util.List;

public class ToolbarMergerPopupButton extends ToolbarPopupButton
{
 
    private static CssBundle3 CSSB3 = null;
    public static interface CSS3 extends CssResource
    {
        String Button();
        String ButtonOver();
    }
    /**
     * Creates and injects this bundle on the first call only; it is separate from
     * ToolbarPopupButton's bundle.
     */
    public static CSS3 cssToolbarMerged()
    {
        if (CSSB3==null)
        {
            CSSB3 = GWT.create(CssBundle3.class);
            CSSB3.css().ensureInjected();
        }
        return CSSB3.css();
    }
    protected static interface CssBundle3 extends ClientBundle
    {
        @ClientBundle.Source("ToolbarMergedPopupButton.css")
        CSS3 css();
    }
    
    public ToolbarMergerPopupButton(String label, String icon, String tip, List<IContextMenuItem> children,IJSEventHandler clickHandler)
    {
        // Only the five-argument form is offered, so url and disabled cannot be set through this
        // class.
        super(label, icon, tip, children, clickHandler);
    }

    @Override
    protected String StyleButton()
    {
        return cssToolbarMerged().Button();
    }
    
    
    @Override
    protected String StyleButtonOver()
    {
        return cssToolbarMerged().ButtonOver();
    }

}
