/*
 * Loads the children of a documents-tree container by asking the portal data service for the
 * children of the node's path within its portal site context. The service answers with an IFolder,
 * which goes unchanged to ContainerChildrenLoaded together with the parent model node and the
 * optional parent callback.
 */
package com.cydevia.portal.js.internal.navigation;

import com.google.gwt.core.client.GWT;
import com.cydevia.alm.ui.client.navigation.PortalDataService;
import com.cydevia.alm.ui.client.navigation.PortalDataServiceAsync;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.portal.js.internal.navigation.classic.TopicsTree;
import com.cydevia.portal.shared.navigation.IFolder;
import com.cydevia.portal.shared.navigation.INode;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.tree.JTreeModelNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DocumentsTree extends AbstractContainersTree {
    /**
     * The async RPC proxy is created once per tree through GWT deferred binding, then passed
     * through CydeviaRPCRB.setTo, and the result is cast back to the async interface.
     */
    private final PortalDataServiceAsync portalService = (PortalDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(PortalDataService.class));

    public DocumentsTree(TopicsTree topicsTree, IHTMLJsContainerWidget container) {
        super(topicsTree, container);
    }

    @Override
    protected void loadContainerChildren(@NotNull JTreeModelNode<INode> parentModelNode, @Nullable RPCCallback<IFolder> parentCallback) {
        INode node = parentModelNode.getData();
        // The request is keyed by the node's site context and path, so the parent model node must
        // carry data whose portal site is already set.
        portalService.getContainerChildren(node.getPortalSite().getContext(), node.getPath(),
                new ContainerChildrenLoaded<IFolder>(parentModelNode, parentCallback) {
                    @Override
                    @NotNull
                    protected IFolder getFolder(@NotNull IFolder result) {
                        // The service result is already a folder, so no conversion or hierarchy
                        // wiring is needed here.
                        return result;
                    }
                });
    }
}
