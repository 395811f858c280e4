/*
 * Edits the rows and columns of a page layout while keeping three things in step: the flat
 * children of the layout's root element, the layout's row list with each row's column list, and
 * column widths stored as percentages. Inserting a column halves a reference column's width.
 * Inserting a row adds a single 100% column plus its separator. Removing a column gives its width
 * to a neighbour and puts the cursor there. Merging appends a source column's inner HTML after the
 * target's, then removes the source. New columns are built by rendering one through the editor
 * render target into a detached div and picking out its container element.
 */
package com.cydevia.alm.shared.rpe.layouts;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagSelector;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.rpe.RpeEventContext;
import com.cydevia.alm.shared.rt.RichTextRenderingContext;
import com.cydevia.alm.shared.rt.parts.impl.ParagraphPart;
import com.cydevia.alm.shared.util.ObjectUtils;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Provides functionality for creating and removing rows and columns.
 */
public class RpeColumnLayoutEditor {
    /**
     * Layout whose root element receives all inserted elements and whose rows list is updated to
     * mirror that element order.
     */
    @NotNull
    private final RpeColumnLayout layout;

    @NotNull
    private final RpeEventContext context;

    RpeColumnLayoutEditor(@NotNull RpeColumnLayout layout, @NotNull RpeEventContext context) {
        this.layout = layout;
        this.context = context;
    }

    /**
     * Creates a new column by splitting the width of given reference column.
     */
    @NotNull
    RpeColumnLayoutColumn insertColumn(@NotNull RpeColumnLayoutColumn referenceColumn, boolean before) {
        RpeColumnLayoutRow row = referenceColumn.row;

        // A column with no percentage width counts as the whole row, so it ends at 50% and the new
        // column also gets 50%.
        Double width = referenceColumn.getWidth();
        if (width == null) {
            width = 100d;
        }


        // Example: a 60% column drops to 30, and the new column gets the style width "30.0%",
        // since a Double is concatenated with "%".
        Double halfOfWidth = width / 2;
        referenceColumn.setWidth(halfOfWidth, context);

        RpeColumnLayoutColumn newColumn = createNewColumn(context.getUiContext(), row, halfOfWidth + "%");

        // The element goes into the DOM first; the list insert below must put it at the matching
        // position so list order follows element order.
        if (before) {
            insertElementBefore(newColumn.getColumnElement(), referenceColumn.getColumnElement());
        } else {
            insertElementAfter(newColumn.getColumnElement(), referenceColumn.getColumnElement());
        }

        // With before, the new column takes the reference's old index and pushes the reference one
        // to the right; otherwise it lands right after it.
        int index = row.columns.indexOfInstance(referenceColumn, 0);

        row.columns.add(before ? index : index + 1, newColumn);

        // Gives the new column a paragraph, moves the cursor into it and scrolls it into view.
        createParagraphInColumn(newColumn, context);

        // Both columns changed width and neighbours, so their drag decorations are refreshed.
        referenceColumn.updateDragDecoration();
        newColumn.updateDragDecoration();

        return newColumn;
    }

    /**
     * Returns true only when the removed column was the row's last, in which case the whole row is
     * removed as well.
     */
    boolean removeColumn(@NotNull RpeColumnLayoutColumn column) {
        RpeColumnLayoutRow row = column.row;

        // The index is taken before removal so the neighbour can still be found afterwards.
        int index = row.columns.indexOfInstance(column, 0);

        column.getColumnElement().removeFromParent();
        row.columns.remove(column);

        // The column left of the removed one now has a different right neighbour, so its
        // decoration is refreshed.
        if (index > 0) {
            row.columns.get(index - 1).updateDragDecoration();
        }

        boolean rowDeleted = false;
        if (row.columns.isEmpty()) {
            row.remove(context);
            rowDeleted = true;
        } else {
            // The neighbour is the column to the left, or the new first column when the first was
            // removed; from [A,B,C,D], removing C picks B and removing A picks B.
            int sibblingIndex = index == 0 ? 0 : index - 1;
            RpeColumnLayoutColumn siblingColumn = row.columns.get(sibblingIndex);

            Double columnWidth = column.getWidth();
            Double siblingWidth = siblingColumn.getWidth();
            // Without a percentage width on both columns the sibling keeps its own width.
            if (columnWidth != null && siblingWidth != null) {
                // Example: removing a 20% column next to a 30% sibling leaves the sibling at 50%.
                siblingColumn.setWidth(columnWidth + siblingWidth, context);
            }

            ParagraphPart firstParagraph = siblingColumn.getFirstParagraph();
            if (firstParagraph != null) {
                firstParagraph.getSelectionHelper().moveCursor(context).toStart();
            }
        }
        return rowDeleted;
    }

