/*
 * Builds a tree that pairs each work item of a left document with at most one work item of a right
 * document, then renders that tree into a lazily loaded HTML table. The constructor does all the
 * work: it prepares the right matcher against the left one, records heading levels, builds the
 * table's opening HTML and the loader, and then runs compare(). compare() walks the left table of
 * contents depth first, places items found only on the right, optionally records merge order,
 * prunes nodes without differences and renders the rest into the loader. After construction,
 * loader() and mergeNodes() only read the finished tree.
 */
package com.cydevia.alm.shared.dle.compare;

import com.cydevia.alm.shared.TreeVisitor;
import com.cydevia.alm.shared.api.model.fields.FieldDifferences;
import com.cydevia.alm.shared.api.model.wi.WorkItem;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.model.wi.internal.InternalWorkItem;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;
import com.cydevia.alm.shared.api.utils.collections.StrictHashSet;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.dle.parts.DlePart;
import com.cydevia.alm.shared.dle.parts.impl.workitem.HeadingPart;
import com.cydevia.alm.shared.rt.parts.impl.readonly.toc.TocNode;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.StringUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DleWorkItemsComparator {

    /**
     * Field ids left out when compare() asks a left work item to compare itself with its right
     * counterpart.
     */
    @NotNull
    public static final StrictHashSet<String> IGNORED_FIELDS = new StrictHashSet<String>(
            "id",
            "comments",
            "project",
            "module",
            "author",
            "created");

    @NotNull
    public static final StrictHashSet<String> MERGE_IGNORED_FIELDS = new StrictHashSet<String>(
            "id",
            "status",
            "resolution",
            "updated",
            "location",
            "plannedStart",
            "plannedEnd",
            "outlineNumber",
            "linkedWorkItems",
            "linkedWorkItemsDerived");

    @NotNull
    final InternalReadOnlyTransaction transaction;
    @NotNull
    final DleWorkitemsMatcher left;
    @NotNull
    final DleWorkitemsMatcher right;
    /**
     * Passed on to the loader and to each node's render and, when true, makes compare() record the
     * merged parts order.
     */
    final boolean forMerge;

    /**
     * Right work items already paired with a left node; findRightSide checks and fills it so that
     * no right item appears in two nodes.
     */
    @NotNull
    private final StrictHashSet<WorkItem> usedRightItems = new StrictHashSet<WorkItem>();
    /**
     * Heading level per work item reference path, filled only from heading parts of the left
     * document and read once per node in processChildTocNode.
     */
    @NotNull
    private final StrictMap<String, Integer> headingLevels = new StrictMapImpl<>();

    @NotNull
    protected final DleWorkitemsCompareNode rootNode = new DleWorkitemsCompareNode();
    @NotNull
    private final DleWorkItemsCompareLazyLoader loader;

    /**
     * Filled only when forMerge is true, with one path per non-root node in tree visit order;
     * rememberMergedPartsOrder adds to both lists together, so they always have the same length.
     */
    @NotNull
    final StrictList<String> leftMergedPartsOrder = new StrictListImpl<String>();
    @NotNull
    final StrictList<String> rightMergedPartsOrder = new StrictListImpl<String>();

    public DleWorkItemsComparator(
            @NotNull InternalReadOnlyTransaction transaction,
            @NotNull DleWorkitemsMatcher left,
            @NotNull DleWorkitemsMatcher right,
            boolean forMerge) {
        this.transaction = transaction;
        this.left = left;
        this.right = right;
        this.forMerge = forMerge;
        // Must run before any matching, because findRightSide and existingOnlyInRight ask the
        // right matcher about the left one.
        right.initialize(left);
        // Runs before compare(), because processChildTocNode reads headingLevels for every node it
        // creates.
        findHeadingsAndExternalWI();
        HtmlFragmentBuilder builder = transaction.context().createHtmlFragmentBuilderFor().gwt();
        renderColGroup(builder);
        // The table opening tag followed by the column group; the loader appends the rows and the
        // closing tag after it.
        String startHtml = new StringBuilder("<table class=\"cydevia-Compare-table\" cellpadding=\"0\" cellspacing=\"0\">").append(builder.toString()).toString();
        String leftDocumentRevision = ObjectUtils.notNull(left.document.getReference().requestedRevision());
        String rightDocumentRevision = ObjectUtils.notNull(right.document.getReference().requestedRevision());
        // The loader is created before compare() because renderResult writes every row into it.
        loader = new DleWorkItemsCompareLazyLoader(startHtml, leftDocumentRevision, rightDocumentRevision, forMerge).configureNoItemsMessage(getNoItemsMessageHtml(transaction));
        compare();
    }

    /**
     * Returns a padded div holding the localized no-differences text, which the loader shows when
     * the table has no rows.
     */
    @NotNull
    private String getNoItemsMessageHtml(@NotNull InternalReadOnlyTransaction transaction) {
        HtmlFragmentBuilder builder = transaction.context().createHtmlFragmentBuilderFor().gwt();
        HtmlTagBuilder tag = builder.tag().div();
        tag.attributes().style("padding: 5px;");
        tag.append().text(transaction.context().localization().getString("compare.workItems.noDifferences"));
        return builder.toString();
    }

    /**
     * Only heading parts are recorded, keyed by the path of the work item each heading refers to.
     */
    private void findHeadingsAndExternalWI() {
        for (DlePart part : left.getAllDleParts()) {
            if (part instanceof HeadingPart) {
                HeadingPart headingPart = (HeadingPart) part;
                WorkItemReference workItemReference = headingPart.getIdHandler().getWorkItemReference();
                headingLevels.put(workItemReference.toPath(), Integer.valueOf(headingPart.getHeadingLevel()));
            }
        }
    }

    /**
     * The order of steps matters: right-only items can only be placed once the left tree exists,
     * merge order is taken before pruning so it includes unchanged nodes, and pruning comes before
     * rendering so only nodes with differences become rows.
     */
    private void compare() {
        for (TocNode<? extends TocNode> tocNode : left.getTocTree().getRootNodes()) {
            processChildTocNode(tocNode, rootNode);
        }
        StrictHashSet<String> existingOnlyInRight = existingOnlyInRight();
        if (!existingOnlyInRight.isEmpty()) {
            new DleWorkItemsComparePositioner(this).execute(existingOnlyInRight);
        }
        if (this.forMerge) {
            rememberMergedPartsOrder();
        }
        rootNode.recursivelyRemoveNodesWithoutDifferences();
        renderResult();
    }

    /**
     * Visits every node except the root and adds one path to each list, using the other side's
     * item when a side is missing. Example: a node with only right item B adds B's path to both
     * lists, and a node with A on the left and B on the right adds A to the left list and B to the
     * right list. Every non-root node must hold at least one work item.
     */
    private void rememberMergedPartsOrder() {
        rootNode.accept(new TreeVisitor<DleWorkitemsCompareNode>() {
            @Override
            public boolean visit(@NotNull DleWorkitemsCompareNode node) {
                if (node == rootNode) {
                    return true;
                }
                WorkItem leftWorkItem = node.getLeftWorkItem();
                WorkItem rightWorkItem = node.getRightWorkItem();
                WorkItem leftOrderItem = leftWorkItem != null ? leftWorkItem : rightWorkItem;
                WorkItem rightOrderItem = rightWorkItem != null ? rightWorkItem : leftWorkItem;
                leftMergedPartsOrder.add(leftOrderItem.getReferenceToCurrent().toPath());
                rightMergedPartsOrder.add(rightOrderItem.getReferenceToCurrent().toPath());
                return true;
            }
        });
    }

    @NotNull
    private StrictHashSet<String> existingOnlyInRight() {
        return right.doesNotExistIn(left);
    }

    /**
     * Together with processChildTocNode, recurses depth first, so child nodes are attached to
     * their parent in table of contents order.
     */
    private void processTocNode(@NotNull TocNode<? extends TocNode> parentTocNode, @NotNull DleWorkitemsCompareNode parentNode) {
        for (TocNode<? extends TocNode> childTocNode : parentTocNode.getChildren()) {
            processChildTocNode(childTocNode, parentNode);
        }
    }

    /**
     * A TOC entry without a reference, or whose reference has no left work item, is dropped
     * together with its whole subtree, because the recursion into children happens only at the
     * end.
     */
    private void processChildTocNode(@NotNull TocNode<? extends TocNode> childTocNode, @NotNull DleWorkitemsCompareNode parentNode) {
        WorkItemReference reference = childTocNode.getReference();
        if (reference == null) {
            return;
        }
        DleWorkItemsCompareNodeSide leftSide = left.createNodeSide(reference.toPath());
        WorkItem leftWI = leftSide.workItem;
        if (leftWI == null) {
            return;
        }
        leftSide.level = childTocNode.getOutlineNumberLevel();
        DleWorkItemsCompareNodeSide rightSide = findRightSide(leftWI);
        IterableWithSize<FieldDifferences> differences;
        // Skips the field comparison when both sides are the same work item at the same revision.
        if (areForSureNoChanges(leftSide, left.document.getReference().requestedRevision(), rightSide, right.document.getReference().requestedRevision())) {
            differences = new StrictListImpl<FieldDifferences>();
        } else {
            differences = compare((InternalWorkItem) leftWI, rightSide.workItem);
        }
        DleWorkitemsCompareNode childNode = new DleWorkitemsCompareNode(leftSide, rightSide, differences);
        childNode.setHeadingLevel(headingLevels.get(reference.toPath()));
        parentNode.addChild(childNode);
        processTocNode(childTocNode, childNode);
    }

    /**
     * True only when both sides hold a work item, both items have the same current reference path,
     * and their effective revisions match; a side's own requestedRevision overrides the document
     * revision passed in. Example: side1 has no revision with document revision "5" and side2 has
     * its own revision "5", so both resolve to "5" and the result is true.
     */
    public static boolean areForSureNoChanges(@NotNull DleWorkItemsCompareNodeSide side1, @Nullable String requestedRevision1,
            @NotNull DleWorkItemsCompareNodeSide side2, @Nullable String requestedRevision2) {
        WorkItem workItem1 = side1.workItem;
        WorkItem workItem2 = side2.workItem;
        if (workItem1 != null && workItem2 != null) {
            if (workItem1.getReferenceToCurrent().toPath().equals(workItem2.getReferenceToCurrent().toPath())) {
                String revision1 = side1.requestedRevision != null ? side1.requestedRevision : requestedRevision1;
                String revision2 = side2.requestedRevision != null ? side2.requestedRevision : requestedRevision2;
                boolean result = StringUtils.areEqual(revision1, revision2);
                return result;
            }
        }
        return false;
    }

    /**
     * Returns an empty side when there is no match, when the match sits at a different path that
     * also exists on the left (that left item will claim it itself), or when the right item is
     * already paired. Because the two rejections come before usedRightItems.add, a rejected
     * candidate is not marked as used.
     */
    @NotNull
    private DleWorkItemsCompareNodeSide findRightSide(@NotNull WorkItem leftItem) {
        DleWorkItemsCompareNodeSide rightSide = right.findAndCreateNodeSide(leftItem);
        WorkItem rightItem;
        if (rightSide == null || (rightItem = rightSide.workItem) == null) {
            return new DleWorkItemsCompareNodeSide();
        }
        // a match under another path that also exists on the left side is not used
        String leftPath = DleWorkitemsMatcher.path(leftItem);
        String rightPath = DleWorkitemsMatcher.path(rightItem);
        if (!leftPath.equals(rightPath) && left.get(rightPath) != null) {
            return new DleWorkItemsCompareNodeSide();
        }
        if (usedRightItems.contains(rightItem)) {
            return new DleWorkItemsCompareNodeSide();
        }
        usedRightItems.add(rightItem);
        return rightSide;
    }

    /**
     * Returns an empty list when the right item is missing or either item is unresolvable;
     * otherwise compares all fields except IGNORED_FIELDS.
     */
    @NotNull
    public static IterableWithSize<FieldDifferences> compare(@NotNull InternalWorkItem leftItem, @Nullable WorkItem rightItem) {
        if (rightItem == null || rightItem.isUnresolvable() || leftItem.isUnresolvable()) {
            return ImmutableStrictList.EMPTY;
        }
        return leftItem.compareWith(rightItem, DleWorkItemsComparator.IGNORED_FIELDS);
    }

    /**
     * Each non-root node renders itself into the loader; initializationFinished must come last,
     * since it fixes the row count from the rows added here.
     */
    private void renderResult() {
        rootNode.accept(new TreeVisitor<DleWorkitemsCompareNode>() {
            @Override
            public boolean visit(@NotNull DleWorkitemsCompareNode node) {
                if (rootNode == node) {
                    return true;
                }
                node.render(loader, left, right, forMerge);
                return true;
            }
        });
        loader.initializationFinished();
    }

    /**
     * Declares four table columns: a left column, a label column and a content column that spans
     * two.
     */
    private void renderColGroup(@NotNull HtmlContentBuilder contentBuilder) {
        HtmlTagBuilder coltag = contentBuilder.tag().byName("colgroup");
        coltag.append().tag().byName("col").attributes().className("cydevia-Compare-table-left-col");
        coltag.append().tag().byName("col").attributes().className("cydevia-Compare-table-lablelColumn");
        coltag.append().tag().byName("col").attributes().className("cydevia-Compare-table-contentColumn").byName("span", "2");
    }

    @NotNull
    public DleWorkItemsCompareLazyLoader loader() {
        return loader;
    }

    /**
     * Builds one action factory for each direction, with the document arguments swapped, and maps
     * every node of the pruned tree to a merge node keyed by mergeNode.key(); a later node with
     * the same key replaces an earlier one.
     */
    @NotNull
    public StrictMap<String, DleWIsMergeNode> mergeNodes(final boolean leftFromHead, final boolean rightFromHead) {
        final DleWIsMergeActionsFactory toLeftActionsFactory = new DleWIsMergeActionsFactory(right.document, rightFromHead, left.document, leftFromHead);
        final DleWIsMergeActionsFactory toRightActionsFactory = new DleWIsMergeActionsFactory(left.document, leftFromHead, right.document, rightFromHead);
        final StrictMap<String, DleWIsMergeNode> result = new StrictMapImpl<String, DleWIsMergeNode>();
        rootNode.accept(new TreeVisitor<DleWorkitemsCompareNode>() {
            @Override
            public boolean visit(@NotNull DleWorkitemsCompareNode node) {
                if (rootNode == node) {
                    return true;
                }
                DleWIsMergeNode mergeNode = node.toMergeNode(toLeftActionsFactory, toRightActionsFactory);
                result.put(mergeNode.key(), mergeNode);
                return true;
            }
        });
        return result;
    }

}
