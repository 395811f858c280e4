/*
 * Dialog page for rearranging, editing and removing navigation shortcuts, shown as one tab per
 * definition scope (favorites, user, project, global), each with a flat tree of shortcuts. The
 * content is built once, on the first getContent call. Activating a tab sets currentTab, which
 * every button handler and the button-state logic read to find the selected node. Edits and
 * removals only touch the local trees and are recorded in removedShortcuts and editedShortcuts.
 * handleSave sends both lists to the server in one call; the reset button instead deletes the
 * user's favorites after a confirmation.
 */
package com.cydevia.portal.js.widgets;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.client.ClientUiContext;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.UiContextFactory;
import com.cydevia.alm.shared.widget.composite.SharedConfirmationDialog;
import com.cydevia.alm.ui.client.navigation.PortalDataService;
import com.cydevia.alm.ui.client.navigation.PortalDataServiceAsync;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.java2js.js.client.widgets.JSToolbar;
import com.cydevia.portal.internal.shared.navigation.ShortcutsData;
import com.cydevia.portal.js.internal.navigation.classic.Navigator;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.navigation.JSEditedShortcutData;
import com.cydevia.portal.shared.navigation.JSShortcutData;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.HTMLScrollPane;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.js.widgets.JButton;
import com.cydevia.reina.web.js.widgets.JSBorderLayout;
import com.cydevia.reina.web.js.widgets.JSTab;
import com.cydevia.reina.web.js.widgets.JSTabs;
import com.cydevia.reina.web.js.widgets.dialogs.AbstractDialogPage;
import com.cydevia.reina.web.js.widgets.tree.JTree;
import com.cydevia.reina.web.js.widgets.tree.JTreeModel;
import com.cydevia.reina.web.js.widgets.tree.JTreeModelNode;
import com.cydevia.reina.web.js.widgets.wizard.JSWizardButton;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.layouts.BorderLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Extends the generic dialog page with a Save and Cancel button pair, no OK button, and an extra
 * reset button.
 */
public class ShortcutsCustomization extends AbstractDialogPage {
    
    /**
     * Set after the first create() so that later getContent calls reuse the same widgets.
     */
    private boolean created;
    private ShortcutsData data;
    private HTMLComposite composite;
    private HTMLContainer innerContainer;
    private JSTabs tabs;
    private JButton upButton;
    private JButton downButton;
    private JButton removeButton;
    private JButton editButton;
    /**
     * Set only by ShortcutTab.activate; stays null if no shortcut list was non-null, and then the
     * selection lookup returns null.
     */
    private ShortcutTab currentTab;
    /**
     * Keyed by definition scope (4 favorites, 3 user, 2 project, 1 global) in insertion order; key
     * 4 decides when the reset button is visible.
     */
    private LinkedHashMap<Integer, ShortcutTab> shortcutTabs = new LinkedHashMap<Integer, ShortcutsCustomization.ShortcutTab>();
    /**
     * Collects the data of each removed node in removal order; the whole list goes to the server
     * on save.
     */
    private ArrayList<JSShortcutData> removedShortcuts = new ArrayList<JSShortcutData>();
    /**
     * addToEdited keeps at most one record per shortcut, matched by path and parameters, so this
     * holds the latest state of each changed shortcut.
     */
    private ArrayList<JSEditedShortcutData> editedShortcuts = new ArrayList<JSEditedShortcutData>();
    /**
     * Async RPC proxy passed through CydeviaRPCRB.setTo; both the reset and the save requests go
     * through it.
     */
    private final PortalDataServiceAsync service = (PortalDataServiceAsync) CydeviaRPCRB.setTo(
            GWT.create(PortalDataService.class));
    /**
     * Built in the constructor rather than in create(), because renderButtons may draw it before
     * the content exists.
     */
    private JSWizardButton resetButton;
    
