/*
 * Builds the preview's submenus for creating linked, linking and sibling work items from the menu
 * item lists carried by a work item, and runs the creation when a leaf entry is clicked.
 * updateMenuItems rebuilds a submenu only when its list is null or no longer equals the list used
 * last time. A click copies a few fields of the source item into a stub and asks the preview to
 * create or duplicate a work item. When the new item comes back, the callback attaches the stub to
 * it either as sibling reference or as an added linked work item.
 */
package com.cydevia.alm.tracker.web.js.internal.forms;

import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.tracker.web.internal.shared.JSCreateLinkWIMenuItem;
import com.cydevia.alm.tracker.web.internal.shared.JSLinkedWorkItem;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.menu.ContextMenuItem;
import com.cydevia.reina.web.js.widgets.menu.ContextMenuSplitter;
import com.cydevia.reina.web.js.widgets.menu.ContextSubMenu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class MenuItemsDelegate {

    private WorkItemPreview preview;

    /**
     * The last list applied to each submenu, compared with equals so an unchanged list is not
     * rebuilt on every update.
     */
    private List<JSCreateLinkWIMenuItem> oldCreateLinkedMenuItems;
    private List<JSCreateLinkWIMenuItem> oldCreateLinkingMenuItems;
    private List<JSCreateLinkWIMenuItem> oldCreateSiblingMenuItems;
    
    public MenuItemsDelegate(WorkItemPreview preview){
        this.preview = preview;
    }
    
    public void updateMenuItems(JSWorkItem data){
        // A null list still calls createTypeRolesItems, which returns at once, so the submenu
        // keeps its previous items while the stored list becomes null.
        if (data.createLinkedMenuItems == null || !data.createLinkedMenuItems.equals(oldCreateLinkedMenuItems)){
            // The flags differ per submenu: linked passes backLink true, linking passes both
            // false, and sibling passes sibling true.
            createTypeRolesItems(data, data.createLinkedMenuItems, preview.linkedSubmenu2, true, false);
            oldCreateLinkedMenuItems = data.createLinkedMenuItems;
        }
        if (data.createLinkingMenuItems == null || !data.createLinkingMenuItems.equals(oldCreateLinkingMenuItems)){
            createTypeRolesItems(data, data.createLinkingMenuItems, preview.linkingSubmenu2, false, false);
            oldCreateLinkingMenuItems = data.createLinkingMenuItems;
        }
        if (data.createSiblingMenuItems == null || !data.createSiblingMenuItems.equals(oldCreateSiblingMenuItems)){
            createTypeRolesItems(data, data.createSiblingMenuItems, preview.siblingSubmenu2, false, true);
            oldCreateSiblingMenuItems = data.createSiblingMenuItems;
        }
    }
    
    @SuppressWarnings({ "rawtypes", "unchecked" })
    private void createTypeRolesItems(final JSWorkItem data, List<JSCreateLinkWIMenuItem> menuItems, ContextSubMenu subMenu, final boolean backLink, final boolean sibling) {
        // Without a target submenu or a list there is nothing to rebuild, and existing items stay.
        if (subMenu == null || menuItems == null) {
            return;
        }
        
        List items = new ArrayList();
        Iterator<JSCreateLinkWIMenuItem> iter = menuItems.iterator();
        while (iter.hasNext()) {
            JSCreateLinkWIMenuItem trd = iter.next();
            // Separators are checked before children, so a separator entry that also has children
            // still becomes a plain splitter.
            if (trd.separator) {
                items.add(new ContextMenuSplitter());
            } else if (trd.children != null) {
                // Entries with children get no click handler, only a nested submenu built by
                // recursion with the same flags.
                ContextMenuItem typeItem= new ContextMenuItem(trd.label, getIcon(trd), null, null);
                items.add(typeItem);
                ContextSubMenu subMenuChild = new ContextSubMenu(new ArrayList<>());
                createTypeRolesItems(data, trd.children, subMenuChild, backLink, sibling);
                typeItem.setSubMenu(subMenuChild);
            } else {
                items.add(createTypeRolesMenuItem(data, trd, backLink, sibling));
            }
        }
        subMenu.setItems(items);
    }

    private String getIcon(JSCreateLinkWIMenuItem trd) {
        // Items without a type show no icon.
        if (trd.type != null) {
            return trd.type.getIconUrl();
        }
        return null;
    }

    private ContextMenuItem createTypeRolesMenuItem(final JSWorkItem data, final JSCreateLinkWIMenuItem item, final boolean backlink, final boolean sibling) {
        return new ContextMenuItem(item.label, getIcon(item), null, new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                create(data, item, backlink, sibling);
            }
        });
    }

    private void create(final JSWorkItem data, final JSCreateLinkWIMenuItem item, final boolean backlink, final boolean sibling) {
        // The stub holds only the URI, title, id, type, project id and the project, assignee and
        // status values of the source item.
        final JSWorkItem workItem = new JSWorkItem(data.getUri(), new HashMap<String, Object>());
        workItem.setTitle(data.getTitle());
        workItem.setId(data.getId());
        workItem.setType(data.getType());
        workItem.projectId = data.projectId;
        workItem.setValue("project", data.getValue("project"));
        workItem.setValue("assignee", data.getValue("assignee"));
        workItem.setValue("status", data.getValue("status"));

        // Uses the role defined on the item or inherited from its parent; backlink sets the link
        // direction.
        final JSLinkedWorkItem newLWI = new JSLinkedWorkItem(item.getDefinedOrParentRole(), data.getUri(), workItem, false, null, backlink);
        RPCCallback<JSWorkItem> callBack = new RPCRegisteredCallback<JSWorkItem>(null) {

            @Override
            public void callback(JSWorkItem wi) {
                
                // A reply arriving after the preview is no longer registered with its parents is
                // ignored.
                if(!preview.isRegisteredWithParents()){
                    return;
                }
                
                if (sibling) {
                    wi.siblingReference = workItem;
                } else {
                    @SuppressWarnings("unchecked")
                    List<JSLinkedWorkItem> linkedWIS = (List<JSLinkedWorkItem>) wi.getValue("linkedWorkItems");
                    // The new item may carry no linked list yet, so one is created and stored
                    // before the stub is added.
                    if (linkedWIS == null) {
                        linkedWIS = new ArrayList<JSLinkedWorkItem>();
                        wi.setValue("linkedWorkItems", linkedWIS);
                    }
                    newLWI.setAdded(true);
                    linkedWIS.add(newLWI);
                    // Tells the preview that a link was added to the new item.
                    preview.addLinked = true;
                }
                if (item.duplicateAction != null) {
                    // A duplicate takes the scope named by its action instead of the one set on
                    // creation.
                    wi.scope = item.duplicateAction.targetScope;
                }
            }
        };
        
        // Creation starts only when checkDiscardChanges returns true; otherwise the click does
        // nothing.
        if (preview.checkDiscardChanges()) {
            if (item.duplicateAction != null) {
                preview.createDuplicateWorkItem(item.duplicateAction, data, callBack);
            } else {
                // A plain creation uses the preview's current scope path and the type defined on
                // the item or its parent.
                preview.createWorkItem3(data.projectId, preview.getScope().getDSPath(), item.getDefinedOrParentType().id, null, callBack, null);
            }
        }
    }
}
