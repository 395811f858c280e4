/*
 * Provides a combo box whose drop-down shows a filterable tree of the document's structure;
 * picking a node writes that work item's id as the combo value and closes the drop-down. The first
 * time the drop-down opens, it asks ModulesDataService for the structure of the module scope,
 * passing the URIs being moved, and builds the tree recursively, recording the ids of enabled
 * nodes. validate then requires a non-blank value and, once data has loaded, one that matches a
 * recorded id, ignoring case.
 */
package com.cydevia.portal.js.editors.richtext.sidebar;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Node;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;
import com.cydevia.alm.ui.client.tracker.ModulesDataService;
import com.cydevia.alm.ui.client.tracker.ModulesDataServiceAsync;
import com.cydevia.alm.ui.shared.DocumentNode;
import com.cydevia.portal.internal.shared.navigation.DSPathScope;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLRPCAwareContainer;
import com.cydevia.reina.web.js.widgets.JComboBox;
import com.cydevia.reina.web.js.widgets.JSBorderLayout;
import com.cydevia.reina.web.js.widgets.OverflowArea;
import com.cydevia.reina.web.js.widgets.tree.JTree;
import com.cydevia.reina.web.js.widgets.tree.JTreeModel;
import com.cydevia.reina.web.js.widgets.tree.JTreeModelNode;
import com.cydevia.reina.web.js.widgets.tree.TreeFilterInput;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.layouts.BorderLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class DocumentTreeSelector extends JComboBox<String> {
    
    
    private JTreeModel<JSWorkItem> model;
    private OverflowArea scrollPane;
    private JTree tree;
    
    private HTMLRPCAwareContainer container;
    private HTMLComposite content;
    protected final ModulesDataServiceAsync service = CydeviaRPCRB.setTo(GWT.<ModulesDataService>create(ModulesDataService.class));;
    private TreeFilterInput treeFilterInput;
    
    /**
     * Set only inside the success callback, so a failed load leaves it false and the next open
     * requests again.
     */
    private boolean dataLoaded = false;
    private DSPathScope moduleScope;
    private HashSet<String> urisToMove;
    
    /**
     * Lowercased ids of enabled nodes; null until the first load succeeds, and validate skips the
     * membership check while it is null.
     */
    protected ArrayList<String> availableIds;
    
    public DocumentTreeSelector(DSPathScope moduleScope, HashSet<String> urisToMove) {
        super(null, null, 200, true, true);
        
        this.moduleScope = moduleScope;
        this.urisToMove = urisToMove;
        content = new HTMLComposite();
        content.setLayout(new JSBorderLayout(null, "table-layout:fixed;background:white;width:100%;height:100%"));
        registerChild(content);
        
        // Hidden root with no label or data; the loaded top-level nodes are attached beneath it.
        JTreeModelNode<JSWorkItem> modelRoot = new JTreeModelNode<JSWorkItem>(null, null, null, false, null, false, null, (JTreeModelNode.ChildLoader<JSWorkItem>) null);
        this.model = new JTreeModel<JSWorkItem>(modelRoot);
        // Only the first node in the set is used; its work item id becomes the value, then the
        // drop-down is hidden even if the set is empty.
        this.model.addModelListener(new JTreeModel.DefaultTreeModelListener<JSWorkItem>() {
            @Override
            public void nodesSelected(Set<JTreeModelNode<JSWorkItem>> nodes) {
                for (JTreeModelNode<JSWorkItem> node : nodes) {
                    setValue(node.getData().getId());
                    break;
                }
                hide();
            }
        });
        
        // The filter input works on the same model as the tree.
        this.treeFilterInput = new TreeFilterInput(this.model, null, true);
        
        // The 350 width matches the width that show applies to the items container.
        this.scrollPane = new OverflowArea(tree, "auto");
        this.scrollPane.setHeight(180);
        this.scrollPane.setWidth(350);
        
        this.tree = new JTree(this.model, "/cydevia/ria/images/tree/");
        this.scrollPane.setContent(this.tree);
        
        // This container is handed to the RPCWidgetCallback in comboOpened, so the structure
        // request is bound to the tree area.
        container = new HTMLRPCAwareContainer();
        container.setContent(scrollPane);
        
        // Filter input above, tree container below, inside the fixed-layout composite.
        content.addChild(this.treeFilterInput, new BorderLayout.Data("top"));
        content.addChild(container, new BorderLayout.Data("middle"));
        
        
        // The combo's own selectionChanged is ignored because the model listener already sets the
        // value.
        this.addListener(new JComboBox.Listener() {
            
            @Override
            public void selectionChanged() {
                // do nothing, selection is set in tree listener
            }
            
            @Override
            public void openChanged() {
                comboOpened();
            }
        });
    }
    
    /**
     * The drop-down body is the composite built in the constructor, rendered into a new builder
     * each time.
     */
    @Override
    protected IHTMLJsBuilder renderContainerContent() {
        IHTMLJsBuilder builder = new HTMLBuilder();
        content.render(builder);
        return builder;
    }
    
    /**
     * Runs on every open/close change; the dataLoaded check makes it request the structure only
     * until one load succeeds.
     */
    protected void comboOpened() {
        if (!dataLoaded) {
            service.getDocumentStructure(moduleScope, urisToMove, new RPCWidgetCallback<DocumentNode>(null, container, false) {
                
                @Override
                public void callback(DocumentNode result) {
                    // Opens and empties the root before the rebuild and resets availableIds, so
                    // the tree and the id list are rebuilt together.
                    DocumentTreeSelector.this.model.getRootNode().setOpen(true);
                    DocumentTreeSelector.this.model.getRootNode().removeAllChildren();
                    DocumentTreeSelector.this.treeFilterInput.sizeChanged();
                    availableIds = new ArrayList<String>();
                    updateTree(result.children, DocumentTreeSelector.this.model.getRootNode());
                    dataLoaded = true;
                }
            });
        }
    }
    
    /**
     * Depth-first: each node is added to its parent before its own children are built under it. A
     * heading with outline "2.1" and title "Scope" is labelled "2.1 Scope"; other work items use
     * getIdAndTitle.
     */
    protected void updateTree(ArrayList<DocumentNode> nodes, JTreeModelNode<JSWorkItem> parent) {
        
        for (final DocumentNode structureNode : nodes) {
            JSWorkItem wi = structureNode.wi;
            boolean isHeading = wi.getType() != null && "heading".equals(wi.getType().getId());
            String label = null;
            if (isHeading && wi.getOutlineNumber() != null) {
                label = wi.getOutlineNumber() + (wi.getTitle() != null ? (" " + wi.getTitle()) : "");
            } else {
                label = wi.getIdAndTitle();
            }
            
            String iconUrl = wi.getType() != null ? wi.getType().getIconUrl() : null;
            // Disabled nodes carry the localized not-allowed message that validate also returns.
            JTreeModelNode<JSWorkItem> node = new JTreeModelNode<JSWorkItem>(label, iconUrl, iconUrl, true, structureNode.isDisabled() ? Localization.getString("dialog.moveWorkItems.message.wiReferenceNotAllowed") : null, visible, wi, (JTreeModelNode.ChildLoader<JSWorkItem>) null);
            node.setModel(this.model);
            // Disabled ids are not recorded, so typing one by hand fails validate.
            if (!structureNode.isDisabled()) {
                // Stored lowercased to match the lowercased comparison in validate.
                availableIds.add(wi.getId().toLowerCase());
            }
            node.setDisabled(structureNode.isDisabled());
            parent.addChild(node);
            updateTree(structureNode.children, node);
            
        }
    }
    
    @Override
    public void show() {
        // The width is set after super.show so that it is applied to the shown drop-down.
        super.show();
        itemsContainer.setWidth(350);
    }
    
    @Override
    protected boolean canHide(Node target) {
        // The drop-down may close only if the superclass allows it and the target is outside the
        // content, so clicks in the filter or tree keep it open.
        if (super.canHide(target) && !JSUtil.isSomeParentThisNode(this.content.getJDOM(), target)) {
            return true;
        }
        return false;
    }
    
    /**
     * Returns a localized message, or null when valid. With recorded ids ["wi-12"], "WI-12" passes
     * and "WI-13" fails; a blank value fails first.
     */
    public String validate() {
        
        if (JSSharedUtil.isEmptyStringTrimmed(getValue())) {
            return Localization.getString("dialog.moveWorkItems.message.fillWIReference");
        }
        
        if (availableIds != null && !availableIds.contains(getValue().toLowerCase())) {
            return Localization.getString("dialog.moveWorkItems.message.wiReferenceNotAllowed");
        }
        
        return null;
    }
    
    
    public static interface ICallback {
        
        public void selected(JSWorkItem wi);
    }
    
}
