/*
 * An icon that opens and closes a drop-down menu of context items when clicked. init builds a
 * ContextMenuPopupContainer for the items and a JIconAction for the icon. A click reaches
 * changeVisibility through the icon's own handler, or, when a label is set, through the label
 * table that render registers. changeVisibility uses the hidden flag to choose between show and
 * hide. show re-applies the items, opens the container at the icon's element and, after 100 ms,
 * adds a window-wide click listener that hides the menu again; hide closes the container and
 * removes that listener.
 */
package com.cydevia.reina.web.js.widgets;

import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.reina.web.js.css.CssFonts;
import com.cydevia.reina.web.js.dom.JSContext;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.menu.ContextMenuPopupContainer;
import com.cydevia.reina.web.js.widgets.menu.ContextSubMenu;
import com.cydevia.reina.web.js.widgets.menu.IContextMenuItem;

import java.util.List;

public class JSPopupIcon extends HTMLJsContainerWidget
{

    private ContextMenuPopupContainer contentBox;

    /**
     * Starts true, so the first click goes through changeVisibility to show.
     */
    private boolean hidden = true;

    private IJSEventHandler globalClickListener;

    protected JIconAction oIcon;

    private List<IContextMenuItem> items;

    private boolean cancelBubble;

    private String label;
    private IJSEventHandler handler;

    private boolean cancelHideWhenMiddleMouse;

    public JSPopupIcon(String icon, String cssClass, String title, List<IContextMenuItem> items) {
        init(icon, cssClass, title, items);
    }

    /**
     * label is assigned before init because init reads it to decide whether the icon itself gets
     * the click handler.
     */
    public JSPopupIcon(String icon, String label, String cssClass, String title, List<IContextMenuItem> items) {
        this.label = label;
        init(icon, cssClass, title, items);
    }

    /**
     * contentBox is still null when setParentForItems runs here, so the items get their parent
     * menu again when show calls setItems.
     */
    private void init(String icon, String cssClass, String title, List<IContextMenuItem> items) {
        cancelBubble = false;
        this.setParentForItems(items);
        this.items = items;
        this.contentBox = new ContextMenuPopupContainer();
        this.registerChild(this.contentBox);
        this.contentBox.setCssClass(ContextSubMenu.css().Css());
        handler = this.getEventHandler();
        // With a label, the icon gets no handler and render puts the same handler on the
        // surrounding table instead, so one click toggles the menu once rather than twice.
        this.oIcon = new JIconAction(icon, label == null ? handler : null, cssClass, title, true);
        this.registerChild(this.oIcon);
    }

    /**
     * Each call returns a new handler that toggles the menu; when cancelBubble is set it also
     * stops the event and passes the click to the top-level window's fireEventClick instead.
     */
    protected IJSEventHandler getEventHandler() {
        return new IJSEventHandler()
        {

            @Override
            public void handleEvent(Event e, Node target) {
                changeVisibility();
                if (cancelBubble) {
                    JSUtil.stopEventPropagation(e);
                    JWindow.getTopLevelWindow().fireEventClick(e, target);
                }
            }
        };
    }

    private void setParentForItems(List<IContextMenuItem> items) {
        if (items != null) {
            for (IContextMenuItem item : items) {
                item.setParent(this);
                item.setParentMenu(this.contentBox);
            }
        }
    }

    /**
     * The previous list's children are unregistered before the new list is adopted; show passes
     * the current list back in, so the same items are unregistered and parented again on each
     * opening.
     */
    public void setItems(List<IContextMenuItem> items) {
        this.unRegisterChildren(this.items);
        this.setParentForItems(items);
        this.items = items;
        if (this.contentBox != null) {
            this.contentBox.setItems(items);
        }
    }

    protected void changeVisibility() {
        if (!this.hidden) {
            this.hide();
        } else {
            this.show();
        }
    }

    public void show() {
        this.hidden = false;
        setItems(this.items);
        // The height is set only for long lists, e.g. 11 items gives a 170-pixel box, while 10
        // items keep the container's default height.
        if (items != null && items.size() > 10) {
            contentBox.setHeight(170);
        }
        contentBox.show(this.oIcon.getJDOM());
        // The listener is built once and reused, so hide can remove the same instance that show
        // added.
        if (this.globalClickListener == null) {
            this.globalClickListener = new IJSEventHandler()
            {

                @Override
                public void handleEvent(Event event, Node node) {
                    // In GWT button 4 is the middle button and button 1 the left one; the menu
                    // stays open on a middle click when that option is on, or on a left click with
                    // only the platform ctrl key held.
                    if ((cancelHideWhenMiddleMouse && event.getButton() == 4) ||
                            (event.getButton() == 1 && JSUtil.isPlatformCtrlOnly(event))) {
                        return;
                    }
                    JSPopupIcon.this.hide();
                }
            };
        }
        // the global click listener is registered after a short delay
        JSContext.setJSTimeout(new IJSCallback()
        {

            @Override
            public void callBack() {
                JWindow.getTopLevelWindow().addClickListener(JSPopupIcon.this.globalClickListener);
            }
        }, 100);
    }

    /**
     * Also disables the container's children, and can run while already hidden; the listener is
     * removed only if it was ever created.
     */
    public void hide() {
        this.hidden = true;
        if (this.contentBox != null) {
            this.contentBox.hide();
            this.contentBox.disableChilds();
        }

        if (this.globalClickListener != null) {
            JWindow.getTopLevelWindow().removeClickListener(this.globalClickListener);
        }
    }

    public void setCancelHideWhenMiddleMouse(boolean cancel) {
        cancelHideWhenMiddleMouse = cancel;
    }

    @Override
    public Element getJDOM()
    {
        return this.oIcon.getJDOM();
    }

    @Override
    public void render(IHTMLJsBuilder builder) {
        // Without a label only the icon is written; with one, a one-row table holds the icon cell
        // and a label cell, and the table carries the pointer cursor and the click handler.
        if (label == null) {
            this.oIcon.render(builder);
        } else {
            builder.appendTable("0", "1", null, "cursor:pointer",
                    false, this.registerEventHandler("click", handler, false), null, null);
            builder.appendHTML("<tr><td>");
            this.oIcon.render(builder);
            builder.appendHTML("</td>");
            // The icon's title is escaped for the attribute and repeated on the label cell; with
            // no title the cell gets no extra attributes.
            builder.appendElementStart("td", CssFonts.css().basic(), null, this.oIcon.title == null ? null :
                "title=\"" + builder.escapeForAttribute(this.oIcon.title) + "\"");
            builder.appendText(label);
            builder.appendHTML("</td></tr></table>");
        }
    }

    /**
     * The flag is read by the click handler when a click arrives, so a change affects later clicks
     * without rebuilding anything.
     */
    public void cancelBubble(boolean cancelBubble) {
        this.cancelBubble = cancelBubble;
    }

    /**
     * Allows to disable the icon
     */
    public void setDisabled(boolean disabled) {
        oIcon.setDisabled(disabled);
    }

    @Override
    public void setVisible(boolean value) {
        // Only the icon is shown or hidden; the popup container and the hidden flag are left
        // unchanged.
        oIcon.setVisible(value);
    }
}
