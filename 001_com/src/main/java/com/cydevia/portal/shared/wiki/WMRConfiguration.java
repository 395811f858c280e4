/*
 * Shows WikiConfigurationMacroData as a table. Each row can have edit and delete buttons, all
 * inside one container widget owned by the renderer. render builds a WikiMacro table tree from the
 * data and renders it into a builder bound to the container. The container's HTML is set from
 * that, and then the container is emitted into the page. Action cells are anonymous nodes that
 * create the buttons while the table renders. A delete goes through the RPC service, and its
 * callback rebuilds the content of that same container from the returned data, with no page
 * reload.
 */
package com.cydevia.portal.shared.wiki;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.alm.ui.client.wiki.WikiDataService;
import com.cydevia.alm.ui.client.wiki.WikiDataServiceAsync;
import com.cydevia.alm.ui.shared.wiki.WikiConfigurationMacroData;
import com.cydevia.portal.internal.shared.navigation.InitData;
import com.cydevia.portal.js.internal.Workbench;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.HTMLSimpleContainer;
import com.cydevia.reina.web.js.widgets.JButton;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class WMRConfiguration extends DefaultWikiMacroRenderer {
    /**
     * One container per renderer instance, shared by render and the delete callback. The callback
     * redraws through this field, so it must keep pointing at the container already placed on the
     * page.
     */
    HTMLSimpleContainer container;

    /**
     * Async RPC proxy, used only by the delete handler in renderActions.
     */
    WikiDataServiceAsync service = (WikiDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(WikiDataService.class));

    public WMRConfiguration() {
        container = new HTMLSimpleContainer();
        container.setStyles("height:auto;");
    }

    public void render(IHTMLBuilder builder, WikiMacro macro) {
        // The macro's attached data must be this type, or the cast throws.
        WikiConfigurationMacroData data = (WikiConfigurationMacroData) macro.data;
        // Without data, a plain message is written and nothing is registered, so there is nothing
        // for a later delete to redraw.
        if (data == null) {
            builder.appendHTML("Configuration: Data null");
            return;
        }

        // The container is registered as a child of the page's widget before its content is built
        // or it is rendered.
        builder.getParentWidget().registerChild(container);

        // Content goes to a builder bound to the container, not to the outer builder. The
        // container then takes that HTML and renders itself into the outer output, so the delete
        // callback can later swap the content in place.
        IHTMLJsBuilder b = new HTMLBuilder(container);
        renderContent(b, data);
        container.setHTMLContent(b.toString());
        container.render(builder);
    }

    /**
     * The header row follows the iteration order of data.columns, one plain-text cell per column
     * name. An actions header is added when haveActions is true. renderRow uses the same test, so
     * header and body cell counts agree.
     */
    void renderContent(IHTMLBuilder builder, WikiConfigurationMacroData data) {
        WikiMacro table = new WikiMacro("table");
        WikiTableRow headerRow = new WikiTableRow();
        table.addChild(headerRow);
        for (String columnId: data.columns.keySet()) {
            String columnName = data.columns.get(columnId);
            WikiTableCell cell = new WikiTableCell();
            cell.addChild(new WikiText(columnName, "plain"));
            headerRow.addChild(cell);
        }

        if (haveActions(data)) {
            WikiTableCell cell = new WikiTableCell();
            cell.addChild(new WikiText(Localization.getString("definition.actions"),"plain"));
            headerRow.addChild(cell);
        }

        for (String rowId: data.rows.keySet()) {
            renderRow(data, table, rowId);
        }

        table.render(builder);
    }

    private void renderRow(final WikiConfigurationMacroData data, WikiMacro table, final String rowId) {
        // Values are placed by position and are not looked up by column id. Each row's list must
        // therefore be in column order and of the same length for the cells to line up.
        ArrayList<WikiConfigurationMacroData.Value> rowData = data.rows.get(rowId);

        WikiTableRow row = new WikiTableRow();
        table.addChild(row);
        for (WikiConfigurationMacroData.Value cellData: rowData) {
            WikiTableCell cell = new WikiTableCell();
            String content = cellData.label;
            // An icon turns the cell into an image followed by the label in a span. The label is
            // passed as HTML either way, so markup in a label is not escaped. The build id is
            // added to the icon URL only when the workbench has init data.
            if (cellData.iconUrl != null) {
                String iconUrl = cellData.iconUrl;
                InitData initData = Workbench.getInstance().getInitData();
                if (initData != null) {
                    iconUrl = JSSharedUtil.addBuildIdToUrl(iconUrl, initData.buildID);
                }
                content = "<img src=\"" + iconUrl + "\" style=\"vertical-align:middle;\">" +
                        "<span style=\"margin-left:3px;\">" + content + "</span>";
            }
            cell.addChild(new WikiText(content, "html"));
            row.addChild(cell);
        }

        if (haveActions(data)) {
            WikiTableCell cell = new WikiTableCell();
            // This node adds nothing to wiki source, because buildWiki is empty. It produces
            // output only when the table renders it. The cast to IHTMLJsBuilder works only if the
            // table passes down the builder created in render or in the delete callback.
            cell.addChild(new WikiNode() {
                @Override
                public void buildWiki(IWikiBuilder builder) {

                }
                @Override
                public void render(IHTMLBuilder builder) {
                    renderActions(data, rowId, (IHTMLJsBuilder) builder);
                }
            });
            row.addChild(cell);
        }
    }


    /**
     * canRemove affects two things: it decides whether a delete button exists, and it picks the
     * edit button label. For a row with an edit link and no remove entry, a user with modify
     * permission sees the "create" label. A user without that permission sees "view" on that
     * button in every case. The method always returns null.
     */
    String renderActions(final WikiConfigurationMacroData data, String rowId, IHTMLJsBuilder builder) {
        boolean canRemove = data.removeParams != null && data.removeParams.containsKey(rowId);
        builder.appendTable("0","2", null, null);
        builder.appendHTML("<tr>");
        if (data.editLinks != null && data.editLinks.containsKey(rowId)) {
            final String link = data.editLinks.get(rowId);
            builder.appendHTML("<td>");
            String editLabel = canRemove ? Localization.getString("definition.edit") : Localization.getString("definition.create");
            JButton button = new JButton(data.hasModifyPermission?editLabel:Localization.getString("definition.view"), "/cydevia/ria/images/actions/edit.gif", null, new IJSEventHandler() {
                public void handleEvent(Event event,Node target) {
                    NavigationControler.getInstance().navigate(link);
                }
            }, false, null);
            // Each button is registered with the parent widget before it renders, the same order
            // used for the container in render.
            builder.getParentWidget().registerChild(button);
            button.render(builder);
            builder.appendHTML("</td>");
        }
        if (canRemove) {
            final LinkedHashMap<String,String> removeRowParams = data.removeParams.get(rowId);

            builder.appendHTML("<td>");
            // When the row's remove parameters contain "message", the delete button gets that
            // message and no click handler. The confirm-and-RPC path below runs only when that key
            // is absent.
            if (removeRowParams.containsKey("message")) {
                JButton button = new JButton(Localization.getString("definition.delete"), "/cydevia/ria/images/actions/delete.gif", removeRowParams.get("message"), null, !data.hasModifyPermission, null);
                builder.getParentWidget().registerChild(button);
                button.render(builder);
            } else {
                JButton button = new JButton(Localization.getString("definition.delete"), "/cydevia/ria/images/actions/delete.gif", null, new IJSEventHandler() {
                    public void handleEvent(Event event, Node target) {
                        // If the user cancels the confirmation, nothing is sent.
                        if (!JSSharedUtil.confirm(Localization.getString("administration.workItems.message.deleteConfiguration"), true)) {
                            return;
                        }
                        // The whole remove-parameter map for this row goes to the server with the
                        // current navigation context.
                        service.removeConfiguration(removeRowParams, NavigationControler.getInstance().getCurrentContext(), new RPCRegisteredCallback<WikiConfigurationMacroData>() {
                            // The callback's data parameter hides the outer data. The redraw uses
                            // the server's updated configuration, not the one first rendered.
                            public void callback(WikiConfigurationMacroData data) {
                                IHTMLJsBuilder b = new com.cydevia.reina.web.js.html.HTMLBuilder(container);
                                renderContent(b, data);
                                // Only the container's content is replaced. The container is not
                                // rendered again, because it is already on the page from render.
                                container.setHTMLContent(b.toString());
                            }
                        });
                    }
                }, !data.hasModifyPermission, null);
                builder.getParentWidget().registerChild(button);
                button.render(builder);
            }
            builder.appendHTML("</td>");
        }

        builder.appendHTML("</tr></table>");

        return null;
    }

    /**
     * A non-null map is enough, even an empty one. The actions column then appears for every row,
     * including rows with no buttons.
     */
    private boolean haveActions(WikiConfigurationMacroData data) {
        if (data.createLinks != null || data.editLinks != null || data.removeParams != null) {
            return true;
        }
        return false;
    }


}
