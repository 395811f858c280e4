/*
 * Keeps the state of a tree widget apart from its rendering: a root node, the set of selected
 * nodes, an optional text filter and the nodes whose data is being loaded. Each fire method tells
 * the registered listeners about one kind of change. The selection, removal and filter paths also
 * update the model's own state before or after the listeners run. Filtering walks the tree from
 * the root, and open states changed during filtering are tracked so that clearing the filter can
 * undo them. Data loading is handed to a pluggable loader, and nodes already in flight are
 * skipped.
 */
package com.cydevia.reina.web.js.widgets.tree;

import com.google.gwt.dom.client.Node;
import com.cydevia.alm.ui.client.rpc.RPCCallback;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

public class JTreeModel<T> {

    private JTreeModelNode<T> rootNode;
    private String filter;

    public IFavoriteProvider favoriteProvider;

    /**
     * Links the root back to this model through its model field, so a null root throws
     * NullPointerException here.
     */
    public JTreeModel(JTreeModelNode<T> rootNode) {
        this.rootNode = rootNode;
        this.rootNode.model = this;
    }

    public JTreeModelNode<T> getRootNode() {
        return this.rootNode;
    }

    /**
     * Read by fireNodesSelected: when false, each selection first empties selectedNodes, so the
     * selection becomes exactly the nodes passed in.
     */
    protected boolean multiSelectable;

    /**
     * Listeners are notified even when the value does not change. Turning multi-selection off
     * leaves an existing multi-node selection in place until the next selection.
     */
    public void setMultiselectable(boolean multiSelectable) {
        this.multiSelectable = multiSelectable;
        this.fireNodesMultiSelectableChanged();
    }

    public boolean isMultiselectable() {
        return this.multiSelectable;
    }

    /**
     * Keeps selection order. Listeners receive this same set object, not a copy, in the base
     * selection and deselection events.
     */
    protected Set<JTreeModelNode<T>> selectedNodes = new LinkedHashSet<JTreeModelNode<T>>();

    public Set<JTreeModelNode<T>> getSelectedNodes() {
        return this.selectedNodes;
    }

    /**
     * The in-progress marks set by loadNodesData are cleared only when the given callback's
     * callback or handleError runs. An implementation that never answers leaves those nodes
     * marked, and later loads skip them.
     */
    static public interface NodeDataLoader<T> {

        public void loadNodesData(List<JTreeModelNode<T>> nodes, RPCCallback callback);
    }

    static public interface ITreeModelListener<T> {
        public void nodesSelected(Set<JTreeModelNode<T>> nodes);

        public void nodeAdded(JTreeModelNode<T> node);

        public void nodeRemoved(JTreeModelNode<T> node, JTreeModelNode<T> parentNode, JTreeModelNode<T> previousVisibleSibbling);
        public void nodeSelectableChanged(JTreeModelNode<T> node);
        public void nodeDisabledChanged(JTreeModelNode<T> node);
        public void nodesDeselected(Set<JTreeModelNode<T>> nodes);

        public void selectedNodesChanged(Set<JTreeModelNode<T>> nodes);
        public void nodeOpenChanged(JTreeModelNode<T> node);
        public void nodeLabelChanged(JTreeModelNode<T> node);

        public void nodeCustomHTMLChanged(JTreeModelNode<T> node);

        public void nodeIconsChanged(JTreeModelNode<T> node);

        public void nodeVisibilityChanged(JTreeModelNode<T> node);
        public void nodeHasVisibleAndNotFilteredOutChildrenChanged(JTreeModelNode<T> node);
        public void nodeDataChanged(JTreeModelNode<T> node);

        public void nodesMultiSelectableChanged();

        public void childrenSet(JTreeModelNode<T> node, List<JTreeModelNode<T>> oldChildren);
        public void childrenAdded(JTreeModelNode<T> node, List<JTreeModelNode<T>> addedChildren);

        // called after all needed filter hint fields were set to nodes (i.e.: NODE visibility
        // and filter highlight ranges), see JTreeModelNode.updateNodeVisibility
        public void filterChanged();
        public void nodesMoved(Set<JTreeModelNode<T>> nodes, JTreeModelNode<T> reference);
        public void nodesDropped(Set<JTreeModelNode<T>> nodes, Node target);
    }

