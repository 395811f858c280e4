/*
 * Models one row of a side-by-side work item comparison as a tree node that pairs a left and a
 * right side with the field differences between them. The tree is built through the insert
 * methods, each of which also points the inserted child's parent back at this node. It is then
 * pruned bottom-up by recursivelyRemoveNodesWithoutDifferences and walked in pre-order by accept.
 * Each node is turned into HTML by DleWorkitemsCompareNodeRenderer, or into a DleWIsMergeNode
 * whose two action sets are built from the same differences. The heading level set on a node
 * decides whether the renderer treats it as a big or a small heading.
 */
package com.cydevia.alm.shared.dle.compare;

import com.cydevia.alm.shared.TreeVisitor;
import com.cydevia.alm.shared.api.model.eo.EnumOptionField;
import com.cydevia.alm.shared.api.model.fields.FieldDifferences;
import com.cydevia.alm.shared.api.model.wi.WorkItem;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;

import java.util.Iterator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DleWorkitemsCompareNode {
    /**
     * The renderer builds a title row id from this prefix followed by the DleWIsMergeNode key of
     * the two sides' paths.
     */
    public static final String nodeKeyPrefix = "cydevia-compare-node-key=";
    @NotNull
    private static final String indentClassNamePrefix = "cydevia-Compare-table-indent-";
    @NotNull
    private static final String statusIndentClassNamePrefix = "cydevia-Compare-table-status-indent-";

    /**
     * Clamps the level to 0..15, so at most 16 class names exist; for example -2 gives the prefix
     * plus 0, and 20 gives the prefix plus 15.
     */
    @NotNull
    public static String getIndentClassName(int level) {
        if (level < 0) {
            level = 0;
        }
        if (level > 15) {
            level = 15;
        }
        return indentClassNamePrefix + level;
    }

    @NotNull
    public static String getStatusIndentClassName(int level) {
        if (level < 0) {
            level = 0;
        }
        if (level > 15) {
            level = 15;
        }
        return statusIndentClassNamePrefix + level;
    }

    /**
     * Null for a root or detached node; the insert methods set it, and replaceChildByItsChildren
     * clears it on the removed child.
     */
    @Nullable
    DleWorkitemsCompareNode parent;
    @NotNull
    private final StrictList<DleWorkitemsCompareNode> children = new StrictListImpl<>();
    @NotNull
    final DleWorkItemsCompareNodeSide left;
    @NotNull
    final DleWorkItemsCompareNodeSide right;
    @NotNull
    final IterableWithSize<FieldDifferences> differences;
    /**
     * 0 means no heading level; 1 to 6 count as big headings and 7 or more as small ones.
     */
    int headingLevel = 0;

    protected DleWorkitemsCompareNode() {
        this.left = new DleWorkItemsCompareNodeSide();
        this.right = new DleWorkItemsCompareNodeSide();
        this.differences = ImmutableStrictList.EMPTY;
    }

    public DleWorkitemsCompareNode(@NotNull final DleWorkItemsCompareNodeSide left,
                                   @NotNull final DleWorkItemsCompareNodeSide right,
                                   @NotNull final IterableWithSize<FieldDifferences> differences) {
        this.left = left;
        this.right = right;
        this.differences = differences;
    }

    public void addChild(@NotNull final DleWorkitemsCompareNode child) {
        this.children.add(child);
        child.parent = this;
    }

    /**
     * If the neighbor is not a child and the lookup returns its -1 fallback, index + 1 is 0, so
     * the child is inserted first.
     */
    public void insertChildAfter(@NotNull final DleWorkitemsCompareNode child, @NotNull final DleWorkitemsCompareNode neighbor) {
        final int index = this.children.indexOfInstance(neighbor, -1);
        this.children.add(index + 1, child);
        child.parent = this;
    }

    public void insertFirst(@NotNull final DleWorkitemsCompareNode child) {
        this.children.add(0, child);
        child.parent = this;
    }

    /**
     * The child must be a direct child. Its children are spliced in at its former position in
     * their own order, so [A, X, B] with X holding [c1, c2] becomes [A, c1, c2, B], each
     * re-parented to this node.
     */
    public void replaceChildByItsChildren(@NotNull final DleWorkitemsCompareNode child) {
        final int index = this.children.indexOfInstance(child, -1);
        this.children.remove(index);
        child.parent = null;
        this.children.addAll(index, child.children);
        for(DleWorkitemsCompareNode c: child.children) {
            c.parent = this;
        }
    }

    @Nullable
    public DleWorkitemsCompareNode getParent() {
        return this.parent;
    }

    /**
     * Callers get an immutable list and cannot change the children except through the insert and
     * replace methods, which keep parent links in step.
     */
    @NotNull
    public ImmutableStrictList<DleWorkitemsCompareNode> getChildren() {
        return this.children.toImmutable();
    }

    /**
     * Pre-order walk: a visitor returning false for a node skips that node's whole subtree.
     */
    void accept(@NotNull final TreeVisitor<DleWorkitemsCompareNode> visitor) {
        if (visitor.visit(this)) {
            for (DleWorkitemsCompareNode child: this.children) {
                child.accept(visitor);
            }
        }
    }

    void render(@NotNull final DleWorkItemsCompareLazyLoader loader,
                @NotNull final DleWorkitemsMatcher left,
                @NotNull final DleWorkitemsMatcher right,
                boolean forMerge) {

        final DleWorkitemsCompareNodeRenderer renderer = new DleWorkitemsCompareNodeRenderer(this, loader, left, right).forMerge(forMerge);
        renderer.render();
    }

    /**
     * Only the left side's outline number is consulted; the renderer also prints that left number.
     */
    public boolean hasOutlineNumbers() {
        if (this.left.outlineNumber != null) {
            return true;
        }
        return false;
    }

    /**
     * Levels 1 to 6 are rendered as h1 to h6 tags; 0 is neither big nor small.
     */
    public boolean isBigHeading() {
        if (headingLevel > 0 && headingLevel < 7) {
            return true;
        }
        return false;
    }

    public boolean isSmallHeading() {
        if (headingLevel >= 7) {
            return true;
        }
        return false;
    }

    /**
     * Counts as a heading only when the type field is readable and its option id is exactly
     * "heading"; an unreadable type never qualifies.
     */
    public static boolean isHeading(@NotNull final WorkItem workItem) {
        final EnumOptionField typeField = workItem.fields().type();
        if (typeField.can().read() && "heading".equals(typeField.optionId())) {
            return true;
        }
        return false;
    }

    // Returns whether this node is to be kept; children that are not kept are removed.
    boolean recursivelyRemoveNodesWithoutDifferences() {
        // Children are processed first, so pruning runs bottom-up and removal goes through the
        // iterator to stay safe during the loop. A node without items on either side, or whose
        // left item is a heading, survives only if some child survived. A pair present on both
        // sides with no differences and no surviving child is dropped. Any other node is kept,
        // including a node whose item exists on one side only.
        boolean result = false;
        final Iterator<DleWorkitemsCompareNode> i = this.children.iterator();
        while(i.hasNext()) {
            final DleWorkitemsCompareNode child = i.next();
            boolean childResult = child.recursivelyRemoveNodesWithoutDifferences();
            if (!childResult) {
                i.remove();
            }
            // Every child is still visited, because the recursive call runs before the OR is
            // evaluated.
            result = result || childResult;
        }
        if (this.left.workItem == null && this.right.workItem == null) {
            return result;
        }
        if (this.left.workItem != null && isHeading(this.left.workItem)) {
            return result;
        }
        if ((!result && this.left.workItem != null && this.right.workItem != null && this.differences.isEmpty())) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Prefers the left item's current path, then the right one; a node with neither side
        // filled prints as "root".
        if (this.left.workItem != null) {
            return this.left.workItem.getReferenceToCurrent().toPath();
        }
        if (this.right.workItem != null) {
            return this.right.workItem.getReferenceToCurrent().toPath();
        }
        return "root";
    }

    public boolean isHeadingWhichIsOnlyOnRight() {
        if (this.left.workItem == null && this.right.workItem != null && isHeading(this.right.workItem)) {
            return true;
        }
        return false;
    }

    @Nullable
    public final WorkItem getLeftWorkItem() {
        return this.left.workItem;
    }

    @Nullable
    public WorkItem getRightWorkItem() {
        return this.right.workItem;
    }

    @NotNull
    public IterableWithSize<FieldDifferences> getDifferences() {
        return this.differences;
    }

    @Nullable
    public String getOutlineNumber() {
        return this.left.outlineNumber;
    }

    @NotNull
    public DleWIsMergeNode toMergeNode(@NotNull final DleWIsMergeActionsFactory toLeftActionsFactory, @NotNull final DleWIsMergeActionsFactory toRightActionsFactory) {
        // Actions toward the left take the right side as source and the left field ids as targets;
        // actions toward the right use the reverse pair and the right field ids.
        final DleWIsMergeNode result = new DleWIsMergeNode(this.reference(this.left.workItem), this.reference(this.right.workItem));
        result.toLeftActions = toLeftActionsFactory.create(this.right, this.left, getTargetFields(false));
        result.toRightActions = toRightActionsFactory.create(this.left, this.right, getTargetFields(true));
        return result;
    }

    /**
     * Returns one field id per difference, in the order of the differences, taken from the side
     * that is the merge target.
     */
    @NotNull
    private IterableWithSize<String> getTargetFields(boolean isTargetRight) {
        StrictList<String> targetFields = new StrictListImpl<>();
        for(FieldDifferences fieldDiff: this.differences) {
            if (isTargetRight) {
                targetFields.add(fieldDiff.rightField().id());
            } else {
                targetFields.add(fieldDiff.leftField().id());
            }
        }
        return targetFields;
    }

    @Nullable
    private WorkItemReference reference(@Nullable final WorkItem workItem) {
        return workItem != null ? workItem.getReference() : null;
    }

    /**
     * Null is stored as 0, which makes the node neither a big nor a small heading.
     */
    public void setHeadingLevel(@Nullable Integer headingLevel) {
        this.headingLevel = headingLevel != null ? headingLevel : 0;
    }
}