    public ShortcutsCustomization(ShortcutsData data) {
        this.data = data;
        
        // When the first global shortcut is the workitem page with exactly one parameter
        // form_mode=create, it is marked non-removable. The existing flag is kept through the OR,
        // since && binds tighter. Example: params {form_mode=create} sets the flag;
        // {form_mode=create, type=x} has size 2 and leaves the flag unchanged.
        if (data.globalShortcuts != null && data.globalShortcuts.size() > 0) {
            JSShortcutData shortcut = data.globalShortcuts.get(0);
            LinkedHashMap<String, String> params = shortcut.getParameters();
            shortcut.cannotBeRemoved = shortcut.cannotBeRemoved || 
                "workitem".equals(shortcut.pagePath) && //$NON-NLS-1$
                params != null && params.size() == 1 &&
                "create".equals(params.get("form_mode")); //$NON-NLS-1$ //$NON-NLS-2$
        }
        
        resetButton = new JSWizardButton(Localization.getString("definition.reset"), null, null, new IJSEventHandler() { //$NON-NLS-1$
            @Override
            public void handleEvent(final Event event, final Node node) {
                resetFavoritesShortcuts();

            }
        }, false, false);
        // Registered as a child so it takes part in this page's widget lifecycle like the trees
        // do.
        registerChild(resetButton);
        
    }

    /**
     * Asks for confirmation first; only the confirm action calls deleteUserFavoritesShortcuts for
     * the current navigation scope. Pending local edits and removals are not sent. When the reply
     * arrives, the navigator's shortcuts are refreshed and this dialog is closed.
     */
    protected void resetFavoritesShortcuts() {
        UiContext context = ClientUiContext.getInstance();
        SharedConfirmationDialog confirmationDialog = context.create().composite().confirmationDialog("", new Runnable() { //$NON-NLS-1$
            @Override
            public void run() {
                IScope scope = NavigationControler.getInstance().getCurrentContext().getScope();
                service.deleteUserFavoritesShortcuts(scope, new RPCRegisteredCallback<ShortcutsData>(){
                    @Override
                    public void callback(ShortcutsData result) {
                        // The page may have been detached while the request was in flight; in that
                        // case the refresh and close are skipped.
                        if (!isRegisteredWithParents()) {
                            return;
                        }
                        Navigator.getInstance().refreshShortcuts();
                        closeCallBack.callBack();
                    }
                });
            }
        });
        
        confirmationDialog.addCancelButton(null);
        confirmationDialog.title(context.localization().getString("navigation.customizeShortcuts.confirmReset.title")); //$NON-NLS-1$
        confirmationDialog.setContent(context.create().simple().htmlLabel(context.localization().getString("navigation.customizeShortcuts.confirmReset.content"))); //$NON-NLS-1$
        confirmationDialog.show(null);
    }
    
    /**
     * Does nothing and returns false when the list is null, so that scope gets no tab. An empty
     * list still gets a tab with an empty tree. Returns true only when this call activated the
     * tab, which create() uses to pick the first tab.
     */
    @SuppressWarnings("synthetic-access")
    private boolean addShortcutTab(int definitionScope, String label, final ArrayList<JSShortcutData> shortcuts, 
            boolean activate) {
        
        if (shortcuts != null) {
            final JTree tree = createShortcutsTree(shortcuts);
            JSTab tab = new JSTab("shortcutTab" + definitionScope, label, null, false); //$NON-NLS-1$
            tabs.addTab(tab);
            final ShortcutTab shortcutTab = new ShortcutTab(tab, tree);
            // A second call with the same scope would replace the earlier map entry.
            shortcutTabs.put(definitionScope, shortcutTab);
            tab.addListener(new JSTab.Listener() {
                @Override
                public void tabClicked() {
                    shortcutTab.activate();
                }
            });
            if (activate) {
                shortcutTab.activate();
                return true;
            }
        }
        return false;
    }
    
    /**
     * Pairs a tab header with the tree shown in the shared scroll pane while that tab is active.
     */
    private class ShortcutTab {
        
        final JSTab tab;
        final JTree tree;
        
        public ShortcutTab(JSTab tab, JTree tree) {
            this.tab = tab;
            this.tree = tree;
        }
        
        /**
         * currentTab must be assigned before resetButtonStates, which reads the selection and the
         * reset visibility from it.
         */
        public void activate() {
            tabs.setActiveTab(tab);
            innerContainer.setContent(tree);
            currentTab = this;
            resetButtonStates();
        }
        
    }
    
