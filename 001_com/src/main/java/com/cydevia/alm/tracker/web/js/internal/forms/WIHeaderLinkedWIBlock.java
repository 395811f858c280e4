/*
 * Draws a horizontal strip of linked work items in a work item header, with a "|" separator before
 * the first external link and an icon for creating a new linked or linking item. Items with a URL
 * are drawn as anchors that share the handlers list, and the others as divs that share
 * noLinkHandlers. On a click, handleClick climbs from the target to the container div whose id is
 * containerId, finds which direct child was hit, and maps its position back to an index in
 * linkedWIs. setLinkedWIs must be called before render for any items to show. The CSS bundle is
 * injected lazily on the first css() call, and boxHtml is static and shared by all instances.
 */
package com.cydevia.alm.tracker.web.js.internal.forms;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.safehtml.shared.UriUtils;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.client.ClientUiContext;
import com.cydevia.alm.shared.api.utils.links.PortalLink;
import com.cydevia.alm.tracker.web.internal.shared.JSLinkedWorkItem;
import com.cydevia.alm.ui.client.CydeviaGWTUtil;
import com.cydevia.portal.internal.shared.navigation.BaselineHelper;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.HandlerReference;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.JIconAction;
import com.cydevia.reina.web.js.widgets.JWindow;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class WIHeaderLinkedWIBlock extends HTMLJsContainerWidget {
    /**
     * Creates and injects the stylesheet on the first call only; later calls reuse the cached
     * bundle.
     */
    public static final CSS css() {
        if (CSSB == null) {
            CSSB = (CssBundle) GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }

    private static CssBundle CSSB;

    private List<JSLinkedWorkItem> linkedWIs;
    /**
     * Click handlers attached to every anchor item; noLinkHandlers serves the items drawn without
     * a URL.
     */
    private List<HandlerReference> handlers;
    private String containerHtml;
    private JIconAction icon;
    private static String boxHtml;
    private String containerId;
    private WorkItemPreview form;
    /**
     * Stays null except on IE8, where the mouseup handler stores the button so that the click
     * handler reads it instead of the click event's value.
     */
    private Integer ie8MouseButton = null;
    private List<HandlerReference> noLinkHandlers;

    public WIHeaderLinkedWIBlock(final boolean backLinks, final WorkItemPreview form) {
        this.form = form;
        handlers = new ArrayList<HandlerReference>();
        handlers.add(registerEventHandler("click", new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                int button = event.getButton();

                if (CydeviaGWTUtil.isIE8() && ie8MouseButton != null)
                    button = ie8MouseButton;

                // GWT reports the left button as 1 and the middle button as 4; a middle click
                // opens a tab, except in Firefox and IE8, where it is ignored.
                boolean openInTab = (button == 4);
                // middle click does not open in a tab in Firefox and IE8
                if (openInTab && (JSUtil.isFF || CydeviaGWTUtil.isIE8())) {
                    openInTab = false;
                }

                // A left click or an accepted middle click is handled, and a platform Ctrl click
                // also opens a tab; other buttons pass through untouched.
                if (button == 1 || openInTab) {
                    handleClick(target, openInTab || JSUtil.isPlatformCtrlOnly(event));
                    JSUtil.stopEventPropagation(event);
                }
            }
        }, false));
        if (CydeviaGWTUtil.isIE8()) {
            handlers.add(registerEventHandler("mouseup", new IJSEventHandler() {
                @Override
                public void handleEvent(Event event, Node target) {
                    ie8MouseButton = event.getButton();
                    JSUtil.stopEventPropagation(event);
                }
            }, false));
        }
        noLinkHandlers = new ArrayList<HandlerReference>();
        noLinkHandlers.add(registerEventHandler("click", new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                // Items without a URL always open in the form, never in a tab, whatever button or
                // modifier is used.
                handleClick(target, false);
            }
        }, false));

        String iconUrl = "/cydevia/ria/images/actions/create_link.gif";
        String tooltip = backLinks ? Localization.getString("form.workitem.button.createLinkedWI.label") :
                Localization.getString("form.workitem.button.createLinkingWI.label");
        icon = new JIconAction(iconUrl, new IJSEventHandler() {
            public void handleEvent(Event event, Node target) {
                JSUtil.stopEventPropagation(event);
                // The click is stopped here, then forwarded to the top-level window, before the
                // create popup opens anchored at the icon's element.
                JWindow.getTopLevelWindow().fireEventClick(event, target);
                if (backLinks) {
                    form.showCreateLinked(icon.getJDOM());
                } else {
                    form.showCreateLinking(icon.getJDOM());
                }
            }

        }, css().Icon(), tooltip, false);
        registerChild(icon);
        // This sets containerId; until it is set, handleClick does nothing.
        prepareHTML();
    }

    protected void handleClick(Node target, boolean openInTab) {
        if (containerId == null) {
            return;
        }
        Element node = (Element) target;
        Element childNode = null;
        boolean isExternal = false;
        // Walks up from the clicked node; childNode holds the node one level below the current
        // one, so when the container is reached it is the container's direct child on the click
        // path.
        for (; node != null; node = (Element) node.getParentNode()) {
            if (containerId.equals(node.getId())) {
                for (int i = 0; i < node.getChildNodes().getLength(); i++) {
                    Node child = node.getChildNodes().getItem(i);
                    Element el;
                    // Every child after the separator sits one position past its list index. For
                    // internal A and B and external C, the children are A(0), B(1), separator(2)
                    // and C(3), so C maps to 3 - 1 = 2.
                    if (Element.is(child) && (el = Element.as(child)).getClassName().equals("separator")) {
                        isExternal = true;
                    } else if (child == childNode) {
                        // children contains a separator between internal and external items, so we need to split indices list
                        int index = isExternal ? i - 1 : i;
                        // Ignores a child that has no list entry, such as a position beyond the
                        // last item.
                        if (index >= linkedWIs.size()) {
                            return;
                        }
                        JSLinkedWorkItem linkedWorkItem = linkedWIs.get(index);
                        String revision = linkedWorkItem.revision;
                        // An item without its own revision takes the form's revision, but only
                        // outside a baseline.
                        if (revision == null && form.getData() != null && !BaselineHelper.isInBaseline()) {
                            revision = form.getData().revision;
                        }
                        if (linkedWorkItem.isExternalLink) {
                            // External links always open in a new window, with the sanitized URI,
                            // whatever the button.
                            JSUtil.openInNewWindow(UriUtils.sanitizeUri(linkedWorkItem.workitemURI), null);
                        } else {
                            if (openInTab) {
                                JSUtil.openInNewWindow(linkedWorkItem.workitem.getReference()
                                        .createLink(ClientUiContext.getInstance()).toEncodedRelativeUrl(), null);
                            } else {
                                form.display(linkedWorkItem.workitemURI, revision);
                            }
                        }
                        return;
                    }
                }
                // The container was reached, but no direct child on the path matched (for example,
                // the container itself was clicked), so nothing opens.
                return;
            }
            childNode = node;
        }
    }

    public void setLinkedWIs(List<JSLinkedWorkItem> linkedWIs) {
        // Copies into a new list, so later changes to the caller's list do not affect what is
        // drawn or indexed; a null argument throws from addAll.
        this.linkedWIs = new ArrayList<JSLinkedWorkItem>();
        this.linkedWIs.addAll(linkedWIs);
    }

    public Element getJDOM() {
        // Always returns null; this widget exposes no element of its own.
        return null;
    }

    public void setIconVisible(boolean visible) {
        icon.setVisible(visible);
    }

    private void prepareHTML() {
        if (containerHtml == null) {
            HTMLBuilder builder = new HTMLBuilder();
            // The returned id becomes containerId, the anchor handleClick looks for; the element
            // is left open and is closed by the final "</div>" in render.
            containerId = builder.appendElementStart("div", css().Css(), null, null, true, Collections.EMPTY_LIST);
            containerHtml = builder.toString();

            // boxHtml is static and built only once, by the first instance, and each use of it is
            // closed by the "</div>" after the item's title.
            if (boxHtml == null) {
                builder.clear();
                builder.appendElementStart("div", css().Box(), null, null);
                boxHtml = builder.toString();
            }
        }
    }

    public static interface CSS extends CssResource {
        String Css();

        String Icon();

        String Box();

        String Link();
    }

    protected static interface CssBundle extends ClientBundle {
        @Source("WIHeaderLinkedWIBlock.css")
        CSS css();
    }

    @Override
    public void render(IHTMLJsBuilder builder) {
        builder.appendHTML(containerHtml);

        if (linkedWIs != null) {
            // draw items
            boolean firstExternalLink = true;
            // An explicit iterator lets hasNext mark the last item, which gets an extra wrapper
            // and the icon.
            for (Iterator<JSLinkedWorkItem> iter = linkedWIs.iterator(); iter.hasNext();) {
                JSLinkedWorkItem wi = iter.next();
                // The separator is drawn only once, before the first external item; handleClick
                // relies on it to shift the indices that follow.
                if (wi.isExternalLink && firstExternalLink) {
                    builder.appendElementStart("div", "separator", "white-space:nowrap;float:left;padding:4px 3px 0px 3px", null);
                    builder.appendHTML("|");
                    builder.appendHTML("</div>");
                    firstExternalLink = false;
                }

                // The last item and the icon share one nowrap wrapper, so the icon stays on the
                // same line as that item.
                if (!iter.hasNext()) {
                    builder.appendElementStart("div", null, "white-space:nowrap;float:left", null);
                }

                builder.appendHTML(boxHtml);

                String wiUrl = null;
                if (wi.isExternalLink) {
                    // An external item with no URI gets no URL and is drawn as a plain div.
                    wiUrl = wi.workitemURI != null ? UriUtils.sanitizeUri(wi.workitemURI) : null;
                } else {
                    try {
                        PortalLink wiLink = wi.workitem.getReference().createLink(ClientUiContext.getInstance());
                        wiUrl = wiLink.toEncodedRelativeUrl();
                        // Unresolvable work items are drawn without a link, and so are items whose
                        // link creation throws, since wiUrl then stays null.
                        if (wi.workitem.isUnresolvable()) {
                            wiUrl = null;
                        }
                    } catch (Exception e) {
                        Logger.error("Cannot create link on WI " + e.getMessage());
                    }
                }
                if (wiUrl != null) {
                    // The URL is HTML-escaped into href, and the shared click handlers are
                    // attached so that clicks can be routed through handleClick.
                    builder.appendElementStart("a", css().Link(), null,
                            "href=\"" + SafeHtmlUtils.htmlEscape(wiUrl) + "\"", false, handlers);
                } else {
                    builder.appendElementStart("div", null, null, null, false, noLinkHandlers);
                }
                wi.renderHeaderTitle(builder, false);
                if (wiUrl != null) {
                    builder.appendHTML("</a>");
                } else {
                    builder.appendHTML("</div>");
                }
                builder.appendHTML("</div>");

                if (!iter.hasNext()) {
                    // The create icon appears only when the form's data has no revision, and never
                    // when the form has no data.
                    if (form.getData() != null && form.getData().revision == null) {
                        icon.render(builder);
                    }

                    builder.appendHTML("</div>");
                }
            }
        }
        // With no items, the icon is drawn straight into the container, under the same revision
        // condition.
        if (linkedWIs == null || linkedWIs.size() == 0) {
            if (form.getData() != null && form.getData().revision == null) {
                icon.render(builder);
            }
        }
        // Closes the container div that containerHtml opened.
        builder.appendHTML("</div>");
    }

}
