package com.cydevia.alm.shared.rpe.layouts;

import com.cydevia.alm.shared.api.model.rp.parameter.impl.HtmlRichPageParameters;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.rpe.RpePageScript;

import org.jetbrains.annotations.NotNull;

/**
 * This class is responsible for initializing column structure from the element definition.
 * This process is quite complex as old or invalid definition can be encountered.
 * For example:
 * <pre>{@code
 * <div class="cydevia-rp-row-separator"></div>
 * <div class="cydevia-rp-column"><div class="cydevia-rp-column-container">...</div></div>
 * <div class="cydevia-rp-column"><div class="cydevia-rp-column-container">...</div></div>
 * <div class="cydevia-rp-row-separator"></div>
 * <div class="cydevia-rp-column"> ... </div>
 * <div class="cydevia-rp-column"> ... </div>
 * <div class="cydevia-rp-column"> ... </div>
 * <div class="cydevia-rp-row-separator"></div>
 * <div class="cydevia-rp-column">
 *    <div class="cydevia-rp-column-toolbar"></div>
 *    <div class="cydevia-rp-column-container">...</div>
 * </div>
 * <div class="cydevia-rp-row-separator"></div>
 * }</pre>
 */
class RpeColumnLayoutInitializer {
    @NotNull
    private final RpeColumnLayout layout;

    @NotNull
    private final StrictList<HtmlNode> nodes;

    private final boolean editMode;

    /**
     * Row that columns are being added to; a separator closes it and starts a new one.
     */
    private RpeColumnLayoutRow currentRow;

    /**
     * Stray nodes seen since the last column, later moved into the next column or the last one.
     */
    @NotNull
    private final StrictListImpl<HtmlNode> nodesOutside = new StrictListImpl<HtmlNode>();

    RpeColumnLayoutInitializer(@NotNull RpeColumnLayout layout, boolean editMode) {
        this.layout = layout;
        this.editMode = editMode;
        this.nodes = layout.rootElement.getChildNodes();
        // A first row always exists, so a leading column has a row to join.
        createRow();
    }

    private void createRow() {
        currentRow = new RpeColumnLayoutRow(layout);
        layout.rows.add(currentRow);
    }

    public void initialize() {
        for (int i = 0; i < nodes.size(); i++) {
            HtmlNode node = nodes.get(i);

            // we do not care about order there we find whatever we want
            // even if it should not be inside column or after empty column

            if (RpeColumnLayoutColumn.isColumnElement(node)) {
                processColumnElement(node);
                // Moving stray nodes into a column takes them out of the root, so the index steps
                // back by their count to avoid skipping nodes.
                i -= nodesOutside.size();
                nodesOutside.clear();
            } else if (RpeColumnLayoutColumn.isContainerElement(node)) {
                processContainerElement(node, i);
                i -= nodesOutside.size();
                nodesOutside.clear();
            } else if (RpeColumnLayoutRow.isRowSeparatorElement(node)) {
                // two separators may next to each other - create only one
                if (currentRow.columns.size() > 0) {
                    currentRow.separator = (HtmlElement) node;
                    createRow();
                }
            } else if (HtmlRichPageParameters.isParametersElement(node) || RpePageScript.is(node) || layout.isClipboardContainer(node)) {
                continue;
            } else {
                nodesOutside.add(node);
            }
        }

        createColumnIfNoneFound();

        // A trailing separator leaves an empty last row, which is dropped.
        if (currentRow.columns.isEmpty()) {
            layout.rows.remove(currentRow);
        }

        // Stray nodes after the last column are appended to it.
        layout.rows.getLast().columns.getLast().container.getChildNodes().addAll(nodesOutside);
    }

    private void processColumnElement(@NotNull HtmlNode node) {
        HtmlElement toolbar = (HtmlElement) node.findDescendant(RpeColumnLayoutColumn.COLUMN_TOOLBAR_SELECTOR);
        HtmlElement container = (HtmlElement) node.findDescendant(RpeColumnLayoutColumn.COLUMN_CONTAINER_SELECTOR);
        HtmlElement columnElement = node.asElement();
        StrictList<HtmlNode> childNodes = columnElement.getChildNodes();

        if (container == null) {
            // no container in the column - create it and move there the column content
            container = createColumnContainer(); // will populate later
        } else if ((!editMode && childNodes.size() == 1 && childNodes.get(0) == container)
                || (editMode && childNodes.size() == 2 && childNodes.get(0) == toolbar && childNodes.get(1) == container)) {
            // column with only one valid container - just add it 
            addColumnToRow(container);
            return;
        }

        // re-create column to have toolbar and container in the right order
        if (toolbar != null) {
            toolbar.removeFromParent();
        }

        container.removeFromParent();

        // Everything else in the column goes into the container, and the toolbar and container are
        // then appended back, toolbar first.
        container.getChildNodes().addAll(childNodes.toArrayList());

        if (toolbar != null) {
            columnElement.appendChild(toolbar);
        }
        columnElement.appendChild(container);

        addColumnToRow(container);
    }

    private void processContainerElement(@NotNull HtmlNode node, int i) {
        // we have container which is not placed in column
        // re-create column
        HtmlElement columnElement = createColumnElement();
        // The stray container is replaced in place by a new column that wraps it, so the index
        // stays valid.
        nodes.set(i, columnElement);
        columnElement.appendChild(node);
        addColumnToRow(node.asElement());
    }

    private void addColumnToRow(@NotNull HtmlElement container) {
        // Stray nodes that came before this column go to the start of its container.
        container.getChildNodes().addAll(0, nodesOutside);
        currentRow.addExistingColumn(container);
    }

    private void createColumnIfNoneFound() {
        RpeColumnLayoutRow firstRow = layout.rows.get(0);
        // With no columns found at all, all root content is wrapped in a single column.
        if (layout.rows.size() == 1 && firstRow.columns.size() == 0) {
            HtmlElement columnElement = createColumnElement();
            HtmlElement container = createColumnContainer();

            // move there all child nodes from the root element
            container.getChildNodes().addAll(nodes.toArrayList());
            columnElement.appendChild(container);
            layout.rootElement.appendChild(columnElement);
            firstRow.addExistingColumn(container);
        }
    }

    @NotNull
    private HtmlElement createColumnElement() {
        HtmlElement columnElement = layout.rootElement.createNewElement().div();
        columnElement.setAttribute("class", "cydevia-rp-column");
        return columnElement;
    }

    @NotNull
    private HtmlElement createColumnContainer() {
        HtmlElement container = layout.rootElement.createNewElement().div();
        container.setAttribute("class", "cydevia-rp-column-container");
        return container;
    }
}
