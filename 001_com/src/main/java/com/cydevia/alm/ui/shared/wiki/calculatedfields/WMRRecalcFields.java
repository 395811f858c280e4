/*
 * Renders a wiki macro with a button that asks the server to recalculate fields for the current
 * project, plus a message line that shows whether the job started. When InitData.nodeId is set, a
 * node selector is added. It starts with a loading placeholder and is filled asynchronously from a
 * NodeListRequest that the server fills with the active cluster nodes. The click handler sends the
 * selected item's data as the node id, where null means no specific node. The button callback
 * writes to messageBox, which render creates after the button row.
 */
package com.cydevia.alm.ui.shared.wiki.calculatedfields;

import com.google.gwt.core.client.GWT;
import com.google.gwt.core.shared.GwtIncompatible;
import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.client.ClientUiContext;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.internal.ClusterNode;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.alm.ui.client.wiki.WikiDataService;
import com.cydevia.alm.ui.client.wiki.WikiDataServiceAsync;
import com.cydevia.portal.internal.shared.navigation.InitData;
import com.cydevia.portal.shared.wiki.DefaultWikiMacroRenderer;
import com.cydevia.portal.shared.wiki.WikiMacro;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.HTMLSimpleContainer;
import com.cydevia.reina.web.js.widgets.JButton;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.layouts.GridLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class WMRRecalcFields extends DefaultWikiMacroRenderer {

    /**
     * Built once when the class loads, so the localized text is read at that moment, not per
     * render.
     */
    @NotNull
    private static final String STARTED_RECALC_HTML = new StringBuilder("<span>").append(Localization.getString("administration.workItems.fieldsRecalculationStarted")).append("</span>")
            .toString();
    @NotNull
    private static final String ERROR_RECALC_HTML = new StringBuilder("<span>").append(Localization.getString("administration.workItems.errorStartingRecalculationJob"))
            .append("</span>").toString();
    @NotNull
    private WikiDataServiceAsync service = (WikiDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(WikiDataService.class));
    /**
     * Created at the end of render; the button's callback writes into it only after an
     * asynchronous server reply.
     */
    private HTMLContainer messageBox;
    private CalculatedFieldsFormMacroData data;
    /**
     * Stays null when InitData.nodeId is null, which is why the click handler checks it.
     */
    private JComboBox<String> nodeCombo;

    @Override
    public void render(final IHTMLBuilder builder, WikiMacro macro) {
        HTMLComposite holder = new HTMLComposite();
        this.data = (CalculatedFieldsFormMacroData) macro.data;
        // Three columns hold the button, the label and the node combo; without a node id only the
        // first cell is filled.
        holder.setLayout(new GridLayout(3, "5", null, null, false));
        JButton recalcButton = new JButton(Localization.getString("administration.workItems.recalculateFields.button"), null,
                Localization.getString("administration.workItems.recalculateFields.tooltip"), new IJSEventHandler() {

                    @Override
                    public void handleEvent(Event event, Node target) {
                        // The node id is null when there is no combo, or when the selected item
                        // carries no data, as with the loading placeholder and the all-nodes
                        // entry.
                        String nodeId = nodeCombo != null ? nodeCombo.getSelectedItemData() : null;
                        service.startRecalculatingFields(getProjectId(), nodeId, new RPCRegisteredCallback<String>() {
                            @Override
                            public void callback(String result) {
                                // Only the literal "ok" counts as success; any other reply,
                                // including null, shows the error message.
                                if ("ok".equals(result)) {
                                    messageBox.setHTMLContent(STARTED_RECALC_HTML);
                                } else {
                                    messageBox.setHTMLContent(ERROR_RECALC_HTML);
                                }
                            }
                        });
                    }

                }, !data.hasModifyPermission, null);
        holder.addChild(recalcButton, new GridLayout.Data());

        if (InitData.nodeId != null) {
            // The combo starts with a single loading item so it has content before the node list
            // arrives.
            nodeCombo = new JComboBox<String>("", createDefaultItemStringList(), 100, false, false);
            initializeNodeList();
            holder.addChild(new HTMLSimpleContainer(Localization.getString("administration.indexAndCache.on")), new GridLayout.Data());
            holder.addChild(nodeCombo, new GridLayout.Data());
        }

        builder.getParentWidget().registerChild(holder);
        holder.render(builder);
        this.messageBox = new HTMLContainer();
        // The fixed height keeps space for the message before any text is set.
        this.messageBox.setStyles("font-weight: bold;height: 14px;");
        this.messageBox.setHTMLContent("");
        builder.getParentWidget().registerChild(this.messageBox);
        this.messageBox.render(builder);
    }

    @NotNull
    private ArrayList<JComboBox.ComboBoxItem<String>> createDefaultItemStringList() {
        ArrayList<JComboBox.ComboBoxItem<String>> defaultItem = new ArrayList<JComboBox.ComboBoxItem<String>>();
        defaultItem.add(new JComboBox.ComboBoxItem<String>(Localization.getString("definition.loading"), null, null, null, null, null));
        return defaultItem;
    }

    private void initializeNodeList() {
        NodeListRequest request = new NodeListRequest();
        // The request object is sent to the server, filled there by its initialize method and
        // returned in the callback.
        ClientUiContext.getInstance().service().universalService().initialize(request, new RPCRegisteredCallback<WMRRecalcFields.NodeListRequest>() {
            @Override
            public void callback(WMRRecalcFields.NodeListRequest result) {
                List<JComboBox.ComboBoxItem<String>> items = new ArrayList<JComboBox.ComboBoxItem<String>>();
                // The first entry carries null data, so picking it sends no node id.
                items.add(new JComboBox.ComboBoxItem<String>(Localization.getString("administration.indexAndCache.allNodes"), null, null, null, null, null));

                for (ClusterNode activeNode : result.activeNodes) {
                    // Each node's id serves as both its label and its data value.
                    items.add(new JComboBox.ComboBoxItem<String>(activeNode.getNodeId(), null, null, null, activeNode.getNodeId(), null));
                }

                // The list replaces the loading placeholder; until this callback runs a click
                // sends a null node id.
                WMRRecalcFields.this.nodeCombo.setItems(items);
            }

        });
    }

    /**
     * initialize is marked GwtIncompatible, so it is left out of client code and runs only on the
     * server.
     */
    protected static class NodeListRequest implements CanBeInitializedOnServer {
        private static final long serialVersionUID = 1L;
        /**
         * Null until the server runs initialize.
         */
        List<ClusterNode> activeNodes;

        @Override
        @GwtIncompatible
        public void initialize(@NotNull InternalReadOnlyTransaction transaction) {
            activeNodes = transaction.utils().getActiveNodes();
        }
    }
}
