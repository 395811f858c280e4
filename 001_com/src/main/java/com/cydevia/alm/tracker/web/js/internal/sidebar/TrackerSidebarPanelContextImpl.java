/*
 * Connects the sidebar panel to the tracker's query table or tree table by exposing sets of work
 * item URIs and commands that reorder the selected rows. setTable or setTreeTable rebuilds the
 * shared uris set from loaded server data, filters it through JSWorkItem.getWorkItemUris and then
 * calls initialized(). The root, visible and selected URI queries instead read live nodes from the
 * table that the subclass supplies through getTable(). The query, scope and tree flags are plain
 * state that the caller sets and reads back, and getDocumentReference combines the scope with the
 * table's revision. Each move command sorts the current selection into table order and passes it
 * to the table's moveNodes with a reference node.
 */
package com.cydevia.alm.tracker.web.js.internal.sidebar;

import com.cydevia.alm.shared.api.model.document.DocumentReference;
import com.cydevia.alm.shared.api.model.document.internal.DocumentUtils;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.tracker.decorators.DecoratorReference;
import com.cydevia.alm.shared.tracker.sidebar.AbstractSidebarPanelContext;
import com.cydevia.alm.shared.tracker.sidebar.OldDocumentSidebarPanelContext;
import com.cydevia.alm.shared.tracker.sidebar.TrackerSidebarPanelContext;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.tracker.web.internal.shared.tree.WITreeData;
import com.cydevia.alm.tracker.web.internal.shared.tree.WITreeNode;
import com.cydevia.alm.tracker.web.js.internal.forms.SecureActionsDelegate;
import com.cydevia.alm.tracker.web.js.internal.treetable.RowData;
import com.cydevia.portal.js.viewers.treetable.JSUIOQueryTable;
import com.cydevia.portal.shared.IJSUIObject;
import com.cydevia.portal.shared.JSUIObject;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.viewers.treetable.JSUIOTableData;
import com.cydevia.reina.web.js.widgets.tree.JTreeModelNode;
import com.cydevia.reina.web.js.widgets.treetable.JSTreeTable;
import com.cydevia.reina.web.js.widgets.treetable.JSTreeTableRow;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class TrackerSidebarPanelContextImpl extends AbstractSidebarPanelContext implements TrackerSidebarPanelContext {
    
    /**
     * getAllUris returns this set itself, not a copy. setTable and setTreeTable clear it first and
     * then replace it with the filtered set.
     */
    private Set<String> uris = new HashSet<String>();
    private String actualQuery;
    private IScope scope;
    private boolean tree;
    private boolean documentTree;
    /**
     * Created on the first handleSecureActions call and reused for every later call.
     */
    private SecureActionsDelegate sad = null;

    /**
     * The reference's data must be the JSTreeTableRow being dragged. The false flag is the only
     * difference from startDragWithoutChangingTableOrder, which passes true.
     */
    public boolean startDrag(final @NotNull DecoratorReference reference) {
    	return getTable().getTable().startDrag((JSTreeTableRow) reference.getData(), false);
    }
    
    public boolean startDragWithoutChangingTableOrder(final @NotNull DecoratorReference reference) {
        return getTable().getTable().startDrag((JSTreeTableRow) reference.getData(), true);
    }
    
    protected abstract JSUIOQueryTable getTable();
    
    public void triggerTableLoadAll() {
    	getTable().loadAll();
    }

    /**
     * Builds the URI key for a row. When the object's URI has no revision in it
     * (getRevisionFromSubteraURI returns null) but the object has a non-empty revision, the
     * revision is appended after "%", so URI "X" with revision "42" gives "X%42". A node with no
     * data or no object falls back to its label.
     */
    private String getUri(JTreeModelNode<RowData> node) {
        RowData data = node.getData();
        if (data != null && data.object != null) {
            if (JSUIObject.getRevisionFromSubteraURI(data.object.getUri()) == null && data.object.getRevision() != null && !data.object.getRevision().isEmpty()) {
                return data.object.getUri() + "%" + data.object.getRevision();
            } else {
                return data.object.getUri();
            }
        } else {
            return node.getLabel();
        }
    }

    public void setTable(JSUIOTableData data) {
        uris.clear();
        // Adds both the fully loaded items and the URIs still waiting to load, so the set covers
        // the whole result and not only the rows fetched so far.
        for (IJSUIObject obj : data.fullLoadedItems) {
            uris.add(obj.getUri());
        }
        for (String uri : data.remainingItemUris) {
            uris.add(uri);
        }
        uris = JSWorkItem.getWorkItemUris(uris);
        initialized();
    }

    public void setTreeTable(WITreeData data) {
        uris.clear();
        for (WITreeNode node : data.treeNodes) {
            uris.addAll(getChildUris(node));
        }
        uris = JSWorkItem.getWorkItemUris(uris);
        initialized();
    }

    /**
     * Collects the node's own URI plus the URIs of all its descendants, depth first. A null or
     * empty children list ends the recursion.
     */
    private Set<String> getChildUris(WITreeNode node) {
        Set<String> uris = new HashSet<String>();
        if (node.children != null && !node.children.isEmpty()) {
            for (WITreeNode n : node.children) {
                uris.addAll(getChildUris(n));
            }
        }
        uris.add(node.uri);
        return uris;
    }

    @Override
    public Set<String> getAllUris() {
        return uris;
    }

    @Override
    public @NotNull List<String> getRootUris() {
        // Reads only the root's direct children, so rows nested deeper in a tree are not returned.
        // The list keeps the model's child order.
        JTreeModelNode rootNode = getTable().getTable().getModel().getRootNode();
        @SuppressWarnings("unchecked")
        List<JTreeModelNode<RowData>> children = rootNode.getChildren();
        List<String> result = new LinkedList<String>();
        for (JTreeModelNode<RowData> node : children) {
            result.add(getUri(node));
        }
        return result;
    }

    @Override
    public Set<String> getVisibleUris() {
        Set<String> visibleUris = new HashSet<String>();
        // Keys are built with getUri, so a row with a separate revision is keyed as "uri%revision"
        // before the work item filter runs.
        List<JSTreeTableRow<JSUIObject>> visibleRows = getTable().getVisibleRows();
        for (JSTreeTableRow<JSUIObject> visibleRow : visibleRows) {
            @SuppressWarnings({ "unchecked", "rawtypes" })
			JTreeModelNode<RowData> node = visibleRow.getModelNode();
            visibleUris.add(getUri(node));
        }
        return JSWorkItem.getWorkItemUris(visibleUris);
    }

    @Override
    public Set<String> getSelectedUris() {
        Set<String> selectedUris = new HashSet<String>();
        Set<JTreeModelNode<RowData>> selectedNodes = getTable().getModel().getSelectedNodes();
        for (JTreeModelNode<RowData> selectedNode : selectedNodes) {
            selectedUris.add(getUri(selectedNode));
        }
        return JSWorkItem.getWorkItemUris(selectedUris);
    }

    @Override
    public boolean isOldDocument() {
        return false;
    }

    @Override
    public OldDocumentSidebarPanelContext asOldDocument() {
    	// Always throws, matching isOldDocument returning false, so callers must check
    	// isOldDocument first.
    	throw new UnsupportedOperationException();
    }

    public void setQuery(String actualQuery) {
        this.actualQuery = actualQuery;
    }
    
    @Override
	public String getQuery() {
		return actualQuery;
	}

    public void setScope(IScope scope) {
        this.scope = scope;
    }

    @Override
    public @NotNull IScope getScope() {
        return scope;
    }
    
    @Override
    public DocumentReference getDocumentReference() {
    	// Gives null unless a scope with a DS path has been set. The revision comes from the table
    	// at call time.
    	if (scope != null && scope.getDSPath() != null) {
    		return DocumentUtils.referenceFromOldScope(scope, getRevision());
    	} else {
    		return null;
    	}
	}

    @Override
    public String getRevision() {
        return getTable().getRevision();
    }

    @Override
    public boolean isTracker() {
        return true;
    }

    @Override
    public TrackerSidebarPanelContext asTracker() {
        return this;
    }

    public void setTree(boolean tree) {
        this.tree = tree;
    }

    @Override
    public boolean isTree() {
        return tree;
    }

    public void setDocumentTree(boolean documentTree) {
        this.documentTree = documentTree;
    }

    @Override
    public boolean isDocumentTree() {
        return documentTree;
    }

    @Override
    public void handleSecureActions(final @NotNull List<JSWorkItem> wis, final @NotNull StrictList<WorkItemReference> securedItemsToComment, final @NotNull SecureActionsDelegate.SecureRunnable callback) {
        // The delegate is created once and then shared, so every call goes through the same
        // SecureActionsDelegate.
        if (sad == null) {
            sad = new SecureActionsDelegate();
        }
        sad.handle(wis, securedItemsToComment, callback);
    }
    
    public void moveSelectedItemsTop() {
        ArrayList<JTreeModelNode> selectedNodes = getSelectedNodes();
        if (selectedNodes.size() == 0) {
            return;
        }
        JSTreeTable table = getTable().getTable();
        List nodesToMove = table.sortNodesByTableOrder(selectedNodes);
        if (nodesToMove.isEmpty()) {
            return;
        }
        // Reference node null is the target that moveSelectedItemsUp falls back to through this
        // method when no higher position exists.
        table.moveNodes(nodesToMove, null);
    }

    public void moveSelectedItemsUp() {
        ArrayList<JTreeModelNode> selectedNodes = getSelectedNodes();
        if (selectedNodes.isEmpty()) {
            return;
        }
        JSTreeTable table = getTable().getTable();
        List<JTreeModelNode> nodesToMove = table.sortNodesByTableOrder(selectedNodes);
        if (nodesToMove.isEmpty()) {
            return;
        }
        // The reference is the sibling two places above the first selected node, which lifts the
        // block by one place. For siblings A, B, C with C selected, the reference is A. If the
        // first node has no sibling two above, the block goes to the top instead.
        JTreeModelNode first = nodesToMove.get(0);
        JTreeModelNode previousSibbling = first.getPreviousSibbling();
        if (previousSibbling == null || previousSibbling.getPreviousSibbling() == null) {
            moveSelectedItemsTop();
        } else {
            table.moveNodes(nodesToMove, previousSibbling.getPreviousSibbling());
        }
    }

    public void moveSelectedItemsDown() {
        ArrayList<JTreeModelNode> selectedNodes = getSelectedNodes();
        if (selectedNodes.size() == 0) {
            return;
        }
        JSTreeTable table = getTable().getTable();
        List<JTreeModelNode> nodesToMove = table.sortNodesByTableOrder(selectedNodes);
        if (nodesToMove.isEmpty()) {
            return;
        }
        // The reference is the next sibling after the last selected node, so the block passes one
        // node downward. With no next sibling, it goes to the bottom.
        JTreeModelNode last = nodesToMove.get(nodesToMove.size() - 1);
        JTreeModelNode nextSibbling = last.getNextSibbling();
        if (nextSibbling == null) {
            moveSelectedItemsBottom();
        } else {
            table.moveNodes(nodesToMove, nextSibbling);
        }
    }

    public void moveSelectedItemsBottom() {
        ArrayList<JTreeModelNode> selectedNodes = getSelectedNodes();
        if (selectedNodes.size() == 0) {
            return;
        }
        JSTreeTable table = getTable().getTable();
        // The reference is the last top-level row, whatever the depth of the selected nodes. This
        // runs only after the selection was checked to be non-empty.
        JTreeModelNode rootNode = getTable().getTable().getModel().getRootNode();
        @SuppressWarnings("unchecked")
        JTreeModelNode<RowData> lastNode = (JTreeModelNode<RowData>) rootNode.getChildren().get(rootNode.getChildren().size() - 1);
        List nodesToMove = table.sortNodesByTableOrder(selectedNodes);
        if (nodesToMove.isEmpty()) {
            return;
        }
        table.moveNodes(nodesToMove, lastNode);
    }

    /**
     * Copies the model's selection into a new raw-typed list, which the sort and move calls take,
     * so they never work on the model's own set.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    private ArrayList<JTreeModelNode> getSelectedNodes() {
        ArrayList<JTreeModelNode> selectedNodes = new ArrayList<JTreeModelNode>();
        selectedNodes.addAll(getTable().getTable().getModel().getSelectedNodes());
        return selectedNodes;
    }

    @Override
    public void updateItemsData(@NotNull Map<String, Object> data, @Nullable String prioritizationModeField) {
    	List<JTreeModelNode<RowData>> nodesForURIs = getTable().getNodesForURIs(data.keySet());
        for (JTreeModelNode<RowData> node : nodesForURIs) {
            JSWorkItem wi = (JSWorkItem) node.getData().object;
            wi.setValue(prioritizationModeField != null ? prioritizationModeField : "priority", data.get(wi.getUri()));
            // Gives the node its own data back after the object was changed in place.
            node.setData(node.getData());
        }
    }
    
    @Override
    public void updateSelectedNodesPosition(@NotNull List<String> uris, @Nullable String referenceUri) {
    	@SuppressWarnings({ "unchecked", "rawtypes" })
    	List<JTreeModelNode> nodes = getTable().getNodesForURIs(new HashSet<String>(uris));
        JTreeModelNode referenceNode = null;
        if (referenceUri != null) {
        	@SuppressWarnings("unchecked")
        	HashSet<String> referenceSet = (HashSet<String>)new HashSet();
        	referenceSet.add(referenceUri);
        	@SuppressWarnings("unchecked")
        	List<JTreeModelNode> referenceNodes = (List<JTreeModelNode>)getTable().getNodesForURIs(referenceSet);
            if (referenceNodes.size() > 0) {
                referenceNode = referenceNodes.iterator().next();
            }
        }
        getTable().getTable().moveNodes(nodes, referenceNode, false);
    }
    
    public void refreshTable() {
    	getTable().refreshTable();
    }
}
