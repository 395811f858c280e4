/*
 * A context-menu separator that does nothing when used. Render writes one table row holding one
 * cell styled with the Td class. Every item callback is a no-op, so hovering over or activating it
 * does nothing. The splitter never offers a submenu and keeps no element of its own.
 */
package com.cydevia.reina.web.js.widgets.menu;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;

public class ContextMenuSplitter extends HTMLJsContainerWidget implements IContextMenuItem
{
    private static CssBundle CSSB = null;
    public static interface CSS extends CssResource
    {
        String Td();
        String Css();
    }
    /**
     * Only the first call creates the bundle and injects its stylesheet. Later calls return the
     * same CssResource.
     */
    public static final CSS css()
    {
        if (CSSB==null)
        {
            CSSB = GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }
    protected static interface CssBundle extends ClientBundle
    {
        @ClientBundle.Source("ContextMenuSplitter.css")
        CSS css();
    }

    @Override
    public Element getJDOM()
    {
        return null;
    }

    @Override
    public void render(IHTMLJsBuilder builder)
    {
        // The row and cell are opened through the builder but closed with raw HTML, so these
        // builder calls and the closing string must stay paired.
        builder.appendElementStart("tr", null, null, null);
        builder.appendCellStart("4", null, null, null, css().Td(), null);
        builder.appendHTML("</td></tr>");        
    }

    @Override
    public void setParentMenu(IContextMenu parent)
    {
        // nothing to do
    }

    @Override
    public void out()
    {
        // empty
    }

    @Override
    public void over()
    {
        // empty
    }

    @Override
    public ContextSubMenu getSubMenu()
    {
        return null;
    }

    @Override
    public void performAction()
    {
        // empty
    }

    @Override
    public void hide()
    {
    }
}
