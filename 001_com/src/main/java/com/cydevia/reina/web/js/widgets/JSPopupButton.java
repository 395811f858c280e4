package com.cydevia.reina.web.js.widgets;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.TableCellElement;
import com.google.gwt.dom.client.TableElement;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.cydevia.reina.web.js.dom.JSContext;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.HandlerReference;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.menu.ContextMenuPopupContainer;
import com.cydevia.reina.web.js.widgets.menu.ContextSubMenu;
import com.cydevia.reina.web.js.widgets.menu.IContextMenuItem;

import java.util.Arrays;
import java.util.List;

/**
 * Button with an arrow that opens a menu of items. With a click handler the button part runs it
 * and only the arrow opens the menu; without one the whole button opens the menu.
 */
public class JSPopupButton extends HTMLJsContainerWidget {

    public interface CSS extends CssResource {
        String ArrowDisabled();

        String Arrow();

        String IconTD();

        String Button();

        String ButtonOver();

        String IconMulti();

        String Label();

        String HideSplitter();

        String HideSplitterSearchButton();

        String Icon();

        String IconDisabled();
    }

    protected interface CssBundle extends ClientBundle {
        @ClientBundle.Source("JSPopupButton.css")
        CSS css();
    }

    /**
     * Created once and shared by all buttons.
     */
    private static CssBundle CSSB;

