package com.cydevia.reina.web.js.widgets.treetable;

import com.google.gwt.dom.client.DivElement;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.Style;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.widgets.tree.JTreeModelNode;

import java.util.List;

/**
 * Block of TreeTable rows associated with a list of tree model nodes. If the block is empty, it should be removed.
 */
public class JSTreeTableRowBlock<T> {

    private List<JTreeModelNode<T>> associatedNodes;

    private JSTreeTable<T> treeTable;

    private DivElement container;

    private String containerId;

    /**
     * If number of rows in the block is below 25 then all rows will be rendered. If there are 25 or more rows and none
     * of them has data, only an empty placeholder is rendered and the rows are rendered on request.
     */
    private boolean rowsRendered;

    /** Number of pixels for TreeTable rows in the block. If not set, then 100%. */
    private int width;

    public JSTreeTableRowBlock(final JSTreeTable<T> treeTable, final List<JTreeModelNode<T>> associatedNodes) {
        this.treeTable = treeTable;
        this.associatedNodes = associatedNodes;
    }

    public void render(final IHTMLJsBuilder builder) {
        // Blocks under 25 rows are always rendered fully. Larger blocks are rendered only if at
        // least one node already has data; otherwise a placeholder is emitted.
        if (associatedNodes.size() < 25) {
            rowsRendered = true;
        } else {
            LOOP: for (JTreeModelNode<T> nd : associatedNodes) {
                if (nd.getData() != null) {
                    rowsRendered = true;
                    break LOOP;
                }
            }
        }
        // The cached element is cleared because the id changes with this render.
        container = null;
        if (rowsRendered) {
            containerId = builder.appendElementStart("div", null,
                    width == 0 ? null : new StringBuilder("width:").append(width + 1).append("px").toString(), null,
                    true, null);
            renderRows(builder);
        } else {
            containerId = builder.appendElementStart("div", "rowBlockEmpty25", null, null, true, null);
        }
        builder.appendElementEnd("div");
    }
    private void renderRows(final IHTMLJsBuilder builder) {
        for (JTreeModelNode<T> node : associatedNodes) {
            if (node.getData() != null) {
                treeTable.createAndRenderFullRow(builder, node);
            } else {
                treeTable.renderEmptyRow(builder, node);
            }
        }
    }

    protected DivElement getContainer() {
        if (container == null) {
            container = (DivElement) Document.get().getElementById(containerId);
        }
        return container;
    }

    /**
     * If needed render the block.
     */
    public void renderRowsIfNotAllready() {
        // Does nothing before the container is in the DOM, and does nothing once the rows are
        // rendered.
        if (!rowsRendered && getContainer() != null) {
            IHTMLJsBuilder builder = new HTMLBuilder();
            renderRows(builder);
            container.setInnerHTML(builder.toString());
            // Removing the class drops the placeholder styling of the former empty block.
            container.setClassName(null);
            if (width != 0) {
                container.getStyle().setWidth(width + 1, Style.Unit.PX);
            }
            rowsRendered = true;
        }
    }

    /**
     * Search for visible rows using binary search.
     */
    public List<JSTreeTableRow<T>> getVisibleRows(final int scrollTop, final int scrollBottom) {
        return new VisibleRowsBinarySearch<JSTreeTableRow<T>>() {
            @Override
            protected Element getDOMObject(final JSTreeTableRow<T> row) {
                // A missing row or element makes the search treat positions as unknown and return
                // an empty list.
                return row != null ? row.getRow() : null;
            }

            @Override
            protected JSTreeTableRow<T> getRow(final int index) {
                return treeTable.getFullRenderedOrEmptyRow(associatedNodes.get(index));
            }

            @Override
            protected int getSize() {
                return associatedNodes.size();
            }

            @Override
            protected Element getScrollContainer() {
                return treeTable.getMain();
            }
        }.search(scrollTop, scrollBottom);
    }

    /**
     * Finds the fully rendered row whose DOM element is the given element.
     */
    public JSTreeTableRow<T> findFullRenderedRowByDOMElement(final Node element) {
        JSTreeTableRow<T> row;
        for (JTreeModelNode<T> node : associatedNodes) {
            row = treeTable.fullRenderedRows.get(node);
            if (row != null && row.getJDOM() == element) {
                return row;
            }
        }
        return null;
    }

    public boolean isAssociatedNode(final JTreeModelNode<T> node) {
        return associatedNodes.contains(node);
    }

    /**
     * Get rid of connection between TreeModel node and RT node.
     * 
     * @param node
     */
    public void removeAssociatedNode(final JTreeModelNode<T> node) {
        associatedNodes.remove(node);
    }

    public void addAssociatedNode(final JTreeModelNode<T> newNode, final JTreeModelNode<T> refNode) {
        if (refNode != null) {
            // Inserts before refNode. If refNode is not in the list, indexOf gives -1 and add
            // throws.
            associatedNodes.add(associatedNodes.indexOf(refNode), newNode);
        } else {
            associatedNodes.add(newNode);
        }
    }

    public void setWidth(final int width) {
        // Zero or a negative value resets the block to full width.
        if (width > 0) {
            this.width = width;
            if (getContainer() != null) {
                container.getStyle().setWidth(width + 50, Style.Unit.PX);
            }
        } else {
            if (getContainer() != null) {
                container.getStyle().setWidth(100, Style.Unit.PCT);
            }
            this.width = 0;
        }
    }

    /**
     * After cleanUp, calls such as isEmpty or render fail on the null node list.
     */
    public void cleanUp() {
        associatedNodes = null;
        treeTable = null;
        container = null;
    }

    public boolean isEmpty() {
        // Blocks that become empty are meant to be removed by the caller.
        return associatedNodes.isEmpty();
    }

    public void remove() {
        if (getContainer() != null) {
            getContainer().removeFromParent();
        }
    }
}
