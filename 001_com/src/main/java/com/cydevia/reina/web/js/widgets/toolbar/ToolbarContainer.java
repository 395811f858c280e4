/*
 * A toolbar strip that lays out its children with a RowLayout whose container class comes from
 * getContainerClass. Controls are appended with addControl, or with addControlFullWidth when one
 * should span the full width. Controls can be separated with addSplitter.
 */
package com.cydevia.reina.web.js.widgets.toolbar;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.shared.layouts.RowLayout;

import org.jetbrains.annotations.NotNull;

public class ToolbarContainer extends HTMLComposite implements IControlContainer
{
    private static CssBundleComponent CSSB = null;
    public static interface CSSComponent extends CssResource
    {
        String Panel();
        String PanelNormal();
        String IconContainer();
    }
    public static final CSSComponent css()
    {
        if (CSSB==null)
        {
            CSSB = GWT.create(CssBundleComponent.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }
    protected static interface CssBundleComponent extends ClientBundle
    {
        @ClientBundle.Source("ToolbarContainer.css")
        CSSComponent css();
    }

    public ToolbarContainer()
    {
        // GetContainerClass is called from the constructor, so a subclass override runs before
        // that subclass's own fields are initialized and must not depend on them.
        setLayout(new RowLayout("0",getContainerClass(),null,true, "middle"));
    }
    
    protected String getContainerClass()
    {
        return css().Panel();
    }
    
    @Override
    public void addControl(IHTMLJsWidget action)
    {
        addChild(action, null);
    }

    public void addControlFullWidth(IHTMLJsWidget control)
    {
        // Only this variant passes layout data, setting the control's cell to full width;
        // addControl passes null.
        addChild(control, new RowLayout.Data(null, "width:100%"));
    }

    @NotNull
    public HTMLContainer addSplitter()
    {
        HTMLContainer splitter = new HTMLContainer();
        // The splitter is a strip 1px wide and 20px high with a fixed background. The non-breaking
        // space gives it content to render. It is returned so the caller can restyle or remove it.
        splitter.setStyles("width:1px;overflow:hidden;height:20px;background:#cecece;");
        splitter.setHTMLContent("&nbsp;");
        this.addChild(splitter, null);
        return splitter;
    }

}
