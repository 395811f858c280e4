/*
 * Builds the read-only query panel toolbar that is shown while a past revision is viewed. The
 * constructor creates the controls and registers them as children: a "current" button and a
 * history button when navigation is enabled, an HTML label naming the revision, and a tracker card
 * switch. render lays these controls out as table cells, followed by the inherited action, search,
 * result and tree components. The actions menu is limited to export, print and optionally a work
 * report. wantReload reports whether the "current" button has started a navigation.
 */
package com.cydevia.alm.tracker.web.js.internal.querypanel;

import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.tracker.web.js.internal.sidebar.SidebarPanelBridge;
import com.cydevia.alm.tracker.web.js.internal.trackercards.TrackerCardSwitch;
import com.cydevia.java2js.js.client.widgets.JSToolbar;
import com.cydevia.portal.internal.shared.navigation.BaselineHelper;
import com.cydevia.portal.js.editors.richtext.JSRichTextToolbar;
import com.cydevia.portal.js.editors.richtext.modulehome.ModuleHomeHistoryWidget;
import com.cydevia.portal.js.internal.Workbench;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.menu.ContextMenuItem;
import com.cydevia.reina.web.js.widgets.menu.IContextMenuItem;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarButton;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarPopupButton;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class QPTrackerTreeReadOnly extends QPTrackerTree {
    
    /**
     * Created only when navigation is enabled, so it stays null otherwise and render skips it.
     */
    private ToolbarButton currentRevisionButton;

    private HTMLContainer revisionInfo;
    
    private ToolbarButton historyButton;
    
    /**
     * Set to true only by the "current" button handler, and read through wantReload().
     */
    boolean wantReload;

    public QPTrackerTreeReadOnly(String revision, String trackerCardPreference, boolean enableNavigation) {
        this(revision, trackerCardPreference, enableNavigation, null);
    }

    public QPTrackerTreeReadOnly(String revision, String trackerCardPreference, boolean enableNavigation, SidebarPanelBridge sidebarPanelBridge) {
        super(trackerCardPreference);
        // The inherited sidebar field is null when the three-argument constructor is used.
        sidebar = sidebarPanelBridge;
        if (enableNavigation) {
            currentRevisionButton = new ToolbarButton(Localization.getString("definition.current"), "/cydevia/ria/images/control/arrow_left.gif", Localization.getString("form.documentsAndWiki.tooltip.showCurrentRevisionDetail"), new IJSEventHandler() {
                public void handleEvent(Event event, Node target) {
                    NavigationControler nc = NavigationControler.getInstance();
                    Map<String, String> newParams = new LinkedHashMap<String, String>();
                    // Starts from a copy of the current page's parameters and drops one key so the
                    // page reloads without the revision. If there is no revision key, the query
                    // key is dropped instead.
                    Map<String, String> params = nc.getCurrentPage().getParameters();
                    if (params != null) {
                        newParams.putAll(params);
                        // For example, {revision=12, query=x} loses only revision, while {query=x}
                        // loses query. A null parameter map leads to navigation with an empty map.
                        if (newParams.containsKey("revision")) {
                            newParams.remove("revision");
                        } else if (newParams.containsKey("query")) {
                            newParams.remove("query");
                        }
                    }
                    // The flag is set before navigating, so it is already true while the
                    // navigation runs.
                    wantReload = true;
                    nc.navigateToCurrentPageWithParameters(newParams);
                }
            }, false);
            registerChild(currentRevisionButton);
            historyButton = new ToolbarButton(null, "/cydevia/ria/images/control/history.png", Localization.getString("form.documentsAndWiki.tooltip.showRevisionHistoryTable"), new IJSEventHandler() {
                public void handleEvent(Event event, Node target) {
                    // Uses the minimal parameter set from ModuleHomeHistoryWidget instead of
                    // copying the current page's parameters, then adds view=history.
                    Map<String, String> params = ModuleHomeHistoryWidget.createMinimalParameters();
                    params.put("view", "history");
                    NavigationControler.getInstance().navigateToCurrentPageWithParameters(params);
                }
            }, false);
            registerChild(historyButton);
        }
        
        revisionInfo = new HTMLContainer();
        revisionInfo.setCssClass(JSRichTextToolbar.css().showCurrentVersionLabel());
        StringBuilder sb = new StringBuilder("Showing revision ");
        sb.append("<span style='font-weight:bold;'>");
        sb.append('#');
        // The revision is HTML-escaped because it is inserted into markup through setHTMLContent.
        sb.append(escapeHtml(revision));
        sb.append("</span>");
        revisionInfo.setHTMLContent(sb.toString());
        registerChild(revisionInfo);

        // The card switch also receives the revision.
        trackerSwitch = new TrackerCardSwitch(trackerCardPreference, revision);
        registerChild(trackerSwitch);
    }

    public void render(IHTMLJsBuilder builder) {
        // Uses the two-line toolbar style when the tree row is shown.
        renderContainerStart(builder, showTree?JSToolbar.css().CssTwoLine():JSToolbar.css().Css());
        // Inside a baseline, the navigation buttons, the revision label and the splitter are all
        // omitted.
        if (!BaselineHelper.isInBaseline()) {
            if (currentRevisionButton!=null) {
                builder.appendElementStart("td", css().Cell(), null, null);
                currentRevisionButton.render(builder);
                builder.appendElementEnd("td");
            }
            if (historyButton!=null) {
                builder.appendElementStart("td", css().Cell(), null, null);
                historyButton.render(builder);
                builder.appendElementEnd("td");
            }
            builder.appendElementStart("td", css().Cell(), null, null);
            revisionInfo.render(builder);
            builder.appendElementEnd("td");
            renderSplitter(builder);
        }
        builder.appendElementStart("td", css().Cell(), null, null, true, null);
        actionsButton.render(builder);
        builder.appendElementEnd("td");
        // Keeps the id of this cell, which takes up the remaining width, so the search components
        // can be found again later.
        searchComponentsContainerId = builder.appendElementStart("td", null, "width:100%", null, true, null);
        renderSearchComponents(builder);
        builder.appendElementEnd("td");
        renderResultRow(builder);
        renderSidebarSelector(builder);
        renderTrackerSwitch(builder);
        renderMultiActionButton(builder);
        // Clears the old row reference and records the id of the newly rendered second row. That
        // row is hidden with display:none unless showTree is set.
        nextRow = null;
        nextRowId = renderContainerNewRow(builder, null, showTree ? null : "display:none");
        renderTreeSearchComponents(builder, false);
        renderContainerEnd(builder);
    }

    /**
     * Export and print are always offered. The work report item is added only when the init data
     * allows it and a baseline is active.
     */
    protected void createActionButton(boolean allowEdit, boolean allowDelete) {
        List<IContextMenuItem> actions = new ArrayList<IContextMenuItem>();
        exportItem = new ContextMenuItem(Localization.getString("definition.export"), "/cydevia/ria/images/control/export.gif", null, new IJSEventHandler() {
            public void handleEvent(Event event, Node target) {
                actionExecuter.executeExportAction();
            }
        });
        actions.add(exportItem);
        printItem = new ContextMenuItem(Localization.getString("dialog.print"), "/cydevia/ria/images/control/print.gif", null, new IJSEventHandler() {
            public void handleEvent(Event event, Node target) {
                actionExecuter.executePrintAction();
            }
        });
        actions.add(printItem);
        if (Workbench.getInstance().getInitData().canUseWorkReport && BaselineHelper.isInBaseline()) {
            workReportItem = new ContextMenuItem(Localization.getString("dialog.createWorkReport"), "/cydevia/ria/images/control/work_report.gif", null, new IJSEventHandler() {
                public void handleEvent(Event event, Node target) {
                    handleCreateWorkReport();
                }
            });
            actions.add(workReportItem);
        }
        // The popup button is built from the collected menu items and registered as a child so it
        // can be rendered in render.
        actionsButton = new ToolbarPopupButton(null, "/cydevia/ria/images/actions/actions.png", Localization.getString("form.query.operations"), actions, null);
        registerChild(actionsButton);
    }
    
    public boolean wantReload() {
        return wantReload;
    }

    /**
     * Replaces & first so the entities produced by later replacements are not escaped twice. For
     * example, "a<b" becomes "a&lt;b" and not "a&amp;lt;b".
     */
    private static String escapeHtml(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }
}