    /**
     * Provides a no-op for every callback, so a listener can extend it and override only the
     * events it needs, as ConfirmSelectionTreeModelListener does.
     */
    static public class DefaultTreeModelListener<T> implements ITreeModelListener<T> {
        public void nodeAdded(JTreeModelNode<T> node) {
        }

        public void nodeRemoved(JTreeModelNode<T> node, JTreeModelNode<T> parentNode, JTreeModelNode<T> previousVisibleSibbling) {
        }

        @Override
        public void nodeSelectableChanged(JTreeModelNode<T> node) {

        }

        @Override
        public void nodeDisabledChanged(JTreeModelNode<T> node) {
        }

        public void nodesDeselected(Set<JTreeModelNode<T>> nodes) {
        }

        public void selectedNodesChanged(Set<JTreeModelNode<T>> nodes) {
        }

        public void nodesSelected(Set<JTreeModelNode<T>> nodes) {
        }

        @Override
        public void nodeOpenChanged(JTreeModelNode<T> node) {
        }

        @Override
        public void nodeLabelChanged(JTreeModelNode<T> node) {
        }

        @Override
        public void nodeCustomHTMLChanged(JTreeModelNode<T> node) {
        }

        @Override
        public void nodeIconsChanged(JTreeModelNode<T> node) {
        }

        @Override
        public void nodeVisibilityChanged(JTreeModelNode<T> node) {
        }

        @Override
        public void nodeHasVisibleAndNotFilteredOutChildrenChanged(JTreeModelNode<T> node) {
        }

        @Override
        public void nodeDataChanged(JTreeModelNode<T> node) {
        }

        public void childrenSet(JTreeModelNode<T> node, List<JTreeModelNode<T>> oldChildren) {
        }

        public void nodesMultiSelectableChanged() {
        }

        public void childrenAdded(JTreeModelNode<T> node, List<JTreeModelNode<T>> addedChildren) {
        }

        @Override
        public void filterChanged() {
        }

        public void nodesMoved(Set<JTreeModelNode<T>> nodes, JTreeModelNode<T> reference) {
        }

        public void nodesDropped(Set<JTreeModelNode<T>> nodes, Node target) {
        }
    };

    private NodeDataLoader<T> dataLoader;

    public boolean fireSelectionChangeAlways = false;

    /**
     * Holds nodes handed to the loader whose batch has not come back yet. Each node stays here
     * from the loader call until that batch's success or error callback.
     */
    private List<JTreeModelNode<T>> dataLoadingStartedFor = new ArrayList<JTreeModelNode<T>>();

    /**
     * Listeners are notified in insertion order. Adding or removing a listener from inside a
     * callback changes this ArrayList during iteration, which makes its iterator throw
     * ConcurrentModificationException.
     */
    protected List<ITreeModelListener<T>> modelListeneres = new java.util.ArrayList<ITreeModelListener<T>>();

     /**
      * Asks the loader for the data of the given nodes, except those already loading. Example:
      * with B in flight, passing [A, B] sends only [A] and marks A; when the loader answers, A is
      * unmarked and the result goes on through executeParentCallback. If no loader is set, or
      * every node is already loading, nothing is sent and this call never invokes the callback.
      */
     public void loadNodesData(List<JTreeModelNode<T>> nodes, final RPCCallback callback) {
        if (this.dataLoader != null) {

            // Works on a copy so the caller's list is not changed, and so the same batch can be
            // unmarked later in the callbacks.
            List<JTreeModelNode<T>> list = new ArrayList<JTreeModelNode<T>>();
            list.addAll(nodes);
            list.removeAll(dataLoadingStartedFor);
            if (list.size() > 0) {
                dataLoadingStartedFor.addAll(list);
                this.dataLoader.loadNodesData(list, new RPCCallback(callback) {

                    public void callback(Object data) {
                        dataLoadingStartedFor.removeAll(list);
                        executeParentCallback(data);
                    }

                    // Unmarks the batch on failure as well, so these nodes can be requested again,
                    // then keeps the default error handling.
                    public boolean handleError(Throwable error) {
                        dataLoadingStartedFor.removeAll(list);
                        return super.handleError(error);
                    }
                });
            }
        }
    }