    /**
     * Builds an open root with one child per shortcut, in list order. The name is the label, the
     * icon serves as both open and closed icon, and the shortcut is the node data. Any selection
     * change recomputes the toolbar button states.
     */
    private JTree createShortcutsTree(ArrayList<JSShortcutData> shortcuts) {
        JTreeModelNode<JSShortcutData> rootNode = new JTreeModelNode<JSShortcutData>(null, null, null, false, null,
                false, null, null);
        rootNode.setOpen(true);
        JTreeModel<JSShortcutData> model = new JTreeModel<JSShortcutData>(rootNode);
        JTree tree = new JTree(model, "/cydevia/ria/images/tree/"); //$NON-NLS-1$
        registerChild(tree);
        for (JSShortcutData shortcut : shortcuts) {
            JTreeModelNode<JSShortcutData> node = new JTreeModelNode<JSShortcutData>(shortcut.name, shortcut.icon,
                    shortcut.icon, true, shortcut.name, true, shortcut, null);
            rootNode.addChild(node);
        }
        model.addModelListener(new JTreeModel.DefaultTreeModelListener<JSShortcutData>() {
            @Override
            public void nodesSelected(Set<JTreeModelNode<JSShortcutData>> nodes) {
                resetButtonStates();
            }

            @Override
            public void nodesDeselected(Set<JTreeModelNode<JSShortcutData>> nodes) {
                resetButtonStates();
            }
        });
        return tree;
    }
    
    /**
     * The buttons must exist before the tabs are added, because activating a tab calls
     * resetButtonStates, which disables or enables them. Layout: tabs on top, scroll pane in the
     * middle, toolbar at the bottom.
     */
    private void create() {
        innerContainer = new HTMLScrollPane();
        composite = new HTMLComposite();
        composite.setLayout(new JSBorderLayout(null, "table-layout:fixed;")); //$NON-NLS-1$

        JSToolbar toolbar = new JSToolbar();
        toolbar.setCssClass(JSToolbar.css().CssNoBackground());
        upButton = createUpButton();
        toolbar.addWidget(upButton);
        downButton = createDownButton();
        toolbar.addWidget(downButton);
        editButton = createEditButton();
        toolbar.addWidget(editButton);
        removeButton = createRemoveButton();
        toolbar.addWidget(removeButton);
        
        tabs = new JSTabs(false, false);
        // The first non-null list, in the order favorites, user, project, global, gets the active
        // tab. Example: favorites null, user non-null. The first call returns false, the second
        // activates and returns true, and project and global are passed !true, so they stay
        // inactive.
        boolean activated = addShortcutTab(4,  
                Localization.getString("definition.favorites"), data.favoritesShortcuts, true); //$NON-NLS-1$
        // The trailing || activated keeps the flag true once any earlier tab was activated.
        activated = addShortcutTab(3, Localization.getString("definition.user"),  //$NON-NLS-1$
                data.userShortcuts, !activated) || activated;
        activated = addShortcutTab(2, Localization.getString("definition.project"),  //$NON-NLS-1$
                data.projectShortcuts, !activated) || activated;
        addShortcutTab(1, Localization.getString("definition.global"),  //$NON-NLS-1$
                data.globalShortcuts, !activated);
        
        BorderLayout.Data dataTabs = new BorderLayout.Data("top", null, null); //$NON-NLS-1$
        composite.addChild(tabs, dataTabs);
        
        // add card container
        BorderLayout.Data dataCardContainer = new BorderLayout.Data("middle", null, "padding-top:10px;"); //$NON-NLS-1$ //$NON-NLS-2$
        composite.addChild(innerContainer, dataCardContainer);
        
        // add buttons
        BorderLayout.Data dataButtons = new BorderLayout.Data("bottom", null, null); //$NON-NLS-1$
        composite.addChild(toolbar, dataButtons);
    }
    
