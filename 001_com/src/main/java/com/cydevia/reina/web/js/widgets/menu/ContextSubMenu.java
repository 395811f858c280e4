/*
 * A cascading submenu that shows its items in a popup container created on first use. Activate
 * builds the container once, hands it the current items and shows it next to the given element.
 * After a short delay it also listens for clicks anywhere in the top-level window. Such a click
 * sets hide and calls disable, which closes the popup, drops the listener and hides the child
 * items. A mouseover on the popup clears hide, so the public hide flag decides whether disable
 * actually closes the menu.
 */
package com.cydevia.reina.web.js.widgets.menu;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.cydevia.reina.web.js.dom.JSContext;
import com.cydevia.reina.web.js.html.HandlerReference;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.HTMLPopupContainer;
import com.cydevia.reina.web.js.widgets.JWindow;

import java.util.List;

public class ContextSubMenu extends HTMLJsContainerWidget implements IContextMenu
{
    private static CssBundle CSSB = null;
    public static interface CSS extends CssResource
    {
        String Css();
    }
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
        @ClientBundle.Source("ContextSubMenu.css")
        CSS css();
    }

    /**
     * When false, disable leaves the popup open. The mouseover handler and setHide can clear it;
     * the window click handler sets it.
     */
    public boolean hide = true;
    protected ContextMenuPopupContainer container;
    protected final IJSEventHandler onclick;
    private int parentWidth;
    private int parentX;
    private int parentY;

    protected  List<IContextMenuItem> items;
    protected IJSEventHandler overHandler;

    @SuppressWarnings("unchecked")
    public ContextSubMenu(List<IContextMenuItem> items)
    {
        // A null list is allowed. Otherwise each item is told this menu is its parent before the
        // list is stored.
        if (items != null)

        {
            for (IContextMenuItem item : items)
            {
                item.setParentMenu(this);
            }
        }
        this.items = items;

        onclick = new IJSEventHandler(){
            @Override
            public void handleEvent(Event event, Node scope) {

                // Setting hide first makes disable close the menu even after a mouseover had
                // cleared the flag.
                hide = true;
                disable();
            }
        };

        overHandler = new IJSEventHandler(){
            @Override
            public void handleEvent(Event event, Node scope) {
                
                hide = false;
                // Stopping propagation keeps the mouseover from reaching handlers on enclosing
                // elements.
                JSUtil.stopEventPropagation(event);
            }
        };
    }

    public void setParentPositionDimension(int x, int y, int width)
    {
        parentWidth = width;
        parentX = x;
        parentY = y;
    }

    private List<HandlerReference> list;
    
    public boolean activate(Element relativeParent)
    {
        try
        {
            // Removes a listener left over from an earlier activate so it is not registered twice.
            // Any exception from the removal is ignored.
            JWindow.getTopLevelWindow().removeClickListener(onclick);
        }
        catch(Exception e)
        {
        }
        // The container is built and registered as a child only on the first activation, then
        // reused.
        if (container == null)
        {
            container = new ContextMenuPopupContainer();
            registerChild(container);
            container.setCssClass(css().Css());
            container.setHandler("mouseover", overHandler, false);
        }
        // Reapplying the stored list pushes it into the container, which now exists.
        setItems(items);
        // Above 20 items the height is fixed at 340. For example, 21 items gets 340, while exactly
        // 20 leaves the height as it was.
        if (items != null && items.size() > 20)
        {
            container.setHeight(340);
        }

        container.show(relativeParent, new HTMLPopupContainer.PositionOffset(true, true, false, -2, 0));
        

        // The window click listener is added only after 100 ms, so clicks processed before then
        // cannot reach onclick and close the menu that was just opened.
        JSContext.setJSTimeout(new IJSCallback()
        {
            @Override
            public void callBack()
            {
                JWindow.getTopLevelWindow().addClickListener(onclick);
            }
        }, 100);
        return false;
    }

    public void setOnTop()
    {
        // not implemented now        
    }

    public void setHide(boolean hide)
    {
        this.hide = hide;
    }

    public void disable()
    {
        // Does nothing while hide is false or before the first activate.
        if (hide && container != null)
        {
            container.hide();
            try
            {
                JWindow.getTopLevelWindow().removeClickListener(onclick);
            }
            catch(Exception e)
            {
            }
            disableChilds();
        }
    }

    @Override
    public void unregistered()
    {
        // Removes the window listener and hides child items even when hide is false.
        super.unregistered();
        try
        {
            JWindow.getTopLevelWindow().removeClickListener(onclick);
        }
        catch(Exception e)
        {
        }
        disableChilds();
    }

    /**
     * Does nothing when items is null.
     */
    @Override
    public void disableChilds()
    {
        if (items == null)
        {
            return;
        }
        for(IContextMenuItem i:items)
        {
            // Only ContextMenuItem entries are hidden; other item types, such as
            // ContextMenuSplitter, are skipped.
            if (i instanceof ContextMenuItem)
            {
                ((ContextMenuItem)i).hide();
            }
        }
    }
    
    @SuppressWarnings("unchecked")
    public void setItems(List<IContextMenuItem> items)
    {
        // Previous items are unregistered as children before the new list replaces them.
        this.unRegisterChildren(this.items);

        if (items != null)
        {
            for (IContextMenuItem item : items)

            {
                item.setParentMenu(this);
            }
        }
        this.items = items;
        // Before the first activate there is no container yet; activate passes the list on later.
        if (container != null)
        {
            container.setItems(items);
        }
    }

    public void addItem(ContextMenuItem item)
    {
        // Requires a non-null list. The item is given this menu as parent and reaches the
        // container only when setItems next runs, as activate does.
        this.items.add(item);
    }

    @Override
    public Element getJDOM()
    {
        return null;
    }

    @Override
    public void render(IHTMLJsBuilder builder)
    {
        // nothing to do - container will do it for us
    }

    @Override
    public List<IContextMenuItem> getItems()
    {
        return items;
    }

    @Override
    public void itemActivated(IContextMenuItem item)
    {
        // empty now
    }
}