    public void setDataLoader(NodeDataLoader<T> dataLoader) {
        this.dataLoader = dataLoader;
    }

    public boolean isLoadingStartedFor(JTreeModelNode<T> node) {
        return this.dataLoadingStartedFor.contains(node);
    }

    public boolean isDataLoaderSet() {
        if (this.dataLoader != null) {
            return true;
        } else {
            return false;
        }
    }

    public void addModelListener(ITreeModelListener<T> listener) {
        modelListeneres.add(listener);
    }

    public void removeModelListener(ITreeModelListener<T> listener) {
        modelListeneres.remove(listener);
    }

    public void fireNodeAdded(JTreeModelNode<T> node) {
        for (ITreeModelListener<T> listener : modelListeneres) {
            listener.nodeAdded(node);
        }
    }

    /**
     * After the listeners run, replacing the root's children resets the selection: to just the
     * root if it was selected, otherwise to empty. No deselection event is fired for the nodes
     * dropped here.
     */
    public void fireChildrenSet(JTreeModelNode<T> node, List<JTreeModelNode<T>> oldChildren) {
        for (ITreeModelListener<T> listener : modelListeneres) {
            listener.childrenSet(node, oldChildren);
        }
        if (node == rootNode) {
            if (selectedNodes.contains(rootNode)) {
                selectedNodes.clear();
                selectedNodes.add(rootNode);
            } else {
                selectedNodes.clear();
            }
        }
 }

    public void fireChildrenAdded(JTreeModelNode<T> node, List<JTreeModelNode<T>> addedChildren) {
        for (ListIterator<ITreeModelListener<T>> iter = modelListeneres.listIterator(); iter.hasNext();) {
            iter.next().childrenAdded(node, addedChildren);
        }
    }

    /**
     * Listeners see the removal first. If the node was selected, it is then deselected through
     * fireNodesDeselected, so listeners also get nodesDeselected and selectedNodesChanged for it.
     * Only the removed node itself is checked, not its descendants.
     */
    public void fireNodeRemoved(JTreeModelNode<T> node, JTreeModelNode<T> parentNode, JTreeModelNode<T> previousVisibleSibbling) {
        for (ListIterator<ITreeModelListener<T>> iter = modelListeneres.listIterator(); iter.hasNext();) {
            iter.next().nodeRemoved(node, parentNode, previousVisibleSibbling);
        }
        if (selectedNodes.contains(node)) {
            Set<JTreeModelNode<T>> nodes = new LinkedHashSet<JTreeModelNode<T>>();
            nodes.add(node);
            fireNodesDeselected(nodes);
        }
    }

    /**
     * Removes the nodes from the selection before notifying, so selectedNodesChanged already
     * carries the reduced set.
     */
    public void fireNodesDeselected(Set<JTreeModelNode<T>> nodes) {
        for (JTreeModelNode<T> node : nodes) {
            selectedNodes.remove(node);
        }
        for (ListIterator<ITreeModelListener<T>> iter = modelListeneres.listIterator(); iter.hasNext();) {
            ITreeModelListener<T> listener = iter.next();
            listener.nodesDeselected(nodes);
            listener.selectedNodesChanged(selectedNodes);

        }
    }

    /**
     * newTab is not used here. Without multi-selection the previous selection is dropped first.
     * Then every ancestor of every selected node, old and new, is opened, so no selected node sits
     * under a closed parent. Listeners receive the whole selection, not only the nodes passed in.
     */
    public void fireNodesSelected(Set<JTreeModelNode<T>> nodes, boolean newTab) {
        if (!this.multiSelectable) {
            this.selectedNodes.clear();
        }
        this.selectedNodes.addAll(nodes);
        for (JTreeModelNode<T> node : this.selectedNodes) {
            JTreeModelNode<T> parent = node.getParent();
            while(parent != null){
                parent.setOpen(true);
                parent = parent.getParent();
            }
        }
        for (ListIterator<ITreeModelListener<T>> iter = modelListeneres.listIterator(); iter.hasNext();) {
            ITreeModelListener<T> listener = iter.next();
            listener.nodesSelected(this.selectedNodes);
            listener.selectedNodesChanged(this.selectedNodes);
        }
    }

