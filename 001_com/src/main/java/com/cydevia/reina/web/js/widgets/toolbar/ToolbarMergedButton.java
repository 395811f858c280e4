/*
 * A toolbar button variant that replaces only the toggle, disabled, normal and hover classes with
 * those from ToolbarMergedButton.css. The icon, label and remaining hooks keep ToolbarButton's
 * classes. Its bundle lives in its own static field, so it is injected independently of
 * ToolbarButton's.
 */
package com.cydevia.reina.web.js.widgets.toolbar;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.cydevia.reina.web.js.util.IJSEventHandler;

public class ToolbarMergedButton extends ToolbarButton
{
    private static CssBundle3 CSSB3 = null;
    public static interface CSS3 extends CssResource
    {
        String Toggle();
        String CssDisabled();
        String Css();
        String CssOver();
    }
    /**
     * Injects ToolbarMergedButton.css on first use only.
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
        @ClientBundle.Source("ToolbarMergedButton.css")
        CSS3 css();
    }

    public ToolbarMergedButton(String label, String icon, String tip, IJSEventHandler handler, boolean disabled)
    {
        super(label, icon, tip, handler, disabled);
    }
    /**
     * Forwards middleMouseUrl the same way ToolbarButton's six-argument constructor does.
     */
    public ToolbarMergedButton(String label, String icon, String tip, IJSEventHandler handler, boolean disabled,String middleMouseUrl)
    {
        super(label, icon, tip, handler, disabled, middleMouseUrl);
    }

    /**
     * Only these four hooks are overridden, so icon styling stays shared with plain toolbar
     * buttons.
     */
    @Override
    protected String StyleToggle()
    {
        return cssToolbarMerged().Toggle();
    }

    @Override
    protected String StyleCssDisabled()
    {
        return cssToolbarMerged().CssDisabled();
    }
    
    @Override
    protected String StyleCss()
    {
        return cssToolbarMerged().Css();
    }

    @Override
    protected String StyleCssOver()
    {
        return cssToolbarMerged().CssOver();
    }
}
