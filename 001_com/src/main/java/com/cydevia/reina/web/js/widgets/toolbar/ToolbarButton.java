/*
 * A plain toolbar button that keeps JButton's behavior and only swaps the CSS class names the base
 * class asks for through its Style hooks. Every override reads from one bundle built from
 * ToolbarButton.css. That bundle is created and injected the first time cssToolbar is called.
 * Because cssToolbar is public and static, other toolbar widgets can borrow these classes without
 * a button instance.
 */
package com.cydevia.reina.web.js.widgets.toolbar;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.JButton;

public class ToolbarButton extends JButton
{
    private static CssBundle2 CSSB2 = null;
    public static interface CSS2 extends CssResource
    {
        String Toggle();
        String CssDisabled();
        String IconDisabled();
        String Icon();
        String Label();
        String Css();
        String CssOver();
        String IconNormal();
        String IconNormalDisabled();
        String IconWider();
    }
    /**
     * Only the first call creates the bundle and injects its stylesheet; later calls reuse it.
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
        @ClientBundle.Source("ToolbarButton.css")
        CSS2 css();
    }

    public ToolbarButton(String label, String icon, String tip, IJSEventHandler handler, boolean disabled)
    {
        // Passes null for the base constructor's sixth argument, which this class never sets.
        super(label, icon, tip, handler, disabled, null);
    }

    public ToolbarButton(String label, String icon, String tip, IJSEventHandler handler, boolean disabled, String middleMouseUrl)
    {
        // Same as above, but also forwards middleMouseUrl to the base button.
        super(label, icon, tip, handler, disabled, null, middleMouseUrl);
    }

    /**
     * Each override below maps one base-class style hook to the toolbar class of the same name.
     */
    @Override
    protected String StyleToggle()
    {
        return cssToolbar().Toggle();
    }

    @Override
    protected String StyleCssDisabled()
    {
        return cssToolbar().CssDisabled();
    }
    
    @Override
    protected String StyleIconDisabled()
    {
        return cssToolbar().IconDisabled();
    }
    
    @Override
    protected String StyleIcon()
    {
        return cssToolbar().Icon();
    }
    
    @Override
    protected String StyleLabel()
    {
        return cssToolbar().Label();
    }

    @Override
    protected String StyleCss()
    {
        return cssToolbar().Css();
    }

    @Override
    protected String StyleCssOver()
    {
        return cssToolbar().CssOver();
    }

    @Override
    protected String StyleIconNormal()
    {
        return cssToolbar().IconNormal();
    }

    @Override
    protected String StyleIconNormalDisabled()
    {
        return cssToolbar().IconNormalDisabled();
    }

    @Override
    protected String StyleIconWider()
    {
        return cssToolbar().IconWider();
    }
}