    @SuppressWarnings("synthetic-access")
    private JButton createEditButton() {
        // Opens the edit dialog for the selected shortcut and passes it the names of every
        // shortcut in the current tab, the selected one included. When the dialog runs its
        // completion action, the node's label and closed icon are refreshed and the change is
        // recorded as a non-move edit.
        return new JButton(Localization.getString("definition.edit"), null, null, new IJSEventHandler() { //$NON-NLS-1$

            // Kept in the handler so the completion Runnable can read the same data object that
            // was handed to the dialog.
            private JSShortcutData shortcutData;
            
            @Override
            public void handleEvent(Event event, Node target) {
                final JTreeModelNode<JSShortcutData> currentSelectedShortcut = getCurrentSelectedShortcut();
                shortcutData = currentSelectedShortcut.getData();
                new EditShortcutDialog(UiContextFactory.getInstance(), shortcutData, getCurrentTabShortcutNames(), new Runnable() {
                    @Override
                    public void run() {
                        if (currentTab != null) {
                            // The label and icon are read from the object given to the dialog, so
                            // any change the dialog made to it shows on the node.
                            currentSelectedShortcut.setLabel(shortcutData.name);
                            currentSelectedShortcut.setClosedIcon(shortcutData.icon);
                            addToEdited(currentSelectedShortcut, false);
                        }
                    }
                }).show();

            }

            @NotNull
            public List<String> getCurrentTabShortcutNames() {
                // Only direct children of the root are read, which is the whole list because the
                // tree is flat; nodes whose data is not a JSShortcutData are skipped.
                List<JTreeModelNode> currentTabNodes = currentTab.tree.getModel().getRootNode().getChildren();
                List<String> currentTabShortcutNames = new ArrayList<String>();
                for (JTreeModelNode node : currentTabNodes) {
                    Object nodeData = node.getData();
                    if (nodeData instanceof JSShortcutData) {
                        currentTabShortcutNames.add(((JSShortcutData) nodeData).name);
                    }
                }
                return currentTabShortcutNames;
            }

        }, true, null);
    }

    @SuppressWarnings("synthetic-access")
    private JButton createRemoveButton() {
        // Records the removed shortcut, detaches its node and selects the following sibling, if
        // any, so repeated clicks remove consecutive entries.
        return new JButton(Localization.getString("definition.remove"), null, null, new IJSEventHandler() { //$NON-NLS-1$
            @Override
            public void handleEvent(Event event, Node target) {
                JTreeModelNode<JSShortcutData> currentSelectedShortcut = getCurrentSelectedShortcut();
                if (currentSelectedShortcut != null) {
                    // A shortcut can be in both this list and editedShortcuts if it was edited
                    // before removal; both lists are sent as they are.
                    removedShortcuts.add(currentSelectedShortcut.getData());
                    // Read before remove(), because once the node is detached its siblings can no
                    // longer be reached from it.
                    JTreeModelNode<JSShortcutData> nextSibling = currentSelectedShortcut.getNextSibbling();
                    currentSelectedShortcut.remove();
                    if (nextSibling != null) {
                        nextSibling.select(false);
                    }
                }
            }
        }, true, null);
    }
    
    @SuppressWarnings("synthetic-access")
    private JButton createDownButton() {
        // Swaps the selected node with its next sibling. The sibling's index is taken before
        // removal; removal shifts the sibling down one place, so inserting at that old index puts
        // the node after it. Example: [A,B,C] with A selected, B is at index 1, removing A gives
        // [B,C], and inserting at 1 gives [B,A,C].
        return new JButton(null, "/cydevia/ria/images/control/arrow_down.gif",  //$NON-NLS-1$
                Localization.getString("definition.down"), new IJSEventHandler() { //$NON-NLS-1$
            @Override
            public void handleEvent(Event event, Node target) {
                JTreeModelNode<JSShortcutData> currentSelectedShortcut = getCurrentSelectedShortcut();
                if (currentSelectedShortcut != null) {
                    JTreeModelNode<JSShortcutData> nextSibling = currentSelectedShortcut.getNextSibbling();
                    if (nextSibling != null) {
                        JTreeModelNode<JSShortcutData> nodeParent = currentSelectedShortcut.getParent();
                        int siblingIndex = nodeParent.getChildIndex(nextSibling);
                        currentSelectedShortcut.remove();
                        nodeParent.addChild(currentSelectedShortcut, siblingIndex);
                        // Selects the moved node again after re-insertion, so it stays the target
                        // for further moves.
                        currentSelectedShortcut.select(false);
                        // Recorded after insertion so the predecessor stored in the edit record is
                        // the new previous sibling; the sibling that moved the other way is not
                        // recorded.
                        addToEdited(currentSelectedShortcut, true);
                    }
                }
            }
        }, true, null);
    }
    