    public void fireNodesMoved(Set<JTreeModelNode<T>> nodes, JTreeModelNode<T> reference) {
        for (ListIterator<ITreeModelListener<T>> iter = modelListeneres.listIterator(); iter.hasNext();) {
            ITreeModelListener<T> listener = iter.next();
            listener.nodesMoved(nodes, reference);
        }
    }

    public void fireNodesDragedOut(Set<JTreeModelNode<T>> nodes, Node target) {
        for (ListIterator<ITreeModelListener<T>> iter = modelListeneres.listIterator(); iter.hasNext();) {
            ITreeModelListener<T> listener = iter.next();
            listener.nodesDropped(nodes, target);
        }
    }

    public void fireNodeOpenChanged(JTreeModelNode<T> node){
         for (ListIterator<ITreeModelListener<T>> iter = modelListeneres.listIterator(); iter.hasNext();) {
            ITreeModelListener<T> listener = iter.next();
            listener.nodeOpenChanged(node);


        }
    }

    public void fireNodeSelectableChanged(JTreeModelNode<T> node){
         for (ListIterator<ITreeModelListener<T>> iter = modelListeneres.listIterator(); iter.hasNext();) {
            ITreeModelListener<T> listener = iter.next();
            listener.nodeSelectableChanged(node);
        }
        
    }

    public void fireNodeDisabledChanged(JTreeModelNode<T> node){
         for (ListIterator<ITreeModelListener<T>> iter = modelListeneres.listIterator(); iter.hasNext();) {
            ITreeModelListener<T> listener = iter.next();
            listener.nodeDisabledChanged(node);
        }
    }

    public void fireNodesMultiSelectableChanged(){
        for (ListIterator<ITreeModelListener<T>> iter = modelListeneres.listIterator(); iter.hasNext();) {
            ITreeModelListener<T> listener = iter.next();
            listener.nodesMultiSelectableChanged();
        }
    }

    public void fireNodeLabelChanged(JTreeModelNode<T> node) {
         for (ListIterator<ITreeModelListener<T>> iter = modelListeneres.listIterator(); iter.hasNext();) {
            ITreeModelListener<T> listener = iter.next();
            listener.nodeLabelChanged(node);
        }
    }

    public void fireNodeCustomHTMLChanged(JTreeModelNode<T> node) {
         for (ListIterator<ITreeModelListener<T>> iter = modelListeneres.listIterator(); iter.hasNext();) {
            ITreeModelListener<T> listener = iter.next();
            listener.nodeCustomHTMLChanged(node);
        }
    }

    public void fireNodeIconsChanged(JTreeModelNode<T> node) {
        for (ListIterator<ITreeModelListener<T>> iter = modelListeneres.listIterator(); iter.hasNext();) {
            ITreeModelListener<T> listener = iter.next();
            listener.nodeIconsChanged(node);
        }
    }

    public void fireNodeVisibilityChanged(JTreeModelNode<T> node) {
        for (ListIterator<ITreeModelListener<T>> iter = modelListeneres.listIterator(); iter.hasNext();) {
            ITreeModelListener<T> listener = iter.next();
            listener.nodeVisibilityChanged(node);
        }
    }

    public void fireNodeHasVisibleAndNotFilteredOutChildrenChanged(JTreeModelNode<T> node) {
        for (ListIterator<ITreeModelListener<T>> iter = modelListeneres.listIterator(); iter.hasNext();) {
            ITreeModelListener<T> listener = iter.next();
            listener.nodeHasVisibleAndNotFilteredOutChildrenChanged(node);
        }
    }

    public void fireNodeDataChanged(JTreeModelNode<T> node) {
        for (ListIterator<ITreeModelListener<T>> iter = modelListeneres.listIterator(); iter.hasNext();) {
            ITreeModelListener<T> listener = iter.next();
            listener.nodeDataChanged(node);
        }
    }

    public void fireFilterChanged() {
        for (ITreeModelListener<T> listener : modelListeneres) {
            listener.filterChanged();
        }
    }

