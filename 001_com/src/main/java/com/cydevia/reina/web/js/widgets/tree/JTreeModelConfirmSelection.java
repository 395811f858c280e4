/*
 * Replaces the base selection step with one in which listeners may confirm a selection. The
 * selection set is updated and the ancestors of the passed nodes are opened first. Then listeners
 * are called in order, and a confirming listener that returns false stops all later listeners from
 * hearing of the selection, while the set stays changed.
 */
package com.cydevia.reina.web.js.widgets.tree;

import java.util.ListIterator;
import java.util.Set;

public class JTreeModelConfirmSelection<T> extends JTreeModel<T> {

    public JTreeModelConfirmSelection(JTreeModelNode<T> rootNode) {
        super(rootNode);
    }

    static public interface IConfirmSelectionTreeModelListener<T> extends ITreeModelListener<T> {

        public boolean nodesSelectedAndConfirmed(Set<JTreeModelNode<T>> nodes, boolean newTab);
    }

    static public class ConfirmSelectionTreeModelListener<T> extends DefaultTreeModelListener<T> implements IConfirmSelectionTreeModelListener<T> {

        @Override
        public boolean nodesSelectedAndConfirmed(Set<JTreeModelNode<T>> nodes, boolean newTab) {
            return true;
        }
    }

    @Override
    public void fireNodesSelected(Set<JTreeModelNode<T>> nodes, boolean newTab) {
        if(!this.multiSelectable){
            this.selectedNodes.clear();
        }
        this.selectedNodes.addAll(nodes);
        // Unlike the base class, only the ancestors of the newly passed nodes are opened.
        for (JTreeModelNode<T> node : nodes) {
            JTreeModelNode<T> parent = node.getParent();
            while(parent != null){
                parent.setOpen(true);
                parent = parent.getParent();
            }
        }
        for (ListIterator<ITreeModelListener<T>> iter = this.modelListeneres.listIterator(); iter.hasNext();) {
            ITreeModelListener<T> listener = iter.next();
            // Listeners here receive only the passed nodes, not the whole selection as in the base
            // class. Confirming listeners get selectedNodesChanged but never nodesSelected.
            if (listener instanceof IConfirmSelectionTreeModelListener) {
                IConfirmSelectionTreeModelListener<T> confirmListeneer = (IConfirmSelectionTreeModelListener<T>) listener;
                if (confirmListeneer.nodesSelectedAndConfirmed(nodes, newTab)) {
                    listener.selectedNodesChanged(nodes);
                } else {
                    break;
                }
            } else {
                listener.nodesSelected(nodes);
                listener.selectedNodesChanged(nodes);
            }
        }
       
    }
}