    @NotNull
    RpeColumnLayoutRow insertRow(@NotNull RpeColumnLayoutRow referenceRow, boolean before) {
        // The new row starts with one 100% column and its own separator element.
        RpeColumnLayoutRow newRow = createNewRow();

        if (before) {
            RpeColumnLayoutColumn firstColumn = referenceRow.columns.get(0);
            // Column first, then separator, both before the reference row's first column, which
            // gives new column, new separator, reference row; each row's separator follows its
            // columns.
            insertElementBefore(newRow.getFirstColumn().getColumnElement(), firstColumn.getColumnElement());
            insertElementBefore(newRow.separator, firstColumn.getColumnElement());
        } else {
            // The separator goes in right after the reference separator and the column is then
            // placed between them, giving reference separator, new column, new separator.
            insertElementAfter(newRow.separator, referenceRow.separator);
            insertElementAfter(newRow.getFirstColumn().getColumnElement(), referenceRow.separator);
        }

        // Both values are read before the list changes, because they are set again below when the
        // new row becomes the first row.
        int pageMinWidth = layout.getPageMinWidth();
        boolean outlineNumberingEnabled = layout.isOutlineNumberingEnabled();

        int index = layout.rows.indexOfInstance(referenceRow, 0);

        layout.rows.add(before ? index : index + 1, newRow);

        if (index == 0 && before) {
            layout.setPageMinWidth(pageMinWidth);
            layout.setOutlineNumberingEnabled(outlineNumberingEnabled);
            // The former first row's separator is stripped of every attribute except class.
            referenceRow.separator.clearAttributesExcept(new StrictListImpl<>(new String[] { "class" }));
        }

        createParagraphInColumn(newRow.getFirstColumn(), context);

        return newRow;
    }

    void removeRow(@NotNull RpeColumnLayoutRow row) {
        for (RpeColumnLayoutColumn column : row.columns.toArrayList()) {
            column.remove(context);
        }

        int index = layout.rows.indexOfInstance(row, 0);

        // The first row's neighbour is the next row when one exists; any other row's neighbour is
        // the previous one, so with [R0,R1,R2], removing R0 or R2 both pick R1.
        int sibblingIndex = index == 0 && index + 1 < layout.rows.size() ? 1 : index - 1;

        if (index != -1) {
            RpeColumnLayoutRow siblingRow = layout.rows.get(sibblingIndex);

            ParagraphPart firstParagraph = siblingRow.getFirstColumn().getFirstParagraph();
            if (firstParagraph != null) {
                firstParagraph.getSelectionHelper().moveCursor(context).toStart();
            }
        }

        // The page minimum width is read before the row and its separator leave the layout and set
        // again afterwards, so the value is kept across the removal.
        int pageMinWidth = layout.getPageMinWidth();
        row.separator.removeFromParent();
        layout.rows.remove(row);
        layout.setPageMinWidth(pageMinWidth);
    }

    /**
     * Move all columns from source to target.
     * 
     * @param targetRow
     * @param sourceRow
     * @return
     */
    @NotNull
    RpeColumnLayoutRow mergeRow(@NotNull RpeColumnLayoutRow targetRow, @NotNull RpeColumnLayoutRow sourceRow) {
        // Columns 1 to n-1 of the source row are first merged into its first column, so a single
        // column carries all of the source content.
        RpeColumnLayoutColumn sourceColumn = sourceRow.getFirstColumn();
        List<RpeColumnLayoutColumn> columns = sourceRow.columns.toArrayList();
        int length = columns.size();
        for (int i = 1; i < length; i++) {
            sourceColumn.merge(context, columns.get(i));
        }

        // merge with first or last column?
        boolean toLastColumn = layout.rows.indexOfInstance(targetRow, 0) < layout.rows.indexOfInstance(sourceRow, 0);

        // When the target row comes before the source, the content goes to the target's last
        // column; otherwise it goes to the target's first column.
        RpeColumnLayoutColumn targetColumn = toLastColumn ? targetRow.columns.getLast() : targetRow.getFirstColumn();
        mergeColumnContent(targetColumn, sourceColumn);

        sourceRow.remove(context);

        return targetRow;
    }

