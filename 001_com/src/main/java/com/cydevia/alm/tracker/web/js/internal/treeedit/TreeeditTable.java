/*
 * Presents tree-edit rows in a tree table and routes user input on it to the rows and to the
 * owning Treeedit. Rows are created as TreeeditRow, and table or first-column width changes are
 * pushed to every fully rendered row. Mouse "over" events show a help tooltip while
 * Treeedit.linkStartedAt is set. Alt and Ctrl shortcuts act on the single selected node.
 * Registered listeners receive the firstEditor field when fireFirstEditorCreated is called, and
 * reInitTable clears that field.
 */
package com.cydevia.alm.tracker.web.js.internal.treeedit;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.TableElement;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.cydevia.portal.js.editors.richtext.JSRichTextEditor;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.HTMLPopupContainer;
import com.cydevia.reina.web.js.widgets.tree.JTreeModel;
import com.cydevia.reina.web.js.widgets.tree.JTreeModelNode;
import com.cydevia.reina.web.js.widgets.treetable.JSTableColumnModel;
import com.cydevia.reina.web.js.widgets.treetable.JSTableColumnsModel;
import com.cydevia.reina.web.js.widgets.treetable.JSTreeTable;
import com.cydevia.reina.web.js.widgets.treetable.JSTreeTableRow;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class TreeeditTable extends JSTreeTable<TreeeditRowData> {

    
    /**
     * Creates the bundle on the first call and injects its stylesheet then. Later calls reuse the
     * cached bundle, so injection happens once per page.
     */
    public static final CSS css2(){
        if (CSSB == null){
            CSSB = GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        
        return CSSB.css();
    }

    /**
     * Shared by all tables; stays null until css2 is first called.
     */
    private static CssBundle CSSB = null;
    
    protected interface CssBundle extends ClientBundle {
        @Source("TreeeditTable.css")
        CSS css();
    }
    
    public interface CSS extends CssResource {
        String ToolTipCss();
    }
    
    public interface Listener{
        void firstEditorCreated(JSRichTextEditor firstEditor);
    }
    
    /**
     * Notified in registration order; a listener added twice is notified twice, and remove drops
     * one occurrence.
     */
    private List<Listener> listeners = new ArrayList<Listener>();
    
    private Treeedit treeedit;
    
    /**
     * Created on the first hover while a link is in progress and discarded by hideLinkHelpTooltip;
     * null otherwise.
     */
    private HTMLPopupContainer linkHelpTooltip;
    /**
     * Client coordinates where the tooltip was last placed, both starting at 0; they let small
     * mouse moves be ignored.
     */
    private int lastTooltipX;
    private int lastTooltipY;

    public TreeeditTable(final Treeedit treeedit, final JTreeModel<TreeeditRowData> model, String treeImagesUrl, final JSTableColumnsModel<TreeeditRowData> columnsModel, boolean treeMode) {
        super(model, treeImagesUrl, columnsModel, treeMode, true);
        
        this.treeedit = treeedit;
        
        // Only a width change of the first column matters here, and only when that column is not
        // "title". Each fully rendered row then gets the table's current offset width.
        columnsModel.addModelListener(new JSTableColumnsModel.DefaultTableColumnModelListener<TreeeditRowData>(){

            @Override
            public void columnWidthChanged(JSTableColumnModel column) {
                //set id width for all rows
                if (columnsModel.columns().indexOf(column) != 0)
                    return;
                
                if ("title".equals(column.getId()))
                    return;
                
                int tableWidth = getContainer().getOffsetWidth();
                for (JSTreeTableRow<TreeeditRowData> row: fullRenderedRows.values()){
                    ((TreeeditRow)row).idColumnWidthChanged(tableWidth);
                }
            }});
    }

    @Override
    protected JSTreeTableRow<TreeeditRowData> createTableRow(JTreeModelNode<TreeeditRowData> treeNode) {
        TreeeditRow ret = new TreeeditRow(treeNode, this);
        return ret;
    }
    
    @Override
    protected JSTreeTableRow<TreeeditRowData> createTableRow(String id, JTreeModelNode<TreeeditRowData> treeNode) {
        TreeeditRow ret = new TreeeditRow(id, treeNode, this);
        return ret;
    }
    
    public void addListener(Listener listener){
        listeners.add(listener);
    }
    
    public void removeListener(Listener listener){
        listeners.remove(listener);
    }
    
    /**
     * Passes firstEditor as currently stored; after reInitTable, and before anything sets it,
     * listeners receive null.
     */
    public void fireFirstEditorCreated(){
        for (Listener l: listeners){
            l.firstEditorCreated(firstEditor);
        }
    }
   
    protected JSRichTextEditor firstEditor;
    
    public void reInitTable(){
        firstEditor = null;
    }
    

    /**
     * When true, rowsWidthChanged returns at once and skips even the superclass handling.
     */
    protected boolean ignoreRowsWidthChanged;

    /**
     * Runs the superclass handling first, then gives each fully rendered row the container's
     * offset width; rows are not updated when there is no container yet.
     */
    @Override
    protected void rowsWidthChanged() {
        if (ignoreRowsWidthChanged)
            return;
        
        super.rowsWidthChanged();
        TableElement container = getContainer();
        if (container == null)
            return;
        int width = container.getOffsetWidth();
        for (JSTreeTableRow<TreeeditRowData> row: fullRenderedRows.values()){
            ((TreeeditRow)row).rowWidthChanged(width);
        }
        
    }

    /**
     * Always reports false to the superclass's out-event processing.
     */
    @Override
    protected boolean processOutEvents() {
        return false;
    }
    
    /**
     * The superclass always handles the event first. Extra work happens only for "over": the
     * tooltip shows while a link is in progress and is hidden and disposed otherwise.
     */
    @Override
    protected void handleRowEvent(Node node, Event event, String type) {
        super.handleRowEvent(node, event, type);
        
        if ("over".equals(type)){
            if (treeedit.linkStartedAt != null){
                
                // Registered as a child of the table; hideLinkHelpTooltip unregisters it again.
                if (linkHelpTooltip == null){
                    linkHelpTooltip = new HTMLPopupContainer();
                    linkHelpTooltip.setCssClass(css2().ToolTipCss());
                    linkHelpTooltip.setDoNotUseWorkaroundFrame(true);
                    registerChild(linkHelpTooltip);
                }
                
                // Identity comparison: the text differs when the pointer is over the row where the
                // link started.
                if (rowOver == treeedit.linkStartedAt){
                    linkHelpTooltip.setHTMLContent(HTMLBuilder.escape2(Localization.getString("form.multiEdit.clickOnAnyOtherWorkItem.tooltip")));
                }else{
                    linkHelpTooltip.setHTMLContent(HTMLBuilder.escape2(Localization.getString("form.multiEdit.clickAnywhereOnThis.tooltip")));
                }
                
                // move the tooltip only when the mouse has moved noticeably
                if (Math.abs(event.getClientX() - lastTooltipX) > 5 || Math.abs(event.getClientY() - lastTooltipY) > 5){
                    // Example: last position (97, 48) and pointer at (100, 50) give differences 3
                    // and 2, so the tooltip stays. At (110, 50) the x difference is 13, so the
                    // tooltip moves to left 115 and top 52.
                    lastTooltipX = event.getClientX();
                    lastTooltipY = event.getClientY();
                    
                    linkHelpTooltip.setLeft(event.getClientX() + 5);
                    linkHelpTooltip.setTop(event.getClientY() + 2);
                    
                }
                
                // Called on every qualifying over event, even when the position was kept.
                linkHelpTooltip.show(null);

            }else{
                hideLinkHelpTooltip();
            }
            
        
        }
    }

    /**
     * Does nothing when no tooltip exists. Otherwise it hides, unregisters and drops the tooltip,
     * so the next hover builds a fresh one.
     */
    public void hideLinkHelpTooltip() {
        if (linkHelpTooltip != null){
            linkHelpTooltip.hide();
            unRegisterChild(linkHelpTooltip);
            linkHelpTooltip = null;
        }
    }

    /**
     * Acts only when exactly one node is selected. Alt alone maps up/down and letter keys to
     * navigation, focus and row actions. Ctrl alone maps up/down to moving the item. Any
     * combination including Shift, or with both Alt and Ctrl, is ignored. Handled keys stop
     * propagation and unhandled keys pass through.
     */
    @Override
    protected void handleKeyboardShortcut(Event event) {
        Set<JTreeModelNode<TreeeditRowData>> selectionSet = getModel().getSelectedNodes();
        if (selectionSet == null || selectionSet.size() != 1)
            return;
        JTreeModelNode<TreeeditRowData> node = selectionSet.iterator().next();
        
        if (event.getAltKey() && ! event.getShiftKey() && ! event.getCtrlKey()){
        
            // Every Alt shortcut, including up and down, needs the selected node to have a fully
            // rendered row; otherwise the key is ignored.
            TreeeditRow row = ((TreeeditRow)fullRenderedRows.get(node));
            if (row == null)
                return;
            
            
            switch(event.getKeyCode()){
            case 38: // up
                selectPreviousNode();
                JSUtil.stopEventPropagation(event);
                break;
            case 40: // down
                selectNextNode();
                JSUtil.stopEventPropagation(event);
                break;
                
            case 84: // T
                node.getData().focusTitle();
                JSUtil.stopEventPropagation(event);
                break;

            case 73: // I
                node.getData().focusTitle();
                JSUtil.stopEventPropagation(event);
                break;

            case 68: // D
                node.getData().focusDescription(true);
                JSUtil.stopEventPropagation(event);
                break;

            case 78: // N
                // In flat mode N and M do nothing, and the event is not stopped.
                if (!treeedit.isFlat()){
                    treeedit.create(node, true, null, null);
                    JSUtil.stopEventPropagation(event);
                }
                break;                

            case 77: // M
                if (!treeedit.isFlat()){
                    treeedit.create(node, false, null, null);
                    JSUtil.stopEventPropagation(event);
                }
                break;
                
            case 69: // E
                row.startFullEdit();
                JSUtil.stopEventPropagation(event);
                break;
                
            case 67: // C
                row.addHideComment();
                JSUtil.stopEventPropagation(event);
                break;
                
            case 76: // L
                row.startOrCancelLink();
                JSUtil.stopEventPropagation(event);
                break;
                
            case 75: // K
                row.editLinks();
                JSUtil.stopEventPropagation(event);
                break;
                
            case 82: // R
                row.remove();
                JSUtil.stopEventPropagation(event);
                break;
            } 
        } else if (! event.getAltKey() && ! event.getShiftKey() && event.getCtrlKey()){
            // Moving also needs a fully rendered row for the selected node.
            TreeeditRow row = ((TreeeditRow)fullRenderedRows.get(node));
            if (row == null)
                return;
            
            
            
            switch(event.getKeyCode()){
            case 38: // up
                row.getData().moveUp();
                JSUtil.stopEventPropagation(event);
                break;
            case 40: // down
                row.getData().moveDown();
                JSUtil.stopEventPropagation(event);
                break;
            }
        }
    }
}
