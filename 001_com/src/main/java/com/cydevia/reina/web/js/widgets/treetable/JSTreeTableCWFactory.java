/*
 * Turns shared tree-table data into a client JSTreeTable. Column data becomes a columns model of
 * anonymous column models that write the provided header HTML and per-row cell HTML. Row data
 * becomes a tree of nodes under an empty root. The resulting table is registered with the
 * top-level window before it is returned.
 */
package com.cydevia.reina.web.js.widgets.treetable;

import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.JWindow;
import com.cydevia.reina.web.js.widgets.tree.JTreeModel;
import com.cydevia.reina.web.js.widgets.tree.JTreeModelNode;
import com.cydevia.reina.web.shared.html.IHTMLClientWidgetFactory;
import com.cydevia.reina.web.shared.html.IHTMLWidget;
import com.cydevia.reina.web.shared.widgetsdata.treetable.JSTreeTableColumnData;
import com.cydevia.reina.web.shared.widgetsdata.treetable.JSTreeTableData;
import com.cydevia.reina.web.shared.widgetsdata.treetable.JSTreeTableRowData;

import java.util.ArrayList;
import java.util.List;

public class JSTreeTableCWFactory implements IHTMLClientWidgetFactory {

    @Override
    public IHTMLWidget createWidget(Object data) {
        final JSTreeTableData treeData = (JSTreeTableData) data;
        JSTableColumnsModel<JSTreeTableRowData> columnsModel = createColumnsModel(treeData.columns);
        // In tree mode the first column renders the tree, so the column list must be non-empty or
        // get(0) throws.
        if (treeData.treeMode) {
            columnsModel.setColumnForTree(columnsModel.columns().get(0));
        }
        
        JTreeModel<JSTreeTableRowData> treeModel = createTreeModel(treeData.rows);
        String treeImagesUrl = treeData.treeImagesUrl;
        // When the data gives no image path, tree images load from a fixed default path.
        if (treeImagesUrl == null) {
            treeImagesUrl = "/cydevia/ria/images/tree/"; //$NON-NLS-1$
        }
        JSTreeTable<JSTreeTableRowData> treeTable = new JSTreeTable<JSTreeTableRowData>(treeModel, treeImagesUrl, columnsModel, treeData.treeMode, false);
        JWindow.getTopLevelWindow().registerChild(treeTable);
        return treeTable;
    }

    private JTreeModel<JSTreeTableRowData> createTreeModel(List<JSTreeTableRowData> rows) {
        JTreeModelNode<JSTreeTableRowData> root = new JTreeModelNode<JSTreeTableRowData>("", "", "", true, null, true, null, null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        JTreeModel<JSTreeTableRowData> model = new JTreeModel<JSTreeTableRowData>(root);
        createChildNodes(root, rows);
        return model;
    }

    /**
     * A null row list leaves the parent's children unset, while an empty list sets an empty child
     * list.
     */
    private void createChildNodes(JTreeModelNode<JSTreeTableRowData> parent, List<JSTreeTableRowData> rows) {
        if (rows == null) {
            return;
        }
        List<JTreeModelNode<JSTreeTableRowData>> childNodes = new ArrayList<JTreeModelNode<JSTreeTableRowData>>(); 
        for (final JSTreeTableRowData row : rows) {
            JTreeModelNode<JSTreeTableRowData> node = new JTreeModelNode<JSTreeTableRowData>(null,
                    null, null, true, null, true, row, null);
            // The parent's model is copied before recursing, so every descendant reaches the same
            // model through its parent.
            node.setModel(parent.getModel());
            node.setOpen(row.expanded);
            childNodes.add(node);
            createChildNodes(node, row.children);
        }
        // Children are set on the parent once, after all of them and their subtrees are built.
        parent.setChildren(childNodes);
    }

    private JSTableColumnsModel<JSTreeTableRowData> createColumnsModel(List<JSTreeTableColumnData> columns) {
        JSTableColumnsModel<JSTreeTableRowData> result = new JSTableColumnsModel<JSTreeTableRowData>();
        for (final JSTreeTableColumnData column : columns) {
            createColumnModel(result, column);
        }
        return result;
    }

    private void createColumnModel(final JSTableColumnsModel<JSTreeTableRowData> result, final JSTreeTableColumnData column) {
        // Each column model reads its id, header HTML and cell HTML from the captured column data
        // object.
        JSTableColumnModel<JSTreeTableRowData> columnModel = new JSTableColumnModel<JSTreeTableRowData>(result, column.visible, column.sortable, column.ascendingSort, column.defaultWidth, column.highLight, "left") {

            @Override
            public String getId() {
                return column.id;
            }
            
            @Override
            public void renderColumnHeader(IHTMLJsBuilder builder) {
                builder.appendHTML(column.headerHTML);
            }
            
            @Override
            public void renderColumnValue(IHTMLJsBuilder builder,
                    JSTreeTableRowData data, IHTMLJsContainerWidget container) {
                // Cell HTML is looked up by the column's id. A row lacking that key yields null,
                // which string concatenation renders as the text null.
                String valueHTML = (String) data.cellsHTML.get(column.id);
                builder.appendHTML("<div onClick='return true;'>" + valueHTML + "</div>"); 
            }
            
        };
        // Added through the columns list, which skips a column already present and fires
        // columnAdded for each new one, not columnsSet.
        result.columns().add(columnModel);
    }

}
