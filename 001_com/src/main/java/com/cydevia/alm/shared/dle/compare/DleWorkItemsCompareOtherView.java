/*
 * Builds and drives the merge view that compares two sets of work items: a split panel with the
 * compare table in the centre, wrapped in a focus panel, and a merge sidebar on its east side. A
 * click on the table is walked up from its target to the nearest row whose id holds a node key.
 * The matching merge node's detail then goes to the sidebar, and that row and the row after it are
 * highlighted. After each lazy load, the highlight and the colour bars of rows whose node has a
 * selected action are applied again, with rows looked up by id. Opening or closing the sidebar
 * changes styles and sizes, asks before discarding unsaved changes and runs the optional
 * parameters-changed callback. Saving asks the user to confirm the action counts and sends the
 * request through the universal service.
 */
package com.cydevia.alm.shared.dle.compare;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.NodeList;
import com.cydevia.alm.client.ClientEvent;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.composite.SharedCompositeFactory;
import com.cydevia.alm.shared.widget.composite.SharedFocusPanel;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcPopupPanel;
import com.cydevia.alm.shared.widget.composite.SharedSplitLayoutPanel;
import com.cydevia.alm.ui.client.rpc.RPCExtendedCallback;
import com.cydevia.alm.ui.client.widgets.WorkItemsCompareHeader;
import com.cydevia.alm.ui.client.widgets.tables.LazyLoadedTable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DleWorkItemsCompareOtherView {
    
    /**
     * Class for the highlighted table row; the next constant goes on the row right after it, which
     * holds that work item's fields.
     */
    private static final String selectedClass = "cydevia-Merge-node-selected";
    private static final String selectedFieldsClass = "cydevia-Merge-node-selected-fields";
    
    @NotNull
    private final DleWorkItemsCompareOther model;
    @NotNull
    private final UiContext context;
    
    @NotNull
    private final DleMergeSideBar sidebar;
    
    @NotNull
    final SharedSplitLayoutPanel splitPanel;
    @NotNull
    private final SharedFocusPanel focusPanel;
    
    /**
     * Row element currently highlighted; after a lazy load it may be an old element, so it is
     * looked up again by its id.
     */
    private Element lastSelectedElement;
    
    @Nullable
    private transient Runnable parametersChangedCallback;
    
    /**
     * The sidebar is given this view, and init runs only after both panels exist, because it
     * styles them and places the sidebar and the table into them.
     */
    public DleWorkItemsCompareOtherView(@NotNull DleWorkItemsCompareOther model, UiContext context) {
        this.model = model;
        this.context = context;
        sidebar = new DleMergeSideBar(context, this);
        
        splitPanel = context.create().composite().splitLayoutPanel(4);
        
        focusPanel = context.create().composite().focusPanel();
        
        init();
    }
    
    private void init() {
        splitPanel.setStylePrimaryName("cydevia-dle-SplitPanel");
        focusPanel.setStylePrimaryName("cydevia-dle-WorkItemsCompare-focusPanel");
        // In the browser the content is a header plus a lazily loaded table; anywhere else it is a
        // plain HTML label built from the lazy loader's htmlForTests output.
        if (GWT.isClient()) {
            final SharedCompositeFactory composite = context.create().composite();
            final SharedPanel verticalPanel = composite.verticalPanel();
        
            verticalPanel.add(new WorkItemsCompareHeader(context, model.leftInfo, model.rightInfo).generateWidget().setStylePrimaryName("cydevia-dle-WorkItemsCompare-tableHeaderWrapper"));
            verticalPanel.add(composite.j2js2SharedWidget(new LazyLoadedTable(50, model.lazyLoader, false)).setStylePrimaryName("cydevia-dle-WorkItemsCompare-tableWrapper"));
            focusPanel.setContent(verticalPanel);
        } else {
            focusPanel.setContent(context.create().simple().htmlLabel(model.lazyLoader.htmlForTests()));
        }
        
        // The sidebar starts with size -5; the openSidebar call below sets its final size to 250
        // (minimum 160) or keeps -5 (minimum 0).
        splitPanel.addEast(sidebar.mainPanel, -5);
        splitPanel.setCenter(focusPanel);
        
        // Applies the model's initial forMerge state; the parameters-changed callback is still
        // null at this point, so nothing is notified yet.
        openSidebar(model.forMerge);
        
        focusPanel.addClickHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                handleClick(event);
            }
        });
        
        setupLazyLoadCallback();
    }
    
    private void setupLazyLoadCallback() {
        model.lazyLoader.setLazyLoadCallback(new Runnable() {
            @Override
            public void run() {
                afterLazyLoad();
            }
        });
    }
    
    protected void afterLazyLoad() {
        handleLastSelectedAfterLazyLoad();
        handleLeftPanelsAfterLazyLoad();
    }
    
    /**
     * With an earlier selection, the row with the same id is fetched again and re-highlighted; if
     * the id is null, the old element is kept and no classes are added. Without a selection, the
     * first work item row is selected.
     */
    private void handleLastSelectedAfterLazyLoad() {
        if (lastSelectedElement != null) {
            String id = lastSelectedElement.getId();
            if (id != null) {
                lastSelectedElement = Document.get().getElementById(id);
                addSelectedElementClass();
            }
        } else {
            selectFirstWorkItemRow();
        }
    }
    
    /**
     * Rows that are not loaded yet are not found by id, and updateLeftPanel ignores the null row.
     */
    private void handleLeftPanelsAfterLazyLoad() {
        for (DleWIsMergeNode node : model.mergeNodes.values()) {
            DleWIsMergeAction selectedAction = node.getSelectedAction();
            if (selectedAction != null) {
                final Element row = Document.get().getElementById("cydevia-compare-node-key=" + node.key());
                updateLeftPanel(row, selectedAction.color());
            }
        }
    }

    /**
     * Clicks the first work item row whose id has the node-key prefix; the click bubbles up to the
     * focus panel, so selection takes the same path as a user click.
     */
    private native void selectFirstWorkItemRow() /*-{
        var row = $doc.querySelector("tr.cydevia-workItemCompareRowWorkItem[id^='cydevia-compare-node-key=']");
        if(row) {
            row.click();
        }
    }-*/;
    
    /**
     * Non-client events are ignored. The walk goes up through ancestors, e.g. a click on a span
     * inside the cell of tr id="cydevia-compare-node-key=abc" reaches the tr and tries key "abc";
     * a key with no merge node lets the walk continue to outer ancestors.
     */
    private void handleClick(@Nullable SharedEvent event) {
        if (!(event instanceof ClientEvent)) {
            return;
        }
        
        final ClientEvent clientEvent = (ClientEvent) event;
        Node node = (Node) clientEvent.getNativeEvent().getEventTarget().cast();
        for (; node != null; node = node.getParentNode()) {
            if (Element.is(node)) {
                final Element element = Element.as(node);
                final String id = element.getId();
                //if we clicked on table row with selected compare node and id is in format like: id="cydevia-compare-node-key=_WUDO0KrYEduiUodPE768qw"
                if (!StringUtils.isEmpty(id) && id.startsWith("cydevia-compare-node-key=")) {
                    final String nodeKey = id.substring("cydevia-compare-node-key=".length());
                    if (!StringUtils.isEmpty(nodeKey)) {
                        if (handleClick(nodeKey, element)) {
                            break;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Returns true only when the key belongs to a known merge node, which tells the ancestor walk
     * to stop.
     */
    public boolean handleClick(@NotNull String nodeKey, @Nullable Element element) {
        final DleWIsMergeNode mergeNode = model.mergeNodes.get(nodeKey);
        if (mergeNode != null) {
            nodeSelected(mergeNode, element);
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Clicks do nothing while the sidebar is closed. Classes are removed from the old row before
     * the field is reassigned, so only one row stays highlighted.
     */
    private void nodeSelected(@NotNull DleWIsMergeNode mergeNode, @Nullable Element element) {
        if (!model.sidebarOpened) {
            return;
        }
        sidebar.setDetail(mergeNode.getSidebarDetail(context, this));
        removeSelectedElementClass();
        lastSelectedElement = element;
        addSelectedElementClass();
    }
    
    private void addSelectedElementClass() {
        if (lastSelectedElement != null) {
            lastSelectedElement.addClassName(selectedClass);
            Element siblingElement = lastSelectedElement.getNextSiblingElement();
            if (siblingElement != null) {
                siblingElement.addClassName(selectedFieldsClass);
            }
        }
    }
    
    private void removeSelectedElementClass() {
        if (lastSelectedElement != null) {
            lastSelectedElement.removeClassName(selectedClass);
            Element siblingElement = lastSelectedElement.getNextSiblingElement();
            if (siblingElement != null) {
                siblingElement.removeClassName(selectedFieldsClass);
            }
        }
    }
    
    /**
     * Closing an open sidebar with unsaved changes needs the user to confirm; if they decline,
     * nothing changes. model.sidebarOpened is set before selectFirstWorkItemRow, because
     * nodeSelected returns early while it is still false.
     */
    public void openSidebar(boolean open) {
        if (model.sidebarOpened && !open && !checkDiscardChanges()) {
            return;
        }
        
        if (open) {
            focusPanel.addStyleName("cydevia-Merge-view");
            splitPanel.removeStyleDependentName("disabled");
            splitPanel.setWidgetSize(sidebar.mainPanel, 250);
            splitPanel.setWidgetMinSize(sidebar.mainPanel, 160);
        } else {
            focusPanel.removeStyleName("cydevia-Merge-view");
            splitPanel.addStyleDependentName("disabled");
            splitPanel.setWidgetSize(sidebar.mainPanel, -5);
            splitPanel.setWidgetMinSize(sidebar.mainPanel, 0);
            removeSelectedElementClass();
            // Changes are discarded only when the sidebar was actually open, not when an already
            // closed sidebar is closed again.
            if (model.sidebarOpened) {
                discardChanges();
            }
        }
        
        sidebar.mainPanel.setVisible(open);
        model.sidebarOpened = open;
        
        if (open && GWT.isClient()) {
            selectFirstWorkItemRow();
        }
        
        fireParametersChangedCallback();
    }
    
    /**
     * For nodes with a selected action, the colour bar is reset to #ddd before the node discards
     * its changes, while the selected action is still readable.
     */
    private void discardChanges() {
        for (DleWIsMergeNode node : model.mergeNodes.values()) {
            DleWIsMergeAction selectedAction = node.getSelectedAction();
            if (selectedAction != null) {
                final Element row = Document.get().getElementById("cydevia-compare-node-key=" + node.key());
                updateLeftPanel(row, "#ddd");
            }
            node.discardChanges();
        }
    }
    
    public void setParametersChangedCallback(@Nullable Runnable callback) {
        parametersChangedCallback = callback;
    }
    
    public void fireParametersChangedCallback() {
        if (parametersChangedCallback != null) {
            parametersChangedCallback.run();
        }
    }
    
    public void updateSaveButton() {
        sidebar.enableSaveButton(model.areThereUnsavedChanges());
    }
    
    /**
     * Colours the bars of the highlighted row and of its fields row; does nothing when no row is
     * selected.
     */
    public void updateSelectedNodeLeftPanel(@NotNull String color) {
        updateLeftPanel(lastSelectedElement, color);
    }
    
    /**
     * A null row means the row is not in the DOM and is skipped. The sibling may be null, which
     * findLeftPanel handles.
     */
    private void updateLeftPanel(@Nullable final Element rowElement, @Nullable final String color) {
        if (rowElement == null) {
            return;
        }
        //Update action bar in row
        updateLeftPanelImpl(rowElement, color);
        
        //Update action bar in fields row under the table row
        Element siblingElement = rowElement.getNextSiblingElement();
        updateLeftPanelImpl(siblingElement, color);
    }
    
    private void updateLeftPanelImpl(@Nullable final Element rowElement, @Nullable final String color) {
        Element rowLeftPanel = findLeftPanel(rowElement);
        if (rowLeftPanel != null) {
            rowLeftPanel.getStyle().setBackgroundColor(color);
        }
    }
    
    /**
     * Only the row's direct children are searched, and the first cell with either left-panel class
     * is returned.
     */
    @Nullable
    private Element findLeftPanel(@Nullable Element row) {
        if (row == null) {
            return null;
        }
        
        final NodeList<Node> children = row.getChildNodes();
        for (int i=0; i < children.getLength(); i++) {
            final Node node = children.getItem(i);
            if (Element.is(node)) {
                final Element cell = Element.as(node);
                if (cell.hasClassName("cydevia-Compare-table-left-panel") || cell.hasClassName("cydevia-Compare-table-heading-left-panel")) {
                    //We found table cell with left panel
                    return cell;
                }
            }
        }
        
        return null;
    }
    
    /**
     * The confirmation message gets the counts of actions toward the left and toward the right; if
     * the user cancels, no request is sent. While the call runs, a saving popup is shown, and the
     * returned request gets the split panel and the model's refresh callback.
     */
    public void save() {
        DleWIsMergeSaveRequest request = model.createSaveRequest();
        
        String message = context.localization().getString("compare.merge.sidebar.saveConfirmation", new String[] { request.toLeftActionsCount() + "", request.toRightActionsCount() + "" });
        if (!context.browserProxy().confirm(message)) {
            return;
        }
        final SharedRpcPopupPanel rpcPanel = context.create().composite().rpcPopupPanel(context.localization().getString("definition.saving"));
        context.service().universalService().persistAndLoad(request, new RPCExtendedCallback<DleWIsMergeSaveRequest>(null, rpcPanel, false) {
            @Override
            public void callback(DleWIsMergeSaveRequest result) {
                result.receivedBack(context, splitPanel, model.refreshCallback);
            }
        });
    }
    
    /**
     * Returns true when there are no unsaved changes or the user confirms discarding them.
     */
    private boolean checkDiscardChanges() {
        if (model.areThereUnsavedChanges() && !context.browserProxy().confirm(context.localization().getString("form.message.discardChanges"))) {
            return false;
        }
        return true;
    }
}