    /**
     * Move content of source column to bottom of target column.
     * 
     * @param targetColumn
     * @param sourceColumn
     * @return
     */
    @NotNull
    RpeColumnLayoutColumn mergeColumn(@NotNull RpeColumnLayoutColumn targetColumn, @NotNull RpeColumnLayoutColumn sourceColumn) {
        mergeColumnContent(targetColumn, sourceColumn);

        sourceColumn.remove(context);

        return targetColumn;
    }

    private void mergeColumnContent(@NotNull RpeColumnLayoutColumn targetColumn, @NotNull RpeColumnLayoutColumn sourceColumn) {
        // A source without content leaves the target unchanged.
        if (sourceColumn.hasContent()) {
            String content = sourceColumn.container.getInnerHtml();

            if (targetColumn.hasContent()) {
                String targetColumnContent = targetColumn.container.getInnerHtml();
                // The source markup is appended as an HTML string after the target's markup, so it
                // ends up at the bottom of the target column.
                targetColumn.container.setInnerHtml(targetColumnContent + content);
            } else {
                targetColumn.container.setInnerHtml(content);
            }
        }
    }

    private void insertElementBefore(@NotNull HtmlElement element, @NotNull HtmlElement referenceElement) {
        layout.rootElement.insertChildBefore(element, referenceElement);
    }

    private void insertElementAfter(@NotNull HtmlElement element, @NotNull HtmlElement referenceElement) {
        layout.rootElement.insertChildAfter(element, referenceElement);
    }

    private void createParagraphInColumn(@NotNull RpeColumnLayoutColumn column, @NotNull RpeEventContext context) {
        // Creates the column's first paragraph, then puts the cursor at its start and scrolls it
        // into view.
        ParagraphPart paragraph = layout.createFirst(column.container).paragraph();
        paragraph.getSelectionHelper().moveCursor(context).toStart();
        context.scrollToElement(paragraph.getElement(), true);
    }

    @NotNull
    private RpeColumnLayoutRow createNewRow() {
        RpeColumnLayoutRow newRow = new RpeColumnLayoutRow(layout);

        RpeColumnLayoutColumn newColumn = createNewColumn(context.getUiContext(), newRow, "100%");
        newRow.columns.add(newColumn);
        newColumn.updateDragDecoration();

        // The separator is a detached div carrying the row separator class; insertRow places it.
        newRow.separator = layout.rootElement.createNewElement().div();
        newRow.separator.setAttribute("class", "cydevia-rp-row-separator");

        return newRow;
    }

    @NotNull
    private RpeColumnLayoutColumn createNewColumn(@NotNull UiContext context, @NotNull RpeColumnLayoutRow row, @NotNull String width) {
        HtmlTagSelector<HtmlElement> factory = layout.rootElement.createNewElement();
        HtmlElement tempDiv = factory.div();
        HtmlElement newColumnDiv = factory.div();

        // The width string becomes inline style, e.g. "width:100%" or "width:30.0%".
        newColumnDiv.setStyle("width:" + width);
        RichTextRenderTarget textRenderTarget = RichTextRenderTarget.EDITOR;
        HtmlFragmentBuilder builder = textRenderTarget.selectBuilderTarget(context.createHtmlFragmentBuilderFor());
        HtmlElement columnElement = factory.div();
        columnElement.appendChild(newColumnDiv);
        // This column object exists only to render markup; the returned column wraps the container
        // parsed back from that markup.
        RpeColumnLayoutColumn column = new RpeColumnLayoutColumn(newColumnDiv, row);
        column.render(builder, new RichTextRenderingContext(context, textRenderTarget));
        tempDiv.setInnerHtml(builder.toString());

        // The rendered HTML is parsed into the temporary div, and the container is found there by
        // the column container selector.
        HtmlElement newContainer = (HtmlElement) ObjectUtils.notNull(tempDiv.findDescendant(RpeColumnLayoutColumn.COLUMN_CONTAINER_SELECTOR));

        return new RpeColumnLayoutColumn(newContainer, row);
    }

}
