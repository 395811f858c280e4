/*
 * Renders a JTreeModel as a tree of JTreeNode views and keeps them in step with the model. A
 * listener registered in the constructor turns each model event into a call on the matching view,
 * looked up in a map from model node to view, and does nothing for nodes that have no view. Click
 * and hover events are routed by collecting the DOM ids from the event target up to the tree's
 * root element. The model is then walked from its root, through opened, visible children only, to
 * the node whose own content row is on that path. nodeCreated and nodeRemoved let views add
 * themselves to the map and remove themselves from it.
 */
package com.cydevia.reina.web.js.widgets.tree;

import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.cydevia.alm.ui.client.CydeviaGWTUtil;
import com.cydevia.reina.web.js.dom.JSContext;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.JWidget;
import com.cydevia.reina.web.shared.JSSharedUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Tree widget rendering a {@link JTreeModel}.
 *
 * <p>
 * {@link #nodes} maps each rendered {@link JTreeModelNode} to its {@link JTreeNode} view.
 * Entries are added from {@link #nodeCreated(JTreeModelNode, JTreeNode)} and removed
 * from {@link #nodeRemoved(JTreeNode)} or when the model reports removed nodes.
 * </p>
 */
public class JTree extends HTMLJsContainerWidget {

    /**
     * A missing entry means the model node currently has no rendered view, which is why almost
     * every listener method null-checks the lookup before forwarding.
     */
    private Map<JTreeModelNode, JTreeNode> nodes = new HashMap<JTreeModelNode, JTreeNode>();
    
    /**
     * View of the model's root, created and registered as a child in the constructor; getJDOM and
     * render both delegate to it.
     */
    private JTreeNode rootNode;
    
    /**
     * Either null or ending in '/', so a file name can be appended directly.
     */
    private String treeImagesUrl;

    /**
     * Used to disable hover.
     */
    public boolean isCommentsEditor;

    /**
     * Only stored and returned here.
     */
    private boolean autoScrollToSelectedNode;

    private JTreeModel model;
    
    /**
     * Default: top alignment.
     */
    public boolean useTopVerticalAlignForNodeIcons = true;

    /**
     * Only stored and returned here.
     */
    private boolean ignoreSelection;

    /**
     * Only stored and returned here.
     */
    private boolean bigStyle;

    public JTreeNode actualOverNode;
    
    public boolean isOver;

    /**
     * @param treeImagesUrl may be null; otherwise a trailing '/' is ensured
     */
    public JTree(final JTreeModel model, String treeImagesUrl) {

        // For example "img" becomes "img/", while "img/" and null are kept as they are.
        if (treeImagesUrl != null && !treeImagesUrl.endsWith("/")) {
            treeImagesUrl += "/";
        }

        this.model = model;

        this.treeImagesUrl = treeImagesUrl;
        // The root view exists before the listener below is added, so events sent by the model can
        // already reach it.
        this.rootNode = new JTreeNode(model.getRootNode(), this);
        registerChild(rootNode);
        
        // Each callback forwards one kind of model change to the affected view or views.
        model.addModelListener(new JTreeModel.ITreeModelListener() {

            public void nodeAdded(JTreeModelNode newNode) {

                // A node that is hidden or filtered out, whether itself or through an ancestor,
                // gets no view.
                if (!newNode.isVisibleAndNotFilteredOutWithParents(true)) {
                    return;
                }
                
                JTreeModelNode parent = newNode.getParent();
                JTreeNode parentNode = JTree.this.nodes.get(parent);
                // If the parent has no view, nothing is rendered for the new node here.
                if (parentNode != null) {
                    parentNode.childNodeAdded(newNode);

                    // the previous sibling's icon changes when the new node becomes the last one
                    
                    JTreeModelNode prevVisibleSibbling = newNode.getPreviousVisibleAndNotFilteredOutSibbling();
                    // Example: the parent shows A and B and C is appended; C has no next visible
                    // sibling and its previous one is B, so B's icon is refreshed because B is no
                    // longer last. If C is inserted between A and B, its next sibling is B and
                    // nothing is refreshed.
                    if (newNode.getNextVisibleAndNotFilteredOutSibbling() == null && prevVisibleSibbling != null) {
                        JTreeNode prevVisibleNode = JTree.this.nodes.get(prevVisibleSibbling);
                        if (prevVisibleNode != null) {
                            prevVisibleNode.updateTreeIcon();
                        }
                    }
                }
            }

            public void nodeRemoved(JTreeModelNode removedNode, JTreeModelNode parentNode, JTreeModelNode previousVisibleSibbling) {
                
                // The map entry is dropped before the parent is told, so later lookups for the
                // removed node return null.
                nodes.remove(removedNode);
                
                JTreeNode parentTreeNode = JTree.this.nodes.get(parentNode);
                if (parentTreeNode != null) {
                    
                    parentTreeNode.childNodeRemoved(removedNode);                    
    
                    // the previous node's icon may change since it can now be the last one
                    
                    if (previousVisibleSibbling != null) {
                        JTreeNode prevVisibleNode = JTree.this.nodes.get(previousVisibleSibbling);
                        if (prevVisibleNode != null) {
                            prevVisibleNode.updateTreeIcon();
                        }
                    }
                }
                
                // Clears the whole removed subtree from the map; removing the node itself a second
                // time has no effect.
                childRemovedRecurs(removedNode);
            }
            
            // Walks every model child regardless of visibility, since any of them may still have a
            // view.
            private void childRemovedRecurs(JTreeModelNode removedNode) {
                nodes.remove(removedNode);
                Iterator<JTreeModelNode> iter = removedNode.getChildren().iterator();
                while (iter.hasNext()) {
                    JTreeModelNode child = iter.next();    
                    childRemovedRecurs(child);
                }
            }

            public void nodeOpenChanged(JTreeModelNode node) {
                JTreeNode treeNode = JTree.this.nodes.get(node);
                if (treeNode != null) {
                    treeNode.nodeOpenChanged();
                }
            }

            public void nodeLabelChanged(JTreeModelNode node) {
                JTreeNode treeNode = JTree.this.nodes.get(node);
                if (treeNode != null) {
                    treeNode.nodeLabelChanged();
                }
            }

            public void nodeCustomHTMLChanged(JTreeModelNode node) {
                JTreeNode treeNode = JTree.this.nodes.get(node);
                if (treeNode != null) {
                    treeNode.nodeCustomHTMLChanged();
                }
            }
            
            public void nodeIconsChanged(JTreeModelNode node) {
                JTreeNode treeNode = JTree.this.nodes.get(node);
                if (treeNode != null) {
                    treeNode.nodeIconsChanged();                    
                }
            }

            public void nodeHasVisibleAndNotFilteredOutChildrenChanged(JTreeModelNode node) {
                JTreeNode treeNode = JTree.this.nodes.get(node);
                if (treeNode != null) {
                    treeNode.hasVisibleAndNotFilteredOutChildrenChanged();                    
                }
            }

            public void nodeVisibilityChanged(JTreeModelNode node) {
                
                // A node that becomes visible is treated as newly added, and then each visible,
                // unfiltered child is handled the same way so its subtree is rebuilt top down.
                if (node.isVisibleAndNotFilteredOutWithParents(true)) {
                    nodeAdded(node);
                    
                    Iterator<JTreeModelNode> iter = node.getChildren().iterator();
                    while (iter.hasNext()) {
                        JTreeModelNode child = iter.next();
                        if (child.isVisibleAndNotFilteredOut()) {
                            nodeVisibilityChanged(child);    
                        }
                    }
                } else {
                    // the node and its children are removed
                    JTreeNode treeNode = JTree.this.nodes.get(node);
                    if (treeNode != null) {
                        // Removal is only forwarded when the node has a view, so nodes that were
                        // never rendered cause no work.
                        nodeRemoved(node, node.getParent(), node.getPreviousVisibleAndNotFilteredOutSibbling());
                    }
                }
                
                // also the icon of parent node must change since the new last node can change
                JTreeModelNode parent = node.getParent();
                // Runs in both branches, because showing or hiding a child can change which child
                // is last under the parent.
                if (parent != null) {
                    JTreeNode parentNode = JTree.this.nodes.get(parent);
                    if (parentNode != null) {
                        parentNode.updateTreeIcon();
                    }
                }
            }

            public void nodeSelectableChanged(JTreeModelNode node) {
                JTreeNode treeNode = JTree.this.nodes.get(node);
                if (treeNode != null) {
                    treeNode.nodeSelectableChanged();
                }
            }

            public void nodeDataChanged(JTreeModelNode node) {
                JTreeNode treeNode = JTree.this.nodes.get(node);
                if (treeNode != null) {
                    treeNode.nodeDataChanged();
                }
            }

            public void childrenAdded(JTreeModelNode parentNode, List children) {               
                Iterator iterator = children.iterator();
                while (iterator.hasNext()) {
                    JTreeModelNode child = (JTreeModelNode) iterator.next();
                    // Each child goes through the single-node path, so hidden children and
                    // children of parents without a view are skipped.
                    nodeAdded(child);     
                }
            }
            
            public void childrenSet(final JTreeModelNode modelNode, List oldChildren) {
                // The root is accepted even when the visibility check fails for it; its view
                // always exists because the constructor creates it.
                if (modelNode.isVisibleAndNotFilteredOutWithParents(true) || modelNode == model.getRootNode()) {
                    JTreeNode node = JTree.this.nodes.get(modelNode);
                    node.childrenSet(modelNode.getChildren());
                }
            }

            public void nodesDeselected(Set deselectedNodes) {

                Iterator<JTreeModelNode> iter = deselectedNodes.iterator();
                while (iter.hasNext()) {
                    JTreeModelNode element = iter.next();
                    JTreeNode treeNode = JTree.this.nodes.get(element);
                    if (treeNode != null) {
                        treeNode.nodeSelectedChanged(false);
                    }
                }
            }

            public void nodesSelected(Set selectedNodes) {

                Iterator<JTreeModelNode> iter = selectedNodes.iterator();
                while (iter.hasNext()) {
                    JTreeModelNode element = iter.next();
                    JTreeNode treeNode = JTree.this.nodes.get(element);
                    if (treeNode != null) {
                        treeNode.nodeSelectedChanged(true);
                    }
                }
            }
            
            public void selectedNodesChanged(Set selectedNodes) {
                // ignore, handled already in nodesDeselected() and nodesSelected()
            }

            public void nodesMultiSelectableChanged() {
                // Every rendered view is told, because the multi-select setting applies to the
                // whole model.
                Iterator<JTreeNode> iter = JTree.this.nodes.values().iterator();
                while (iter.hasNext()) {
                    JTreeNode node = iter.next(); 
                    node.nodeMultiSelectableChanged();
                }
                
            }

            public void nodesDropped(Set nodes, Node target) {
            }

            public void filterChanged() {
            }

            public void nodeDisabledChanged(JTreeModelNode node) {
                JTreeNode treeNode = JTree.this.nodes.get(node);
                if (treeNode != null) {
                    treeNode.nodeDisabledChanged();
                }
            }

            public void nodesMoved(Set nodes, JTreeModelNode beforeNode) {
            }
        });
    }

    /**
     * @param on
     *            bigStyle = on.
     */
    public void setBigStyle(boolean on) {
        this.bigStyle = on;
    }

    public boolean isBigStyle() {
        return bigStyle;
    }
    
    public void setIgnoreSelection(boolean ignoreSelection) {
        this.ignoreSelection = ignoreSelection;
    }

    public boolean isIgnoreSelection() {
        return ignoreSelection;
    }
    
    public void scrollToSelected(JWidget container) {
        scrollToSelected((Element) container.getJDOM());
    }

    public void scrollToSelected(final Element container) {
        
        // Only the first node from the selection's iterator is scrolled to; with several selected
        // nodes, which one that is depends on the set's iteration order.
        if (model.getSelectedNodes() != null && model.getSelectedNodes().size() > 0) {
            final JTreeModelNode selectedNode = (JTreeModelNode) model.getSelectedNodes().iterator().next();
            final JTreeNode treeNode = nodes.get(selectedNode);
            if (treeNode != null) {
                // The scroll runs 100 ms later, using the view looked up now, instead of within
                // this call.
                JSContext.setJSTimeout(new IJSCallback() {
                    public void callBack() {
                        JSUtil.scrollIntoView(container, (Element) treeNode.getJDOM());
                    }
                }, 100);
            }
        }
    }

    public void nodeCreated(JTreeModelNode modelNode, JTreeNode node) {
        nodes.put(modelNode, node);
    }

    public void nodeRemoved(JTreeNode node) {
        // Removes by value through the map's values view, which scans the entries, so the caller
        // does not need to know the model key.
        nodes.values().remove(node);
    }

    public String getTreeImagesUrl() {
        return treeImagesUrl;
    }

    @Override
    public Node getJDOM() {
        return rootNode.getJDOM();
    }
    
    public void handleClick(final Node target, final boolean newTab) {
        handleEvent(target, new NodeEventHandler() {
            public void handle(JTreeNode node) {
                node.handleClick(target, newTab);
            }
        });
    }
    
    public void updateNodeOver(JTreeModelNode modelNode) {
    }

    public void updateNodeOut(JTreeModelNode modelNode) {
    }
    
    /**
     * Calls handleOut on the node and on its visible descendants, descending only through opened
     * nodes; in comments-editor mode it returns at once.
     */
    public void clearOver(JTreeModelNode modelNode) {
        if (isCommentsEditor) {
            return;
        }
    
        JTreeNode node = nodes.get(modelNode);
        if (node != null) {
            node.handleOut();
        }
    
        if (modelNode.isOpened()) {
            Iterator iter = modelNode.getChildren().iterator();
            while (iter.hasNext()) {
                JTreeModelNode childModelNode = (JTreeModelNode) iter.next();
                if (childModelNode.isVisibleAndNotFilteredOut()) {
                    JTreeNode childNode = nodes.get(childModelNode);
                    if (childNode != null) {
                        childNode.handleOut();
                    }
    
                    // The recursive call repeats handleOut on this child before visiting the
                    // child's own children.
                    clearOver(childModelNode);
                }
            }
        }
    }   
    
    public void handleOver(final Node target) {

        // Hover is switched off in comments-editor mode, as documented on the field.
        if (isCommentsEditor) {
            return;
        }

        handleEvent(target, new NodeEventHandler() {
            public void handle(JTreeNode node) {
                node.handleOver();
            }
        });
    }

    /**
     * Routes a DOM event to the one JTreeNode whose content row contains the target, and calls the
     * handler on that node; if no such row is on the path, the handler is not called.
     */
    public void handleEvent(final Node target, final NodeEventHandler handler) {
        final List<String> nodeIds = new ArrayList<String>();

        // collect the ids of the target and its ancestors up to the tree root
        final Node root = this.getJDOM();
        // The visitor starts at the target and climbs through its parents; non-element nodes and
        // elements without an id add nothing.
        CydeviaGWTUtil.visitNodeAndParents(target, new CydeviaGWTUtil.IDOMSimpleVisitor() {
            public boolean visit(Node nd) {
                if (Element.is(nd)) {
                    String id = Element.as(nd).getId();
                    if (!JSSharedUtil.isEmptyString(id)) {
                        nodeIds.add(id);
                    }
                }
                // Returning false at the tree's own root element stops the climb, so ids outside
                // the tree are never collected.
                return nd != root ? true : false;
            }
        });

        handleEventRecurs(model.getRootNode(), target, handler, nodeIds);
    }

    /**
     * Returns true once the handler has run, which stops the caller's loop over siblings. Example:
     * for a click on a child C's row, the path holds the root's main id, C's main id and C's row
     * id; the root passes the first check but not the second, so its opened children are tried,
     * and C matches.
     */
    private boolean handleEventRecurs(JTreeModelNode modelNode, Node target, NodeEventHandler handler, List<String> nodeIds) {
        JTreeNode node = nodes.get(modelNode);
        // A node whose main element is not an ancestor of the target cannot contain it, so its
        // whole subtree is pruned.
        if (!nodeIds.contains(node.getMainNodeId())) {
            return false;
        }

        // The target lies inside this node's own row rather than inside one of its children, so
        // this is the node that receives the event.
        if (nodeIds.contains(node.getContentRowId())) {
            handler.handle(node);
            return true;
        }

        // Closed nodes are not descended into, since their children are not shown.
        if (modelNode.isOpened()) {
            List<JTreeModelNode> children = modelNode.getChildren();

            for (JTreeModelNode child : children) {
                if (child.isVisibleAndNotFilteredOut()) {
                    if (handleEventRecurs(child, target, handler, nodeIds)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }
    
    /**
     * Callback applied to the JTreeNode that handleEvent finds for an event.
     */
    public static interface NodeEventHandler {
        void handle(JTreeNode node);
    }

    @Override
    public void render(IHTMLJsBuilder builder) {
        rootNode.render(builder);
    }

    public JTreeModel getModel() {
        return model;
    }

    public boolean isAutoScrollToSelectedNode() {
        return autoScrollToSelectedNode;
    }

    public void setAutoScrollToSelectedNode(boolean autoScrollToSelectedNode) {
        this.autoScrollToSelectedNode = autoScrollToSelectedNode;
    }
    
}
