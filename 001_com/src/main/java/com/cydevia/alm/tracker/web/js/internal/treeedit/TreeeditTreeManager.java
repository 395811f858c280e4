/*
 * Pairs the loaded WITreeData with the JTreeModel to answer questions that need both: whether the
 * displayed module structure differs from the loaded one, which structure to save, and which node
 * to select for an id or uri. A uri-to-node index over the data is built lazily and reset by
 * dataLoaded. remainingRootNodes lists first-level subtrees whose nodes are not built into the
 * model. Saving reuses their stored children, and a selection target found only there makes
 * ITrackerTree.loadNodesData2 load that subtree, then retries selection once. prepareForRefresh
 * empties both the data list and the model's root children.
 */
package com.cydevia.alm.tracker.web.js.internal.treeedit;

import com.cydevia.alm.tracker.web.internal.shared.tree.WITreeData;
import com.cydevia.alm.tracker.web.internal.shared.tree.WITreeNode;
import com.cydevia.alm.tracker.web.js.internal.treetable.RowData;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.widgets.tree.JTreeModel;
import com.cydevia.reina.web.js.widgets.tree.JTreeModelNode;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TreeeditTreeManager {
    
    /**
     * Supplies the module-structure flag, scrolling, the dynamic-load wait and subtree loading.
     */
    private ITrackerTree tree;
    private JTreeModel model;
    /**
     * When true, selection first matches row data by uri label or work-item id, before the plain
     * label search.
     */
    private boolean treeedit;
    
    private WITreeData data;
    
    /**
     * Index of every data node by uri, null until getDataNode builds it. For a repeated uri, the
     * node met later in depth-first order wins.
     */
    private HashMap<String, WITreeNode> uriToDataNode;
    
    /**
     * First-level nodes keyed by uri whose subtrees were not built into the model; null until
     * setRemainingRootNodes is called.
     */
    private HashMap<String, WITreeNode> remainingRootNodes;
    
    public interface ITrackerTree<T> { 
        boolean isModuleStructure();
        void startWaitingForDynamicLoadStartAfterSelect();
        void scrollToFirstSelectedNode();
        void loadNodesData2(List<JTreeModelNode<T>> toLoad, RPCCallback callback);
    }
    
    public TreeeditTreeManager(ITrackerTree tree, JTreeModel model, boolean treeedit){
        this.tree = tree;
        this.model = model;
        this.treeedit = treeedit;
    }
    
    /**
     * Stores the new data and clears uriToDataNode so it is rebuilt from the new data on next use.
     */
    public void dataLoaded(WITreeData data) {
        this.data = data;
        this.uriToDataNode = null;
    }
    
    /**
     * Returns false for a non-module structure, missing data or an empty root. Otherwise it
     * returns true once any node differs. The root differs when its children differ from
     * data.treeNodes. Any other node differs when it is hidden, when it has children but no
     * matching data node, or when its child labels differ in count or order from its data node's
     * child uris.
     */
    public boolean isModuleStructureModified(){
        if (!tree.isModuleStructure())
            return false;
        
        if (data == null)
            return false;
        
        if (model.getRootNode().getChildren().size() == 0){
            return false;
        }
        
        JTreeModelNode<TreeeditRowData> found = model.getRootNode().find(new JTreeModelNode.ISelector<TreeeditRowData>(){

            @Override
            public boolean select(JTreeModelNode<TreeeditRowData> candidate) {
                if (candidate == model.getRootNode()){
                    if (areChildrenDifferent(data.treeNodes, candidate.getChildren()))
                        return true;
                    return false;
                }
                
                // A hidden node counts as a change; convertStructureForSave also leaves hidden
                // nodes out.
                if (!candidate.isVisible()){
                    return true;
                }
                
                WITreeNode dataNode;
                // Nodes with row data use its data node; others are looked up by their label as a
                // uri.
                if (candidate.getData() != null)
                    dataNode = candidate.getData().getDataNode();
                else
                    dataNode = getDataNode(candidate.getLabel()); 
                // A node unknown to the data is a change only if it has children.
                if (dataNode == null){
                    if (candidate.getChildren().size() == 0){
                        return false;
                    }else{
                        return true;
                    }
                }
                
                // Roots listed here are not compared, because their children are not built in the
                // model.
                if (remainingRootNodes != null){
                    if (remainingRootNodes.containsKey(dataNode.uri)){
                        return false;
                    }
                }
                
                if (areChildrenDifferent(dataNode.children, candidate.getChildren())){
                    return true;
                }
                return false;
            }

            // Compares by position. Data uris [a, b] against labels [a, b] match, while [b, a] or
            // [a] differ. A null data list counts as empty, so it matches a node with no children.
            private boolean areChildrenDifferent(List<WITreeNode> dataChildren, List<JTreeModelNode<TreeeditRowData>> children) {
                int dataChildrenSize = dataChildren != null ? dataChildren.size(): 0;
                if (children.size() != dataChildrenSize){
                    return true;
                }
                for (int i=0; i < children.size(); i++){
                    JTreeModelNode<TreeeditRowData> child = children.get(i);
                    WITreeNode dataChild = dataChildren.get(i);
                    if (! child.getLabel().equals(dataChild.uri)){
                        return true;
                    }
                }
                return false;
            }});
        
        if (found != null){
            return true;
        }
        
        return false;
    }
    
    /**
     * Returns null when no data is loaded or the uri is unknown. The first call after dataLoaded
     * builds the index over the whole data tree.
     */
    public WITreeNode getDataNode(String uri){
        if (data == null)
            return null;
        if (uriToDataNode == null){
            if (uriToDataNode == null)
                uriToDataNode = new HashMap<String, WITreeNode>();
            
            mapTreeNodeData(data.treeNodes);
        }
        
        return uriToDataNode.get(uri);
    }
    
    /**
     * Depth-first, each parent before its children; a null list ends that branch.
     */
    private void mapTreeNodeData(List<WITreeNode> list){
        if (list == null)
            return;
        
        for (WITreeNode treeNode: list){
            uriToDataNode.put(treeNode.uri, treeNode);
            mapTreeNodeData(treeNode.children);
        }
    }
    
    
    /**
     * The root is passed at level 0, so its children are at level 1, the level where stored
     * subtrees are reused.
     */
    public ArrayList<WITreeNode> getModuleStructureToSave(){
        return convertStructureForSave(model.getRootNode(), 0);
    }

    /**
     * Builds one WITreeNode per visible child, taking the uri from row data or else the label, and
     * recurses. A node without children yields null. Example: a level-1 leaf "A" listed in
     * remainingRootNodes with stored children [x, y] is saved with that same [x, y] list object.
     */
    private ArrayList<WITreeNode> convertStructureForSave(JTreeModelNode<TreeeditRowData> node, int level) {
        List<JTreeModelNode<TreeeditRowData>> children = node.getChildren();
        if (children == null || children.size() == 0){
            if (level == 1 && remainingRootNodes != null){
                // first-level nodes whose subtree was not created keep the stored children
                WITreeNode remainingRootNode = remainingRootNodes.get(node.getLabel());
                if (remainingRootNode != null){
                    return remainingRootNode.children;
                }
            }
            return null;
        }
        
        ArrayList<WITreeNode> ret = new ArrayList<WITreeNode>();
        for (JTreeModelNode<TreeeditRowData> child: children){
            if (! child.isVisible())
                continue;
            
            WITreeNode childForSave = new WITreeNode();
            childForSave.uri = child.getData() != null ? child.getData().getWIUri() : child.getLabel();
            childForSave.children = convertStructureForSave(child, level + 1);
            ret.add(childForSave);
        }
        
        return ret;
    }

    public void selectById(final String id){
        select(id, null, true);
    }
    
    public boolean selectByUri(final String uri){
        return select(null, uri, true);
    }
    
    /**
     * Searches in up to three steps: a row-data match when treeedit is set, then any label equal
     * to the uri or ending with the id, then, only on the first try, a stored subtree. It returns
     * true once a node is selected or a subtree load has started.
     */
    private boolean select(final String id, final String uri, boolean firstTry){
        if ((id == null && uri == null) || model == null){
            return false;
        }
        
        if (treeedit){
            //try treeedit data first
            JTreeModelNode node = model.getRootNode().find(new JTreeModelNode.ISelector<TreeeditRowData>(){
                @Override
                public boolean select(JTreeModelNode<TreeeditRowData> candidate) {
                    if (uri != null){
                        return uri.equals(candidate.getLabel());
                    }
                    
                    TreeeditRowData data = candidate.getData();
                    if (data != null && data.getWI() != null && id.equals(data.getWI().id))
                        return true;
                    return false;
                }
                
            });
            if (node != null){
                // Starts waiting for the dynamic load before selecting, then scrolls the selection
                // into view.
                tree.startWaitingForDynamicLoadStartAfterSelect();
                node.select(false);
                tree.scrollToFirstSelectedNode();
                
                return true;
            }
        }
        
        //not found in data
        JTreeModelNode node = model.getRootNode().find(new JTreeModelNode.ISelector<RowData>(){
            @Override
            public boolean select(JTreeModelNode<RowData> candidate) {
                String nodeUri = candidate.getLabel();
                if (nodeUri == null)
                    return false;
                if (nodeUri.equals(uri) || (id != null && nodeUri.endsWith(id)))
                    return true;
                return false;
            }
            
        });
        if (node != null){
            tree.startWaitingForDynamicLoadStartAfterSelect();
            node.select(false);
            tree.scrollToFirstSelectedNode();
            
            return true;
        }
        
        // The retry from the load callback passes false, so a target that still cannot be found
        // does not trigger another load.
        if (firstTry){
            if (remainingRootNodes != null){
                return select3(id, uri);
            }
        }
        
        return false;
    }

    /**
     * Finds the stored root holding the target, asks the tree to load that root's model node, and
     * retries selection from the callback. It returns true as soon as a root is found, before the
     * asynchronous selection completes.
     */
    private boolean select3(final String id, final String uri) {
        String rootUri = findItemForSelectionInNotCreatedSubTrees(id, uri);
        if (rootUri != null){
            List<JTreeModelNode> nodes = new ArrayList<JTreeModelNode>();
            List<JTreeModelNode> roots = model.getRootNode().getChildren();
            for (JTreeModelNode root: roots){
                if (rootUri.equals(root.getLabel())){
                    nodes.add(root);
                
                    tree.loadNodesData2(nodes, new RPCCallback(){

                        @Override
                        public void callback(Object thisCreatedNodeModel) {
                            select(id, uri, false);
                        }});
                }
            }
            return true;
        }
        return false;
    }
    
    /**
     * HashMap order is unspecified, so when several stored subtrees contain a match, any one of
     * them may be returned.
     */
    private String findItemForSelectionInNotCreatedSubTrees(String id, String uri) {
        for (String rootUri: remainingRootNodes.keySet()){
            WITreeNode candidate = remainingRootNodes.get(rootUri);
            if (findItemForSelectionInNotCreatedSubTrees2(id, uri, candidate)){
                return rootUri;
            }
        }
        return null;
    }
    
    /**
     * Uses the same rule as the label search, an equal uri or a uri ending with the id, checking
     * the node before its children depth-first.
     */
    private boolean findItemForSelectionInNotCreatedSubTrees2(String id, String uri, WITreeNode candidate) {
        if (candidate != null && candidate.uri != null && (candidate.uri.equals(uri) || (id != null && candidate.uri.endsWith(id))))
                return true;
        
        List<WITreeNode> children = candidate.children;
        if (children != null){
            for (WITreeNode child: children){
                if (findItemForSelectionInNotCreatedSubTrees2(id, uri, child))
                    return true;
            }
        }
        return false;
    }

    /**
     * Keeps the given map itself, so the caller's later changes to it are seen here.
     */
    public void setRemainingRootNodes(HashMap<String, WITreeNode> remainingRootNodes) {
        this.remainingRootNodes = remainingRootNodes;
    }

    /**
     * Does nothing without data. Otherwise it empties data.treeNodes in place and gives the model
     * root a new empty child list.
     */
    public void prepareForRefresh() {
        if (data != null){
            data.treeNodes.clear();
            model.getRootNode().setChildren(new ArrayList<JTreeModelNode<TreeeditRowData>>());
        }
    }

    /**
     * Uses the singular message only for a count of exactly one; zero and larger counts use the
     * plural one. The count is passed as bold HTML.
     */
    public void appendCountStatusHTML(HTMLBuilder statusHtml) {
        String msg;
        if (data.workItemsMatchinQueryCount == 1)
            msg = Localization.getString("form.query.oneItemFoundTree", "<span style='font-weight:bold;'>"+data.workItemsMatchinQueryCount+"</span>");
        else
            msg = Localization.getString("form.query.moreItemsFoundTree", "<span style='font-weight:bold;'>"+data.workItemsMatchinQueryCount+"</span>");
        
        statusHtml.appendHTML(msg);
    }
}