    /**
     * The style sheet, injected on first use.
     */
    public static CSS css() {
        // Creation and injection happen only on the first call; later calls reuse the bundle.
        if (CSSB == null) {
            CSSB = GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }

    private String label;
    private final String iconUrl;
    private String tooltip;
    /**
     * An extra class appended after the base button class.
     */
    private final String cssClass;
    /**
     * Runs when the button part is clicked; while null, that click opens the menu. It may be
     * replaced at any time.
     */
    public IJSEventHandler clickHandler;
    private String url;
    private boolean disabled;
    private boolean disabledAction;
    private boolean disabledMenu;
    private boolean visible = true;
    private String style;
    private List<IContextMenuItem> items;
    private final ContextMenuPopupContainer contentBox;
    /**
     * True while the menu is closed; the menu starts closed.
     */
    private boolean hidden = true;
    private boolean cancelHideWhenMiddleMouse;
    /**
     * Created on the first show and reused, so hide removes the same listener that show added.
     */
    private IJSEventHandler globalClickListener;
    /**
     * Set by render. While null, the setters that touch the DOM only store their value.
     */
    private String buttonId;
    private String labelTdId;
    /**
     * Registered once in the constructor and attached to the cells by render.
     */
    private HandlerReference buttonHandler;
    private HandlerReference arrowHandler;
    private HandlerReference overHandler;
    private HandlerReference outHandler;

    public JSPopupButton(String label, String icon, String tooltip, List<IContextMenuItem> items, String cssClass,
            IJSEventHandler clickHandler) {
        this(label, icon, tooltip, items, cssClass, clickHandler, null, false);
    }

    /**
     * @param url link the button part opens with a middle click, or null
     */
    public JSPopupButton(String label, String icon, String tooltip, List<IContextMenuItem> items, String cssClass,
            IJSEventHandler clickHandler, String url, boolean disabled) {
        // An empty label counts as none, so render draws no label cell.
        this.label = label != null && label.isEmpty() ? null : label;
        this.iconUrl = icon;
        this.tooltip = tooltip;
        this.cssClass = cssClass;
        this.clickHandler = clickHandler;
        this.url = url;
        this.disabled = disabled;
        this.contentBox = new ContextMenuPopupContainer();
        this.contentBox.setCssClass(ContextSubMenu.css().Css());
        registerChild(this.contentBox);
        // Runs after contentBox exists, since setItems hands the box to each item and the items to
        // the box.
        setItems(items);
        IJSEventHandler openMenu = new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                // With the button or the menu disabled, the click is swallowed without opening
                // anything.
                if (!JSPopupButton.this.disabled && !JSPopupButton.this.disabledMenu) {
                    changeVisibility();
                }
                // Stopped so the same click does not also reach the window click listener and
                // close the menu again.
                JSUtil.stopEventPropagation(event);
            }
        };
        this.arrowHandler = registerEventHandler("click", openMenu, false);
        this.buttonHandler = registerEventHandler("click", new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                // A disabled click does nothing, and the event is not stopped.
                if (JSPopupButton.this.disabled || JSPopupButton.this.disabledAction) {
                    return;
                }
                // Without a click handler the button part works like the arrow.
                if (JSPopupButton.this.clickHandler == null) {
                    changeVisibility();
                    JSUtil.stopEventPropagation(event);
                } else if (JSPopupButton.this.url != null && event.getButton() == Event.BUTTON_MIDDLE) {
                    JSUtil.openInNewWindow(JSPopupButton.this.url, null);
                } else {
                    // Read at click time, so a handler replaced after construction is the one that
                    // runs.
                    JSPopupButton.this.clickHandler.handleEvent(event, target);
                }
            }
        }, false);
        this.overHandler = registerEventHandler("mouseover", new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                TableElement button = getButton();
                // A disabled button gets no hover style.
                if (button != null && !JSPopupButton.this.disabled) {
                    button.setClassName(StyleButtonOver());
                }
            }
        }, false);
        this.outHandler = registerEventHandler("mouseout", new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                TableElement button = getButton();
                // Mouse out restores the base class, even on a disabled button.
                if (button != null) {
                    button.setClassName(buttonClass());
                }
            }
        }, false);
    }

    /**
     * Protected so subclasses can supply other classes.
     */
    protected String StyleArrowDisabled() {
        return css().ArrowDisabled();
    }

    protected String StyleArrow() {
        return css().Arrow();
    }

    protected String StyleIconTD() {
        return css().IconTD();
    }

    protected String StyleButton() {
        return css().Button();
    }

    protected String StyleButtonOver() {
        return css().ButtonOver();
    }

    protected String StyleIconMulti() {
        return css().IconMulti();
    }

    protected String StyleLabel() {
        return css().Label();
    }

    protected String StyleHideSplitter() {
        return css().HideSplitter();
    }

    protected String StyleHideSplitterSearchButton() {
        return css().HideSplitterSearchButton();
    }

    protected String StyleIcon() {
        return css().Icon();
    }

    protected String StyleIconDisabled() {
        return css().IconDisabled();
    }

    /**
     * Class of the label cell; subclasses give their own.
     */
    protected String getLabelClass() {
        return StyleLabel();
    }

    /**
     * Class of the arrow cell that splits the label from the menu while the menu is enabled;
     * subclasses give their own.
     */
    protected String getSplitterClass() {
        return StyleArrow();
    }

    private String buttonClass() {
        // The base Button class, then a space and cssClass when one is given.
        return cssClass != null ? StyleButton() + " " + cssClass : StyleButton();
    }

    private TableElement getButton() {
        // Looked up by id on each call, so it gives null before render or once the element has
        // left the document.
        return buttonId == null ? null : (TableElement) Document.get().getElementById(buttonId);
    }

    @Override
    public Element getJDOM() {
        return getButton();
    }

    /**
     * Replaces the menu items.
     */
    public void setItems(List<IContextMenuItem> items) {
        // The old items are unregistered before the new ones are attached.
        if (this.items != null) {
            unRegisterChildren(this.items);
        }
        // Null leaves the menu without items.
        this.items = items;
        if (items != null) {
            for (IContextMenuItem item : items) {
                item.setParent(this);
                item.setParentMenu(this.contentBox);
            }
        }
        this.contentBox.setItems(items);
    }

    /**
     * Changes the label; an already rendered button shows it at once.
     */
    public void setText(String text) {
        // A button rendered without a label has no label cell, so the new text shows only after
        // the next render.
        this.label = text;
        Element labelTd = labelTdId == null ? null : Document.get().getElementById(labelTdId);
        if (labelTd != null) {
            labelTd.setInnerHTML(HTMLBuilder.escape2(text));
        }
    }

    /**
     * Inline style of the button's table.
     */
    public void setStyle(String style) {
        // On a rendered button this replaces the whole style attribute.
        this.style = style;
        TableElement button = getButton();
        if (button != null) {
            button.setAttribute("style", style);
        }
    }

    public void setDisabled(boolean disabled) {
        // Only stored: clicks check it at once, but icon and arrow classes change only at the next
        // render.
        this.disabled = disabled;
    }

    /**
     * Disables only the button part (its click action); the menu arrow stays usable.
     */
    public void setDisabledAction(boolean disabledAction) {
        // Like setDisabled, this affects clicks at once and styles at the next render.
        this.disabledAction = disabledAction;
    }

    /**
     * Disables only the menu arrow; the button part stays usable.
     */
    public void setDisabledMenu(boolean disabledMenu) {
        this.disabledMenu = disabledMenu;
    }

    public boolean isDisabledAction() {
        // True when either the whole button or only its action is disabled.
        return disabled || disabledAction;
    }

    /**
     * Also shown as the title of an already rendered button.
     */
    public void setTooltip(String tooltip) {
        this.tooltip = tooltip;
        TableElement button = getButton();
        if (button != null) {
            // Null clears the title.
            button.setTitle(tooltip == null ? "" : tooltip);
        }
    }

    /**
     * The link a middle click on the button part opens; null turns that off.
     */
    public void setMiddleMouseUrl(String url) {
        this.url = url;
    }

    @Override
    public void setVisible(boolean visible) {
        // Also kept for render, which hides the table with display:none.
        this.visible = visible;
        TableElement button = getButton();
        if (button != null) {
            JSUtil.showTable(button, visible);
        }
    }

    /**
     * Whether a middle click leaves the open menu open.
     */
    public void setCancelHideWhenMiddleMouse(boolean cancel) {
        this.cancelHideWhenMiddleMouse = cancel;
    }

    /**
     * Whether the menu is open.
     */
    public boolean isShown() {
        return !hidden;
    }

    protected void changeVisibility() {
        if (hidden) {
            show();
        } else {
            hide();
        }
    }

    /**
     * Opens the menu below the button.
     */
    public void show() {
        hidden = false;
        // Runs setItems again on the same list, so items added to it since then are attached
        // before showing.
        setItems(items);
        // More than ten items fix the popup height at 170; ten or fewer leave the height as it is.
        if (items != null && items.size() > 10) {
            contentBox.setHeight(170);
        }
        // Positioned at the button's table, which is null before render.
        contentBox.show(getJDOM());
        if (globalClickListener == null) {
            globalClickListener = new IJSEventHandler() {
                @Override
                public void handleEvent(Event event, Node node) {
                    // A middle click with cancelHideWhenMiddleMouse set, or a left click with only
                    // the platform's ctrl key, leaves the menu open. Any other click closes it.
                    if ((cancelHideWhenMiddleMouse && event.getButton() == Event.BUTTON_MIDDLE)
                            || (event.getButton() == Event.BUTTON_LEFT && JSUtil.isPlatformCtrlOnly(event))) {
                        return;
                    }
                    hide();
                }
            };
        }
        // Registered a little later, so the click that opened the menu does not close it again.
        JSContext.setJSTimeout(new IJSCallback() {
            @Override
            public void callBack() {
                JWindow.getTopLevelWindow().addClickListener(globalClickListener);
            }
        }, 100);
    }

    /**
     * Closes the menu.
     */
    public void hide() {
        // Also runs from the window listener on any click outside the menu.
        hidden = true;
        contentBox.hide();
        contentBox.disableChilds();
        if (globalClickListener != null) {
            JWindow.getTopLevelWindow().removeClickListener(globalClickListener);
        }
    }

    @Override
    public void render(IHTMLJsBuilder builder) {
        // display:none goes after the custom style, so it overrides any display that style sets.
        String tableStyle = (style != null ? style : "") + (visible ? "" : "display:none;");
        // The id is kept so later setters can find the table. The hover handlers sit on the whole
        // table.
        buttonId = builder.appendElementStart("table", null, buttonClass(), null, false, Arrays.asList(overHandler, outHandler),
                "border-collapse:separate;" + tableStyle);
        builder.appendHTML("<tr>");
        // The icon and label cells share the click handler of the button part.
        List<HandlerReference> buttonHandlers = Arrays.asList(buttonHandler);
        // A cell only for what exists: no icon url means no icon cell, and no label means no label
        // cell.
        if (iconUrl != null) {
            builder.appendCellStart(null, StyleIconTD(), "td", null, "middle", null, false, buttonHandlers);
            builder.appendImage(iconUrl, disabled || disabledAction ? StyleIconDisabled() : StyleIcon(), null, tooltip);
            builder.appendHTML("</td>");
        }
        if (label != null) {
            labelTdId = builder.appendCellStart(null, getLabelClass(), "td", null, "middle", null, false, buttonHandlers);
            builder.appendText(label);
            builder.appendHTML("</td>");
        }
        // The arrow cell is always drawn with its own handler. Its disabled style comes from
        // disabled or disabledMenu as they stand at render time.
        builder.appendCellStart(null, disabled || disabledMenu ? StyleArrowDisabled() : getSplitterClass(), "td", null, "middle", null, false,
                Arrays.asList(arrowHandler));
        // The non-breaking space keeps the arrow cell from being empty.
        builder.appendHTML("&nbsp;</td></tr></table>");
    }
}