    public void clearSelection() {
        // Copies the selection because fireNodesDeselected removes each passed node from
        // selectedNodes while iterating the passed set. Passing the live set would throw
        // ConcurrentModificationException.
        Set<JTreeModelNode<T>> selectedCopy = new HashSet<JTreeModelNode<T>>();
        selectedCopy.addAll(this.selectedNodes);
        fireNodesDeselected(selectedCopy);
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        // A null or empty filter clears filtering only if a filter was active. Otherwise nothing
        // changes and no event fires.
        if (filter == null || filter.length() == 0) { //NOTE: maybe null and "" filter should be distinguised
            if (this.filter != null) {
                this.clearFilter();
                fireFilterChanged();
            }
        } else {
            if (filter.equals(this.filter)) {
                return;
            }

            // Passed to updateFilteringRecurs to say whether the new text extends or shortens the
            // old one. Example: old "ab" and new "abc" give added true and removed false, and old
            // "abc" and new "ab" give the reverse. With no previous filter, or with unrelated
            // texts such as "ab" then "x", both are false. Both cannot be true here, because equal
            // texts returned above.
            boolean added = this.filter != null && filter.startsWith(this.filter);
            boolean removed = this.filter != null && this.filter.startsWith(filter);

            this.filter = filter;

            // Moving from one non-empty filter to another keeps the tracked open-state changes.
            // They are undone only when the filter is cleared.
            List<JTreeModelNode<T>> children = rootNode.getChildren();
            for (JTreeModelNode<T> child : children) {
                child.updateNodeVisibility();
            }
            rootNode.updateFilteringRecurs(added, removed, false);

            fireFilterChanged();
        }
    }

    //open or close node for filtration and save it into list include all node need to restore to their open state
    protected void changeNodeOpenForFiltering(JTreeModelNode node, boolean wantedOpenState) {
        // A node already in the wanted state is not tracked, so restoring never touches nodes that
        // filtering did not change.
        if (node.isOpened() == wantedOpenState) { //if node already in wanted state
            return;
        }
        node.setOpen(wantedOpenState);
        if (openedNodes == null) {
            openedNodes = new ArrayList<JTreeModelNode>();
        }
        if (closedNodes == null) {
            closedNodes = new ArrayList<JTreeModelNode>();
        }
        // A node sits in at most one list: openedNodes holds nodes that filtering opened, and
        // closedNodes those it closed. Example: a closed node opened by one filter goes into
        // openedNodes. If a later filter closes it again, it is taken out of openedNodes and not
        // added to closedNodes, because it is back in its state from before filtering.
        ArrayList<JTreeModelNode> removedFromList = wantedOpenState ? closedNodes : openedNodes;
        ArrayList<JTreeModelNode> addToList = wantedOpenState ? openedNodes : closedNodes;

        for (JTreeModelNode changedNode : removedFromList) { //change tracking list
            if (changedNode == node) {
                // The removal inside the for-each is followed at once by return, so the iterator
                // is never advanced after the change and no ConcurrentModificationException
                // occurs.
                removedFromList.remove(changedNode);
                return;
            }
        }

        addToList.add(node);
    }
    /**
     * Created on the first tracked change and reset to null by restoreOpenStateAfterFiltering, so
     * each filtering session starts with empty tracking.
     */
    private ArrayList<JTreeModelNode> openedNodes, closedNodes;

    /**
     * Reverses each tracked change: nodes that filtering opened are closed, and nodes it closed
     * are opened.
     */
    private void restoreOpenStateAfterFiltering() { //restore state from saved list
        if (openedNodes != null) {
            for (JTreeModelNode node : openedNodes) {
                node.setOpen(false);
            }
            openedNodes = null;
        }
        if (closedNodes != null) {
            for (JTreeModelNode node : closedNodes) {
                node.setOpen(true);
            }
            closedNodes = null;
        }
    }

    private void clearFilter() {
        this.filter = null;
        this.rootNode.clearFilterRecurs();
        restoreOpenStateAfterFiltering();
    }

    private boolean hasDecoration = false;

    public void setHasDecoration(boolean newHasDecoration) {
        hasDecoration = newHasDecoration;
    }

    public boolean hasDecoration() {
        return hasDecoration;
    }
}
