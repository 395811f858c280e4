/*
 * A JSPopupButton styled for toolbars. Each Style hook returns a class from
 * ToolbarPopupButton.css, injected on first use by cssToolbar. The exceptions are the icon hooks,
 * which borrow ToolbarButton's classes. ToolbarControlContainer also calls cssToolbar for its row
 * class, so this stylesheet can be injected before any popup button exists.
 */
package com.cydevia.reina.web.js.widgets.toolbar;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.JSPopupButton;
import com.cydevia.reina.web.js.widgets.menu.IContextMenuItem;

import java.util.List;

public class ToolbarPopupButton extends JSPopupButton
{
    private static CssBundle2 CSSB2 = null;
    public static interface CSS2 extends CssResource
    {
        String ArrowDisabled();
        String Arrow();
        String IconTD();
        String Button();
        String ButtonOver();
        String IconMulti();
        String Label();
        String HideSplitter();
        String HideSplitterSearchButton();
    }
    /**
     * Only the first call creates the bundle and injects its stylesheet.
     */
    public static CSS2 cssToolbar()
    {
        if (CSSB2==null)
        {
            CSSB2 = GWT.create(CssBundle2.class);
            CSSB2.css().ensureInjected();
        }
        return CSSB2.css();
    }
    protected static interface CssBundle2 extends ClientBundle
    {
        @ClientBundle.Source("ToolbarPopupButton.css")
        CSS2 css();
    }

    public ToolbarPopupButton(String label, String icon, String tip, List<IContextMenuItem> children,IJSEventHandler clickHandler)
    {
        // Passes null as the base constructor's fifth argument and forwards children unchanged.
        super(label, icon, tip, children,null,clickHandler);
    }

    public ToolbarPopupButton(String label, String icon, String tip, List<IContextMenuItem> children,IJSEventHandler clickHandler,String url, boolean disabled)
    {
        // Also forwards url and the initial disabled state to the base button.
        super(label, icon, tip, children, null, clickHandler,url,disabled);
    }

    /**
     * Each hook below maps one base-class style to the class of the same name in this bundle.
     */
    @Override
    protected String StyleArrowDisabled()
    {
        return cssToolbar().ArrowDisabled();
    }

    @Override
    protected String StyleArrow()
    {
        return cssToolbar().Arrow();
    }

    @Override
    protected String StyleIconTD()
    {
        return cssToolbar().IconTD();
    }

    @Override
    protected String StyleButton()
    {
        return cssToolbar().Button();
    }

    @Override
    protected String StyleButtonOver()
    {
        return cssToolbar().ButtonOver();
    }

    @Override
    protected String StyleIconMulti()
    {
        return cssToolbar().IconMulti();
    }

    @Override
    protected String StyleLabel()
    {
        return cssToolbar().Label();
    }

    @Override
    protected String StyleHideSplitter()
    {
        return cssToolbar().HideSplitter();
    }

    @Override
    protected String StyleHideSplitterSearchButton()
    {
        return cssToolbar().HideSplitterSearchButton();
    }

    /**
     * Icons use ToolbarButton's classes so they match plain toolbar buttons. This call also
     * injects ToolbarButton.css if it has not been loaded yet.
     */
    @Override
    protected String StyleIcon()
    {
        return ToolbarButton.cssToolbar().Icon();
    }

    @Override
    protected String StyleIconDisabled()
    {
        return ToolbarButton.cssToolbar().IconDisabled();
    }
}
