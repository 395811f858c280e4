/*
 * A collapsible panel with a title row (optional icon, title text and resize icon) above a content
 * cell that is hidden while collapsed. render writes the HTML through a builder and records
 * element ids. The title and content cells are looked up by those ids after rendering and cached
 * until the next render. Clicking the resize icon flips expanded; expand and collapse swap the
 * icon's image and tooltip and show or hide the content cell. setContent swaps which child is
 * registered and, once the panel has rendered, rewrites the content cell in place.
 */
package com.cydevia.java2js.js.client.widgets;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.TableCellElement;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.HandlerReference;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.js.widgets.JIconAction;
import com.cydevia.reina.web.shared.html.IHTMLPanel;
import com.cydevia.reina.web.shared.html.IHTMLWidget;
import com.cydevia.reina.web.shared.localization.Localization;

public class JSPreviewPanel extends HTMLJsContainerWidget implements IHTMLPanel {

    private static CssBundle CSSB;

    public interface CSS extends CssResource {
        String TitleTd();

        String Panel();

        String PanelFixed();

        String Title();

        String Icon();

        String Container();
    }

    protected interface CssBundle extends ClientBundle {
        @Source("JSPreviewPanel.css")
        CSS css();
    }

    public static final CSS css() {
        if (CSSB == null) {
            CSSB = GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }

    private String titleTdId;
    /**
     * Cached element for titleTdId; it is cleared on each render so that the next lookup uses the
     * new id.
     */
    private TableCellElement titleTd;
    private String contentTdId;
    private TableCellElement contentTd;
    private JIconAction resizeIcon;
    private String title;
    /**
     * Starts false, so panels built without an expanded argument render collapsed.
     */
    private boolean expanded;
    protected IHTMLWidget content;
    /**
     * Set at the end of render; until then, the cell getters return null without touching the DOM.
     */
    protected boolean wasRendered;
    protected String css;
    /**
     * Read only during render, where it chooses between the Panel and PanelFixed classes for the
     * content table.
     */
    private boolean fullSize;
    /**
     * Id of the title row's div, used by turnOffHover to reset that div's class.
     */
    private String containerId;

    /**
     * With this constructor the title stays null and the panel starts collapsed.
     */
    public JSPreviewPanel(String css) {
        init();
        this.css = css;
    }

    private void init() {
        // Toggles the state and applies it at once through expandedChanged.
        IJSEventHandler click = new IJSEventHandler() {

            @Override
            public void handleEvent(Event event, Node target) {
                expanded = !expanded;
                expandedChanged();
            }
        };
        // Starts with the minimize image and tooltip; collapse swaps both before the first render
        // when the panel is collapsed.
        resizeIcon = new JIconAction("/cydevia/ria/images/control/minimize_portlet.gif", click, css().Icon(), Localization.getString("form.panel.message.minimize"), false);
        registerChild(resizeIcon);
    }

    public JSPreviewPanel() {
        init();
        this.css = css().Container();
    }

    public JSPreviewPanel(String title, boolean expanded) {
        init();
        this.css = css().Container();
        this.expanded = expanded;
        this.title = title;
    }

    public JSPreviewPanel(String title, boolean expanded, String css) {
        init();
        this.css = css;
        this.expanded = expanded;
        this.title = title;
    }

    /**
     * Returns null by default, so no icon cell is written. A subclass that returns a URL gets a
     * clickable icon cell before the title.
     */
    protected String getIconUrl() {
        return null;
    }

    @Override
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        expandedChanged();
    }

    public void setFullSize(boolean fullSize) {
        this.fullSize = fullSize;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
        if (getTitleTd() != null) {
            getTitleTd().setInnerHTML(title);
        }
    }

    /**
     * Returns null by default, which makes the title unclickable and selects the plain title
     * class.
     */
    protected IJSEventHandler getClickHandler() {
        return null;
    }

    protected boolean hasTitleBottomMargin() {
        return false;
    }

