/*
 * Navigation tree for a project's plans. Each container load sends a new PlansData for the site's
 * project to the universal service, and the callback wires the result into folders. Each child-map
 * entry becomes a folder's children, the portal site is set on every reachable node and default
 * page, and the top nodes become the children of a new unnamed root folder. Selecting a
 * replacement node navigates to the plans list, queried for the parent's unfinished children and
 * the tree's filter.
 */
package com.cydevia.portal.js.internal.navigation;

import com.cydevia.alm.client.ClientUiContext;
import com.cydevia.alm.shared.api.utils.links.PlansLinkBuilder;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.portal.internal.shared.navigation.Folder;
import com.cydevia.portal.internal.shared.navigation.Page;
import com.cydevia.portal.js.internal.navigation.classic.TopicsTree;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.shared.navigation.IFolder;
import com.cydevia.portal.shared.navigation.INode;
import com.cydevia.portal.shared.navigation.IPage;
import com.cydevia.portal.shared.navigation.IPortalSite;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.tree.JTreeModelNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("squid:S1700") // variable can have same name as its class
public class PlansTree extends AbstractContainersTree {
    /**
     * Supplies the project id for loads and links, and is set on every loaded node.
     */
    private final IPortalSite portalSite;

    public PlansTree(@NotNull TopicsTree topicsTree, @NotNull IHTMLJsContainerWidget container, @NotNull IPortalSite portalSite) {
        super(topicsTree, container);
        this.portalSite = portalSite;
    }

    private IPlansTreeData createPlansTreeData() {
        // A new data object for each load, so every load fetches the project's whole plan tree
        // again.
        return new PlansData(getProjectId());
    }

    @Override
    protected void loadContainerChildren(@NotNull JTreeModelNode<INode> parentModelNode, @Nullable RPCCallback<IFolder> parentCallback) {
        ClientUiContext.getInstance().service().universalService()
                       .initialize(createPlansTreeData(), new ContainerChildrenLoaded<IPlansTreeData>(parentModelNode, parentCallback) {
                           @NotNull
                           @Override
                           protected IFolder getFolder(@NotNull IPlansTreeData result) {
                               // A folder with no id or label that only carries the top nodes back
                               // to the tree.
                               Folder data = new Folder(null, null, null, null, null, false, null);
                               setup(data, result);
                               return data;
                           }
                       });
    }

    private void setup(@NotNull IFolder folder, @NotNull ITreeData result) {
        ArrayList<INode> topNodes = result.getTopNodes();
        // The hierarchy must be set first: setPortalSiteInNodes recurses through folder children,
        // and the folders get those children only from the map.
        setHierarchy(result.getChildNodesMap());
        setPortalSiteInNodes(topNodes);
        ((Folder) folder).setChildren(topNodes);
    }

    private void setPortalSiteInNodes(@NotNull List<INode> nodes) {
        for (INode node : nodes) {
            setPortalSiteInTree(node);
        }
    }

    /**
     * Pages and folders are cast to the concrete Page and Folder classes. A folder's default page
     * is updated too, and its children are visited recursively. A node that is neither page nor
     * folder is left untouched.
     */
    private void setPortalSiteInTree(@NotNull INode root) {
        if (root.isPage()) {
            ((Page) root).setPortalSite(portalSite);
        } else if (root.isFolder()) {
            Folder folder = (Folder) root;
            folder.setPortalSite(portalSite);
            IPage page = folder.getDefaultPage();
            if (page != null) {
                ((Page) page).setPortalSite(portalSite);
            }
            if (folder.hasChildren()) {
                setPortalSiteInNodes(folder.getChildren());
            }
        }
    }

    /**
     * Copies the child lists from the map into the folders themselves; PlansData keeps them only
     * in the map. Entries whose key is not a folder are skipped.
     */
    private static void setHierarchy(@Nullable Map<INode, ArrayList<INode>> childNodesMap) {
        if (childNodesMap != null) {
            Iterator<INode> nodes = childNodesMap.keySet().iterator();
            while (nodes.hasNext()) {
                INode node = nodes.next();
                ArrayList<INode> children = childNodesMap.get(node);
                if (node.isFolder()) {
                    ((Folder) node).setChildren(children);
                }
            }
        }
    }

    @Override
    protected boolean isReplacementSelectable() {
        // Lets replacement nodes be selected so that handleSelectionChanged can react to them.
        return true;
    }

    @Override
    public boolean handleSelectionChanged(@NotNull JTreeModelNode node) {
        if (isReplacement(node)) {
            NavigationControler.getInstance().navigate(buildLink(node));
            return true;
        }
        return false;
    }

    @NotNull
    private PlansLinkBuilder buildLink(@NotNull JTreeModelNode node) {
        return ClientUiContext.getInstance().createPortalLink().project(getProjectId()).plans().query(buildQuery(node));
    }

    @Nullable
    private String buildQuery(@NotNull JTreeModelNode node) {
        String parentId = getParentId(node);
        // Without a parent id no query is built, and the link gets a null query.
        if (parentId == null) {
            return null;
        }

        // Example: parent id "P1" with the filter "task" gives "parent.id:P1 AND NOT
        // HAS_VALUE:finishedOn AND task*". A blank or whitespace-only filter is left out.
        String query = "parent.id:" + parentId + " AND NOT HAS_VALUE:finishedOn";
        String filter = node.getModel().getFilter();
        if (!StringUtils.isEmptyTrimmed(filter)) {
            query += " AND " + filter + "*";
        }

        return query;
    }

    @NotNull
    private String getProjectId() {
        // The site's scope must carry a project id, since every load and link depends on it.
        return ObjectUtils.notNull(portalSite.getContext().getScope().getProjectId());
    }
}