    @SuppressWarnings("synthetic-access")
    private JButton createUpButton() {
        // Mirror of the down move. Example: [A,B,C] with C selected, B is at index 1, removing C
        // gives [A,B], and inserting at 1 gives [A,C,B].
        return new JButton(null, "/cydevia/ria/images/control/arrow_up.gif",  //$NON-NLS-1$
                Localization.getString("definition.up"), new IJSEventHandler() { //$NON-NLS-1$
            @Override
            public void handleEvent(Event event, Node target) {
                JTreeModelNode<JSShortcutData> currentSelectedShortcut = getCurrentSelectedShortcut();
                if (currentSelectedShortcut != null) {
                    JTreeModelNode<JSShortcutData> previousSibling = currentSelectedShortcut.getPreviousSibbling();
                    if (previousSibling != null) {
                        JTreeModelNode<JSShortcutData> nodeParent = currentSelectedShortcut.getParent();
                        int siblingIndex = nodeParent.getChildIndex(previousSibling);
                        currentSelectedShortcut.remove();
                        nodeParent.addChild(currentSelectedShortcut, siblingIndex);
                        currentSelectedShortcut.select(false);
                        addToEdited(currentSelectedShortcut, true);
                    }
                }
            }
        }, true, null);
    }

    /**
     * Returns null when no tab is active or nothing is selected; with several selected nodes, the
     * first in the set's iteration order wins.
     */
    private JTreeModelNode<JSShortcutData> getCurrentSelectedShortcut() {
        if (currentTab == null) {
            return null;
        }
        Set<JTreeModelNode<JSShortcutData>> selectedNodes = currentTab.tree.getModel().getSelectedNodes();
        if (selectedNodes == null || selectedNodes.isEmpty()) {
            return null;
        }
        return selectedNodes.iterator().next();
    }
    
    /**
     * With no selection every button is disabled. Edit and the moves follow cannotBeMoved, remove
     * follows cannotBeRemoved, and up or down are also disabled at the top or bottom of the list.
     * Example: a movable first node enables down but not up.
     */
    private void resetButtonStates() {
        JTreeModelNode<JSShortcutData> currentSelectedShortcut = getCurrentSelectedShortcut();
        JSShortcutData currentSelectedShortcutData = currentSelectedShortcut != null ? currentSelectedShortcut.getData() : null;
        editButton.setDisabled(currentSelectedShortcutData != null ? currentSelectedShortcutData.cannotBeMoved : true);
        removeButton.setDisabled(currentSelectedShortcutData != null ? currentSelectedShortcutData.cannotBeRemoved : true);
        upButton.setDisabled(currentSelectedShortcutData != null ? (currentSelectedShortcutData.cannotBeMoved || 
                currentSelectedShortcut.getPreviousSibbling() == null) : true);
        downButton.setDisabled(currentSelectedShortcutData != null ? 
                (currentSelectedShortcutData.cannotBeMoved || currentSelectedShortcut.getNextSibbling() == null) 
                : true);
        
        // reset is offered only on the favorites tab
        resetButton.setVisible(currentTab.equals( 
            shortcutTabs.get(4)));
    }
    
    @Override
    protected IHTMLJsWidget getContent() {
        if (!created) {
            create();
            created = true;
        }
        return composite;
    }

    @Override
    protected void renderButtons(IHTMLJsBuilder builder) {
        // The reset button is drawn after the base page's own buttons.
        super.renderButtons(builder);
        resetButton.render(builder);
    }
    
    @Override
    protected IJSCallback getOkCallBack() {
        return null;//no ok button for this dialog
    }

    @Override
    protected IJSCallback getSaveCallBack() {
        // Save defers all server work to handleSave; nothing is sent before this point.
        return new IJSCallback() {
            @Override
            public void callBack() {
                handleSave();
            }
        };
    }

    @Override
    protected String getTitle() {
        return Localization.getString("navigation.customizeShortcuts"); //$NON-NLS-1$
    }

    @Override
    protected String getTitleImage() {
        return "/cydevia/ria/images/wizards/new_shortcut.gif"; //$NON-NLS-1$
    }
    
    @Override
    protected boolean showCancelButton() {
        return true;
    }
    