    @Override
    public void render(IHTMLJsBuilder builder) {
        // This runs before renderFooter draws the resize icon, so a collapsed panel renders with
        // the maximize image and tooltip.
        if (!expanded) {
            collapse();
        }
        final IJSEventHandler clickHandler = getClickHandler();
        // The handler is registered even when clickHandler is null, and then ignores clicks. The
        // same reference is attached to both the icon image and the title cell.
        HandlerReference clickRegisteredHandler = registerEventHandler("click", new IJSEventHandler() {

            @Override
            public void handleEvent(Event event, Node target) {
                if (clickHandler != null) {
                    clickHandler.handleEvent(event, target);
                    // Replaces the whole class list of the title div, which drops both the click
                    // class and any bottom-margin class.
                    turnOffHover();
                }
            }
        }, false);

        // For example, a click handler together with a bottom margin gives
        // "cydevia-JSPreviewPanelTitleClick cydevia-JSPreviewPanelTitleBottomMargin".
        String className = clickHandler != null ? "cydevia-JSPreviewPanelTitleClick" : "cydevia-JSPreviewPanelTitle";
        if (hasTitleBottomMargin()) {
            className += " cydevia-JSPreviewPanelTitleBottomMargin";
        }
        containerId = builder.appendElementStart("div", className, null, null, true, null);
        builder.appendTable("0", "0", null, "width:100%");
        builder.appendElementStart("tr", null, null, null);
        if (getIconUrl() != null) {
            builder.appendElementStart("td", null, null, null);
            builder.appendImage(getIconUrl(), "cydevia-JSPreviewPanelTitle-icon", null, null, false, clickRegisteredHandler, null, null);
            builder.appendHTML("</td>");
        }
        // The new HTML creates new elements, so the cached cell is cleared and will be looked up
        // again by its new id.
        titleTd = null;
        titleTdId = builder.appendElementStart("td", css().TitleTd(), null, null, true, clickRegisteredHandler, null, null);
        builder.appendHTML(title);
        builder.appendHTML("</td>");

        // Adds 12px of right padding only under MSIE.
        builder.appendElementStart("td", null, "white-space:nowrap;" + (JSUtil.isMSIE ? "padding-right:12px;" : ""), null);
        renderFooter(builder);
        builder.appendHTML("</td></tr></table></div>");
        builder.appendTable("0", "0", fullSize ? css().Panel() : css().PanelFixed(), null);
        builder.appendElementStart("tr", null, null, null);
        String style = "padding-left:10px;padding-right:10px;width:100%;";
        if (!expanded) {
            // The content cell is hidden inline while collapsed, so it starts out invisible
            // without any DOM call.
            style += "display:none";
        }
        contentTd = null;
        // The builder must leave this td open, because render closes it with </td> after the
        // content.
        contentTdId = createContentTdId(builder, style);
        if (content != null) {
            content.render(builder);
        }
        builder.appendHTML("</td></tr></table>");
        // From here on, getContentTd and getTitleTd can resolve their elements by id.
        wasRendered = true;
    }

    private void turnOffHover() {
        final Element container = Document.get().getElementById(containerId);
        if (container != null) {
            container.setClassName(("cydevia-JSPreviewPanelTitle"));
        }
    }

    /**
     * Overrides must open exactly one td, leave it open and return its id.
     */
    protected String createContentTdId(IHTMLJsBuilder builder, String style) {
        return builder.appendElementStart("td", null, style, null, true, null);
    }

    protected void renderFooter(IHTMLJsBuilder builder) {
        resizeIcon.render(builder);
    }

    protected void expand() {
        // Shows the cell and switches the icon back to minimize; collapse does the same in
        // reverse.
        JSUtil.showTd(getContentTd(), true);
        resizeIcon.setSrc("/cydevia/ria/images/control/minimize_portlet.gif");
        resizeIcon.setTitle(Localization.getString("form.panel.message.minimize"));
    }

    protected void collapse() {
        resizeIcon.setSrc("/cydevia/ria/images/control/maximize_portlet.gif");
        resizeIcon.setTitle(Localization.getString("form.panel.message.maximize"));
        JSUtil.showTd(getContentTd(), false);
    }

    public TableCellElement getContentTd() {
        // Returns null before the first render. After that, a failed lookup is retried on the next
        // call, because only a found element is cached.
        if (wasRendered && contentTd == null) {
            contentTd = (TableCellElement) Document.get().getElementById(contentTdId);
        }
        return contentTd;
    }

    private TableCellElement getTitleTd() {
        if (wasRendered && titleTd == null) {
            titleTd = (TableCellElement) Document.get().getElementById(titleTdId);
        }
        return titleTd;
    }

    private void expandedChanged() {
        if (expanded) {
            expand();
        } else {
            collapse();
        }
    }

    @Override
    public void setContent(IHTMLWidget newContent) {
        // The old content is unregistered only when it is a JS widget; the same check decides
        // whether the new content is registered.
        if (content != null && content instanceof IHTMLJsWidget) {
            unRegisterChild((IHTMLJsWidget) content);
        }
        this.content = newContent;
        // Null content clears the rendered cell; before render, it only clears the stored field.
        if (newContent == null) {
            if (getContentTd() != null) {
                getContentTd().setInnerHTML("");
            }
        } else {
            if (content instanceof IHTMLJsWidget) {
                registerChild((IHTMLJsWidget) content);
            }
            if (getContentTd() != null) {
                // After render, the new content is drawn into a fresh builder and replaces the
                // cell's HTML; before render, it is drawn by the next render.
                HTMLBuilder builder = new HTMLBuilder();
                newContent.render(builder);
                getContentTd().setInnerHTML(builder.toString());
            }
        }
    }

    @Override
    public Element getJDOM() {
        return null;
    }

    /**
     * Once the icon is hidden, the panel can only be toggled through setExpanded.
     */
    public void hideResizableIcon() {
        resizeIcon.setVisible(false);
    }

}
