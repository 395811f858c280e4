/*
 * Renders one comparison node as HTML table rows and passes each finished fragment to the lazy
 * loader. render always emits a title row first, either a heading row or a work item header. It
 * then adds detail rows: field differences when both sides exist, or the title and description
 * when only one side does. When the loader reports that full rendering should stop, the node is
 * handed back as not rendered instead of producing detail rows. In merge mode each block starts
 * with an extra left panel cell, spanning the block's rows where it has more than one.
 */
package com.cydevia.alm.shared.dle.compare;

import com.cydevia.alm.shared.api.SharedContext;
import com.cydevia.alm.shared.api.model.PrototypeEnum;
import com.cydevia.alm.shared.api.model.Renderer;
import com.cydevia.alm.shared.api.model.document.DocumentReference;
import com.cydevia.alm.shared.api.model.fields.FieldDifferences;
import com.cydevia.alm.shared.api.model.wi.WorkItem;
import com.cydevia.alm.shared.api.model.wi.WorkItemFieldsEnum;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;

import java.util.Iterator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class DleWorkitemsCompareNodeRenderer {

    private static final String leftPanelWorkItemClass = "cydevia-Compare-table-left-panel";
    private static final String leftPanelHeadingClass = "cydevia-Compare-table-heading-left-panel";
    @NotNull
    private final DleWorkitemsCompareNode node;
    @NotNull
    private final DleWorkitemsMatcher left;
    @NotNull
    private final DleWorkitemsMatcher right;
    @NotNull
    private final DleWorkItemsCompareLazyLoader loader;
    private boolean forMerge;
    @NotNull
    private final HtmlFragmentBuilder mainBuilder;

    public DleWorkitemsCompareNodeRenderer(@NotNull DleWorkitemsCompareNode node, @NotNull DleWorkItemsCompareLazyLoader loader, @NotNull final DleWorkitemsMatcher left, @NotNull final DleWorkitemsMatcher right) {
        this.node = node;
        this.loader = loader;
        this.left = left;
        this.right = right;
        // The title row is built in this builder; detail rows go into separate fragment builders
        // created from it, so each reaches the loader as its own row string.
        this.mainBuilder = left.document.transaction().context().createHtmlFragmentBuilderFor().gwt();
    }

    public DleWorkitemsCompareNodeRenderer forMerge(final boolean forMerge) {
        this.forMerge = forMerge;
        return this;
    }

    @NotNull
    private SharedLocalization localization() {
        return this.mainBuilder.context().localization();
    }

    /**
     * The title row is added before any detail row, so the loader receives this node's fragments
     * in display order.
     */
    void render() {
        final WorkItem leftItem = this.node.left.workItem;
        final WorkItem rightItem = this.node.right.workItem;

        renderWorkItemOrHeading();
        loader.addRenderedRow(this.mainBuilder.toString());

        // Differences are shown only when neither side is a heading. A one-sided node gets field
        // rows only if its existing item is not a heading, and a node with no items gets just the
        // title row.
        if (leftItem != null && rightItem != null) {
            if (!DleWorkitemsCompareNode.isHeading(leftItem) && !DleWorkitemsCompareNode.isHeading(rightItem)) {
                renderDifferences();
            }
        } else if ((leftItem != null && !DleWorkitemsCompareNode.isHeading(leftItem)) || (rightItem != null && !DleWorkitemsCompareNode.isHeading(rightItem))) {
            renderFieldsOnlyOnOneSide();
        }
    }

    /**
     * The left side wins if both are headings; each heading links into the document of the side it
     * came from.
     */
    private void renderWorkItemOrHeading() {
        final WorkItem leftWorkItem = this.node.left.workItem;
        final WorkItem rightWorkItem = this.node.right.workItem;

        if (leftWorkItem != null && DleWorkitemsCompareNode.isHeading(leftWorkItem)) {
            renderHeading(leftWorkItem, this.left.document.getReference());
        } else if (rightWorkItem != null && DleWorkitemsCompareNode.isHeading(rightWorkItem)) {
            renderHeading(rightWorkItem, this.right.document.getReference());
        } else {
            renderWorkItemHeader();
        }
    }

    private void renderDifferences() {
        // When full rendering should stop, only nodes that actually have differences are recorded
        // as not rendered; a difference-free pair adds nothing more.
        if (loader.shouldStillRenderFully(this.left.document.transaction())) {
            final HtmlFragmentBuilder builder = this.mainBuilder.createNewFragmentBuilder();

            renderDifferences(builder, this.node.differences, this.forMerge);
            loader.addRenderedRow(builder.toString());
        } else {
            if (!this.node.differences.isEmpty()) {
                loader.addNotRenderedRow(this.node);
            }
        }
    }

    /**
     * The merge panel cell is written once, on the first row, with a rowspan equal to the
     * difference count. Three differences give one cell spanning all three rows; with one
     * difference no rowspan is written. The label comes from the left field.
     */
    public static void renderDifferences(final @NotNull HtmlFragmentBuilder builder, @NotNull final IterableWithSize<FieldDifferences> differences, boolean forMerge) {
        boolean first = true;
        for(FieldDifferences difference: differences) {
            final HtmlTagBuilder row = builder.tag().tr();

            if (first) {
                first = false;

                if (forMerge) {
                    renderLeftPanelColumn(row, leftPanelWorkItemClass, differences.size());
                }
            }

            HtmlTagBuilder dataCell = row.append().tag().td();
            dataCell.attributes().className("cydevia-Compare-table-lablelColumn");
            dataCell.append().text(difference.leftField().label());

            renderDifference(row.append().tag().td(), difference.renderLeft(), builder.context());
            renderDifference(row.append().tag().td(), difference.renderRight(), builder.context());

        }
    }

    /**
     * The content class goes on the table cell itself, before any wrapper div is added.
     */
    private static void renderDifference(@NotNull final HtmlTagBuilder cell, @NotNull final Renderer<? extends Renderer> renderer, @NotNull SharedContext context) {
        HtmlTagBuilder contentCell = cell;
        contentCell.attributes().className("cydevia-Compare-table-contentColumn");
        contentCell = wrapContentWithDiv(contentCell, context);
        renderer.withLinks().htmlTo(contentCell.append());
    }

    @NotNull
    private static HtmlTagBuilder wrapContentWithDiv(@NotNull final HtmlTagBuilder cell, @NotNull final SharedContext context) {
        // In Chrome content goes straight into the cell; in other browsers it goes into an extra
        // div carrying the wrapper class.
        if (context.browserType().isChrome()) {
            return cell;
        }

        final HtmlTagBuilder result = cell.append().tag().div();
        result.attributes().className("cydevia-Compare-td-content-div-wrapper");
        return result;
    }

    private void renderFieldsOnlyOnOneSide() {
        if (this.loader.shouldStillRenderFully(this.left.document.transaction())) {
            final HtmlFragmentBuilder builder = this.mainBuilder.createNewFragmentBuilder();

            renderFieldsOnlyOnOneSide(builder, this.node.left.workItem, this.node.right.workItem, this.forMerge);
            this.loader.addRenderedRow(builder.toString());
        } else {
            // Unlike the differences path, the node is always recorded as not rendered here,
            // because a one-sided item always has rows to show.
            this.loader.addNotRenderedRow(this.node);
        }
    }

    public static void renderFieldsOnlyOnOneSide(@NotNull final HtmlContentBuilder builder, @Nullable final WorkItem left, @Nullable final WorkItem right, final boolean forMerge) {
        // Writes two rows, title then description; in merge mode the panel cell is placed on the
        // title row with rowspan 2 so it also covers the description row.
        renderFieldOnlyOnOneSide(builder, left, right, WorkItemFieldsEnum.title, forMerge ? 2 : 0);
        renderFieldOnlyOnOneSide(builder, left, right, WorkItemFieldsEnum.description, 0);
    }

    private static void renderFieldOnlyOnOneSide(@NotNull final HtmlContentBuilder builder, @Nullable final WorkItem left, @Nullable final WorkItem right, @NotNull WorkItemFieldsEnum field, int leftPanelRowSpan) {
        final HtmlTagBuilder row = builder.tag().tr();

        if (leftPanelRowSpan > 0) {
            renderLeftPanelColumn(row, leftPanelWorkItemClass, leftPanelRowSpan);
        }

        HtmlTagBuilder cell = row.append().tag().td();
        cell.attributes().className("cydevia-Compare-table-lablelColumn");
        cell.append().text(builder.context().localization().getFieldLabel(PrototypeEnum.WorkItem.name(), field.name()));

        HtmlTagBuilder leftCell = row.append().tag().td();
        leftCell.attributes().className("cydevia-Compare-table-contentColumn");

        HtmlTagBuilder rightCell = row.append().tag().td();
        rightCell.attributes().className("cydevia-Compare-table-contentColumn");

        leftCell = wrapContentWithDiv(leftCell, builder.context());
        rightCell = wrapContentWithDiv(rightCell, builder.context());

        // Only one content cell is filled, with left preferred; the cell for the missing side
        // stays empty.
        if (left != null) {
            field.get(left.fields()).render().withLinks().htmlTo(leftCell.append());
        } else if (right != null) {
            field.get(right.fields()).render().withLinks().htmlTo(rightCell.append());
        }
    }

    /**
     * Builds a single row whose heading cell spans four columns and links to the document with
     * this work item selected.
     */
    private void renderHeading(@NotNull final WorkItem workItem, @NotNull final DocumentReference documentReference) {
        final HtmlTagBuilder row = this.mainBuilder.tag().tr();

        if (this.forMerge) {
            renderLeftPanelColumn(row, leftPanelHeadingClass, 1);
        }

        HtmlTagBuilder cell = row.append().tag().td();
        HtmlTagBuilder a = cell.append().tag().a();
        a.attributes().target("_blank").href(
                (documentReference.createLink(cell.append().context()))
                        .selection(workItem.getReferenceToCurrent().id()));

        HtmlTagBuilder hTag;
        // Levels 1 to 6 become the matching tag, for example level 2 gives h2; any other level
        // gives a span with class heading-N, which includes heading-0 for an unset level.
        if (this.node.isBigHeading()) {
            hTag = a.append().tag().byName("h" + this.node.headingLevel);
        } else {
            hTag = a.append().tag().span();
            hTag.attributes().className("heading-" + this.node.headingLevel);
        }

        // The prefix is the left side's outline number, even when the heading item came from the
        // right document.
        hTag.append().text(this.node.hasOutlineNumbers()? (this.node.left.outlineNumber + " " + workItem.label()) : workItem.label());

        cell.attributes().colspan("4").className("cydevia-Compare-table-heading");
    }

    /**
     * The left cell spans two columns and is indented by depth; the right cell spans one column.
     * On an unchanged pair only the left title is shown, and the right cell stays blank apart from
     * any additional info.
     */
    private void renderWorkItemHeader() {
        final WorkItem leftWorkItem = this.node.left.workItem;
        final WorkItem rightWorkItem = this.node.right.workItem;

        final HtmlTagBuilder row = this.mainBuilder.tag().tr();

        // Only changed nodes get a row id, built from the node key prefix and both sides' paths.
        if (this.isChangeInNode()) {
            renderNodeKey(row);
        }

        row.attributes().className("cydevia-Compare-table-title-row");

        if (this.forMerge) {
            final String leftPanelClass = this.isChangeInNode()? leftPanelWorkItemClass : leftPanelHeadingClass;
            renderLeftPanelColumn(row, leftPanelClass, 1);
        }

        HtmlContentBuilder contentBuilder = createInnerContentBuilder(row, true, 2);
        if (leftWorkItem != null) {
            renderWorkItem(contentBuilder, leftWorkItem, this.left.document.getReference(), true);
        } else {
            renderDoesNotExistWorkItemTitleCell(contentBuilder, this.left, rightWorkItem);
        }
        renderAdditionalInfo(contentBuilder, this.node.left);

        contentBuilder = createInnerContentBuilder(row, false, 1);
        if (rightWorkItem != null) {
            if (this.isChangeInNode()) {
                renderWorkItem(contentBuilder, rightWorkItem, this.right.document.getReference(), false);
            }
        } else {
            renderDoesNotExistWorkItemTitleCell(contentBuilder, this.right, leftWorkItem);
        }
        renderAdditionalInfo(contentBuilder, this.node.right);
    }

    /**
     * The rowspan attribute is written only for spans above 1, so a single-row cell stays plain.
     */
    private static void renderLeftPanelColumn(@NotNull HtmlTagBuilder row, @NotNull String className, int rowSpan) {
        HtmlTagBuilder cell = row.append().tag().td();
        cell.attributes().className(className);
        if (rowSpan > 1) {
            cell.attributes().rowspan(rowSpan + "");
        }
    }

    @NotNull
    private HtmlContentBuilder createInnerContentBuilder(@NotNull final HtmlTagBuilder row, boolean indentation, int colspan) {
        String className = "cydevia-Compare-table-title";
        if (!this.isChangeInNode()) {
            className = "cydevia-Compare-table-items-heading";
        }
        HtmlTagBuilder cell = row.append().tag().td();
        cell.attributes().colspan(String.valueOf(colspan));
        cell.attributes().className(className);

        if (indentation) {
            cell.attributes().className(DleWorkitemsCompareNode.getIndentClassName(countWorkItemIndentForLeft(this.node.parent)));
        }

        return cell.append().tag().div().append();
    }

    private void renderAdditionalInfo(@NotNull final HtmlContentBuilder contentBuilder, @NotNull final DleWorkItemsCompareNodeSide side) {
        if (this.isChangeInNode() && side.existsAdditionalInfo()) {
            side.renderAdditionalInfo(contentBuilder);
        }
    }

    /**
     * Returns false for a matched pair with no differences. Otherwise it returns true if either
     * existing item is not a heading, so a node holding only headings or no items is never a
     * change.
     */
    private boolean isChangeInNode() {
        if (this.node.left.workItem != null && this.node.right.workItem != null && this.node.differences.isEmpty()) {
            return false;
        }
        if ((this.node.left.workItem != null && !DleWorkitemsCompareNode.isHeading(this.node.left.workItem)) || (this.node.right.workItem != null && !DleWorkitemsCompareNode.isHeading(this.node.right.workItem))) {
            return true;
        }
        return false;
    }

    /**
     * Counts consecutive ancestors whose left item exists and is not a heading, stopping at the
     * first heading, empty left side or root. For example, a non-heading parent and grandparent
     * under a heading give an indent of 2.
     */
    private int countWorkItemIndentForLeft(@Nullable DleWorkitemsCompareNode someParent) {
        if (someParent != null && someParent.left.workItem != null && !DleWorkitemsCompareNode.isHeading(someParent.left.workItem)) {
            return 1 + countWorkItemIndentForLeft(someParent.parent);
        }
        return 0;
    }

    private void renderNodeKey(@NotNull final HtmlTagBuilder row) {
        // A missing side contributes a null path to the key.
        final String key = DleWIsMergeNode.key(toPath(this.node.left.workItem), toPath(this.node.right.workItem));
        row.attributes().id(DleWorkitemsCompareNode.nodeKeyPrefix + key);
    }

    @Nullable
    private String toPath(@Nullable WorkItem workItem) {
        return workItem != null ? workItem.getReferenceToCurrent().toPath() : null;
    }

    /**
     * The matcher is the side where the item is missing. If the counterpart item's path appears
     * among that side's unreferenced items, the recycle bin message is shown; otherwise the
     * not-exists message.
     */
    private void renderDoesNotExistWorkItemTitleCell(@NotNull HtmlContentBuilder contentBuilder, @NotNull DleWorkitemsMatcher otherMatcher, @Nullable WorkItem otherWorkItem) {
        String message;
        if (otherWorkItem != null && this.isInRecycleBinOfDocument(otherMatcher, otherWorkItem)) {
            message = this.localization().getString("compare.recycleBin");
        } else {
            message = this.localization().getString("compare.doesNotExist");
        }
        contentBuilder.tag().i().append().text(message);
    }

    private boolean isInRecycleBinOfDocument(@NotNull DleWorkitemsMatcher matcher, @NotNull WorkItem item) {
        // Scans linearly, comparing current reference paths, and returns false once the items run
        // out without a match.
        Iterator iterator = matcher.getUnreferencedItems().iterator();

        WorkItem workItem;
        do {
            if (!iterator.hasNext()) {
                return false;
            }

            workItem = (WorkItem)iterator.next();
        } while(!workItem.getReferenceToCurrent().toPath().equals(item.getReferenceToCurrent().toPath()));

        return true;
    }

    /**
     * The title is rendered in bold inside a link that opens the document with this item selected.
     * The outline number is prefixed only where requested, which the header does for the left cell
     * alone, and only if the left side has one.
     */
    private void renderWorkItem(@NotNull HtmlContentBuilder contentBuilder, @NotNull WorkItem workItem, @NotNull DocumentReference documentReference, boolean needOutlineNumbers) {
        HtmlTagBuilder b = contentBuilder.tag().b();
        HtmlTagBuilder a = b.append().tag().a();
        a.attributes().target("_blank").href(documentReference.createLink(contentBuilder.context()).selection(workItem.getReferenceToCurrent().id()));
        if (needOutlineNumbers && this.node.hasOutlineNumbers()) {
            a.append().text(String.format("%s - ", this.node.left.outlineNumber));
        }

        workItem.render().withTitle().withRevisionIcon(false).htmlTo(a.append());
    }
}