    @SuppressWarnings("synthetic-access")
    private void handleSave() {
        
        IScope scope = NavigationControler.getInstance().getCurrentContext().getScope();
        service.updateShortcuts(scope, removedShortcuts, editedShortcuts,
                new RPCCallback<ShortcutsData>() {
                    @Override
                    public void callback(ShortcutsData data) {
                        if (!isRegisteredWithParents()) {
                            return;
                        }
                        Navigator.getInstance().refreshShortcuts();
                        closeCallBack.callBack();
                    }
                });
        
        
    }

    /**
     * Detached nodes have no parent and are skipped. The record stores the shortcut, the move flag
     * and the previous sibling's data, which stays null for the first node. An earlier record for
     * the same shortcut is replaced, and its moved=true carries over. Example: move, then rename.
     * The rename record starts with moved=false, finds the move record, becomes moved=true, and
     * the old one is dropped.
     */
    public void addToEdited(@NotNull JTreeModelNode<JSShortcutData> shortcutNode, boolean isMoved) {
        if(shortcutNode.getParent() != null) {
            JSEditedShortcutData editedShortcut = new JSEditedShortcutData();
            editedShortcut.shortcut = shortcutNode.getData();
            editedShortcut.moved = isMoved;
            JTreeModelNode<JSShortcutData> previousSibling = shortcutNode.getPreviousSibbling();
            if(previousSibling != null) {
                editedShortcut.predecessor = previousSibling.getData();
            }
            Iterator<JSEditedShortcutData> iterator = editedShortcuts.iterator();
            while (iterator.hasNext()) {
                JSEditedShortcutData edited = iterator.next();
                // Identity needs both a matching path and a matching parameter set; name and icon
                // are not compared, so a renamed shortcut still matches its earlier record.
                if (isSameShortcutByPath(edited.shortcut, editedShortcut.shortcut) &&
                        isSameShortcutByParams(edited.shortcut, editedShortcut.shortcut)) {
                    if (edited.moved) {
                        editedShortcut.moved = true;
                    }
                    // Removing during iteration is followed at once by break, so the iterator is
                    // not advanced after the change.
                    editedShortcuts.remove(edited);
                    break;
                }
            }
            // Appended at the end, so the list is ordered by each shortcut's most recent change.
            editedShortcuts.add(editedShortcut);
        }
    }

    /**
     * Check shortcuts by the appropriate fields which indicate that shortcuts are the same except of parameters.
     */
    public static boolean isSameShortcutByPath(@NotNull JSShortcutData s1, @NotNull JSShortcutData s2) {
        boolean sameSubPaths = JSSharedUtil.areEqual(s1.subPath, s2.subPath);
        boolean samePagePaths = JSSharedUtil.areEqual(s1.pagePath, s2.pagePath);
        // Equal only when definitionScope, scope, subPath and pagePath all match; areEqual
        // compares the three object fields.
        if (s1.definitionScope == s2.definitionScope && JSSharedUtil.areEqual(s1.scope, s2.scope)
            && sameSubPaths && samePagePaths) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Check shortcuts contains same parameter sets.
     */
    public static boolean isSameShortcutByParams(@NotNull JSShortcutData s1, @NotNull JSShortcutData s2) {
        LinkedHashMap<String, String> s1Params = s1.getParameters();
        LinkedHashMap<String, String> s2Params = s2.getParameters();
        // Two null maps count as equal, while null against any map, even an empty one, does not.
        if (s1Params == null && s2Params == null) {
            return true;
        } else if (s1Params != null && s2Params != null) {
            // Sizes are checked first, so the containment loop below implies both maps hold the
            // same mappings. Entry order is ignored: {a=1,b=2} and {b=2,a=1} match, while {a=1}
            // and {a=2} do not, since entries compare both key and value.
            if (s1Params.size() != s2Params.size()) {
                return false;
            }
            Set<Map.Entry<String, String>> params1Set = s1.getParameters().entrySet();
            Set<Map.Entry<String, String>> params2Set = s2.getParameters().entrySet();
            for (Map.Entry<String, String> entry : params2Set) {
                if (!params1Set.contains(entry)) return false;
            }
            return true;
        } else return false;
    }
}
