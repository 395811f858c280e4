/*
 * Inserts work items that exist only on the right into the comparator's result tree, in the places
 * the right document's table of contents gives them. The constructor builds two maps keyed by
 * path: result nodes under the paths of both their left and right work items, and right TOC nodes
 * under their reference paths. execute handles the right-only paths in right-document order, so a
 * previous sibling or parent that is also right-only is already in the tree and registered by
 * createNewResultNode. Each path goes after the result node of its previous TOC sibling or first
 * under its parent's result node, and is appended to the root when neither is found. Headings that
 * exist only on the right are then replaced by their children.
 */
package com.cydevia.alm.shared.dle.compare;

import com.cydevia.alm.shared.TreeVisitor;
import com.cydevia.alm.shared.api.model.wi.WorkItem;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictHashSet;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.shared.rt.parts.impl.readonly.toc.TocNode;
import com.cydevia.alm.shared.rt.parts.impl.readonly.toc.TocTree;
import com.cydevia.alm.shared.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Positions right only work items into result tree node.
 */
public class DleWorkItemsComparePositioner {
    
    @NotNull
    private final DleWorkItemsComparator comparator;
    /**
     * A node with both sides is stored under two paths; new right-only nodes are added as they are
     * created.
     */
    @NotNull
    private final StrictMap<String, DleWorkitemsCompareNode> resultNodesMap = new StrictMapImpl<>();
    @NotNull
    private final StrictMap<String, TocNode> rightTocNodesMap = new StrictMapImpl<>();
    
    /**
     * Both maps are filled here, so execute can run as soon as the object is built.
     */
    public DleWorkItemsComparePositioner(@NotNull DleWorkItemsComparator comparator) {
        this.comparator = comparator;
        
        fillResultNodesMap();
        processTocTree(comparator.right.getTocTree());
    }
    
    private void fillResultNodesMap() {
        comparator.rootNode.accept(new TreeVisitor<DleWorkitemsCompareNode>() {
            @Override
            public boolean visit(@NotNull DleWorkitemsCompareNode node) {
                WorkItem leftWorkItem = node.getLeftWorkItem();
                if (leftWorkItem != null) {
                    resultNodesMap.put(leftWorkItem.getReferenceToCurrent().toPath(), node);
                }
                WorkItem rightWorkItem = node.getRightWorkItem();
                if (rightWorkItem != null) {
                    resultNodesMap.put(rightWorkItem.getReferenceToCurrent().toPath(), node);
                }
                return true;
            }
        });
    }
    
    private void processTocTree(@NotNull TocTree tocTree) {
        tocTree.accept(new TreeVisitor<TocNode<? extends TocNode>>() {
            @Override
            public boolean visit(@NotNull TocNode<? extends TocNode> node) {
                WorkItemReference workItemReference = node.getReference();
                if (workItemReference != null) {
                    rightTocNodesMap.put(workItemReference.toPath(), node);
                }
                return true;
            }
        });
    }
    
    /**
     * Headings are removed only after every right-only path is placed, since placement may hang
     * items under those headings.
     */
    public void execute(@NotNull StrictHashSet<String> rightOnlyPaths) {
        for (String rightOnlyPath: sortByRightDocumentOrder(rightOnlyPaths)) {
            execute(rightOnlyPath);
        }
        removeHeadingsWhichAreOnlyOnRight(comparator.rootNode);
    }

    /**
     * Children are processed before their parent, so nested right-only headings are flattened from
     * the bottom up.
     */
    private void removeHeadingsWhichAreOnlyOnRight(@NotNull DleWorkitemsCompareNode parentNode) {
        for (DleWorkitemsCompareNode child: parentNode.getChildren()) {
            removeHeadingsWhichAreOnlyOnRight(child);
            if (child.isHeadingWhichIsOnlyOnRight()) {
                parentNode.replaceChildByItsChildren(child);
            }
        }
    }
    
    /**
     * Example: if right-only item B follows A in the right TOC and A has a result node, B goes
     * after A. If B has no previous sibling, it goes first under its parent's result node. If
     * those nodes are missing, B is appended to the root.
     */
    private void execute(@NotNull String rightOnlyPath) {
        //Try to put it after previous sibling
        TocNode rightTocNode = rightTocNodesMap.get(rightOnlyPath);
        if (rightTocNode != null) {
            TocNode previousRightSibling = rightTocNode.getPreviousSibling();
            if (previousRightSibling != null) {
                if (executeWithPrevious(rightOnlyPath, rightTocNode, previousRightSibling)) {
                    return;
                }
            } else {
                if (executeWithoutPrevious(rightOnlyPath, rightTocNode)) {
                    return;
                }
            }
        }
        //Otherwise it is first in document or parent or previous sibling are not found in result tree
        comparator.rootNode.addChild(createNewResultNode(rightOnlyPath, null));
    }

    /**
     * Returns false when the previous sibling has no result node. A heading goes first under the
     * previous sibling's result node when that sibling has no TOC children. Otherwise it goes
     * after the result node of that sibling's last child, or after the previous result node at
     * root level when the child is missing. A non-heading goes right after its previous sibling,
     * under that sibling's result parent, which must exist.
     */
    private boolean executeWithPrevious(@NotNull String rightOnlyPath, @NotNull TocNode rightTocNode, @NotNull TocNode previousRightTocSibling) {
        //Try to find it after previous sibling
        DleWorkitemsCompareNode previousResultNode = findResultNodeFor(previousRightTocSibling);
        if (previousResultNode == null) {
            return false;
        }
        if (rightTocNode.isHeading()) {
            if (previousRightTocSibling.getChildren().isEmpty()) {
                //Previous sibling is without children => put it first as child
                previousResultNode.insertFirst(createNewResultNode(rightOnlyPath, rightTocNode));
            } else {
                TocNode lastChildOfPreviousRightTocSibling = (TocNode) previousRightTocSibling.getChildren().getLast();
                DleWorkitemsCompareNode node = findResultNodeFor(lastChildOfPreviousRightTocSibling);
                if (node == null) {
                    node = previousResultNode;
                    previousResultNode = comparator.rootNode;
                }
                previousResultNode.insertChildAfter(createNewResultNode(rightOnlyPath, rightTocNode), node);
            }
        } else {
            DleWorkitemsCompareNode parent = ObjectUtils.notNull(previousResultNode.getParent());
            parent.insertChildAfter(createNewResultNode(rightOnlyPath, rightTocNode), previousResultNode);
        }
        return true;
    }

    /**
     * A TOC node without a parent is put first at the root. One whose parent has no result node
     * returns false, so the caller appends it to the root instead.
     */
    private boolean executeWithoutPrevious(@NotNull String rightOnlyPath, @NotNull TocNode rightTocNode) {
        //This is first in document or parent or previous sibling are not found in result tree
        TocNode rightTocParent = rightTocNode.getParent();
        if (rightTocParent != null) {
            DleWorkitemsCompareNode parentResultNode = findResultNodeFor(rightTocParent);
            if (parentResultNode != null) {
                parentResultNode.insertFirst(createNewResultNode(rightOnlyPath, rightTocNode));
                return true;
            }
            return false;
        } else {
            //Node has no parent in the right TocTree, so it goes first in the result tree
            comparator.rootNode.insertFirst(createNewResultNode(rightOnlyPath, rightTocNode));
            return true;
        }
    }

    /**
     * The TOC node must have a reference; its path is looked up among both the original and the
     * newly created result nodes.
     */
    @Nullable
    private DleWorkitemsCompareNode findResultNodeFor(@NotNull TocNode rightTocNode) {
        return resultNodesMap.get(ObjectUtils.notNull(rightTocNode.getReference()).toPath());
    }
    
    /**
     * The new node has an empty left side and a right side built from the path. The outline level
     * is set only when the TOC node is known. Registering the path lets later items find this node
     * as a sibling or parent.
     */
    @NotNull
    private DleWorkitemsCompareNode createNewResultNode(@NotNull String rightOnlyPath, @Nullable TocNode rightTocNode) {
        DleWorkItemsCompareNodeSide right = comparator.right.createNodeSide(rightOnlyPath);
        if (rightTocNode != null) {
            right.level = rightTocNode.getOutlineNumberLevel();
        }
        DleWorkitemsCompareNode newNode = new DleWorkitemsCompareNode(new DleWorkItemsCompareNodeSide(), right, ImmutableStrictList.EMPTY);
        resultNodesMap.put(rightOnlyPath, newNode);
        return newNode;
    }

    /**
     * Paths are added in TOC visit order; addAll then adds any right-only path that the TOC does
     * not reference.
     */
    @NotNull
    private StrictHashSet<String> sortByRightDocumentOrder(@NotNull final StrictHashSet<String> rightOnlyPaths) {
        final StrictHashSet<String> orderedPaths = new StrictHashSet<>();
        comparator.right.getTocTree().accept(new TreeVisitor<TocNode<? extends TocNode>>() {
            @Override
            public boolean visit(@NotNull TocNode<? extends TocNode> node) {
                WorkItemReference reference = node.getReference(); 
                if (reference != null && rightOnlyPaths.contains(reference.toPath())) {
                    orderedPaths.add(reference.toPath());
                }
                return true;
            }
        });
        orderedPaths.addAll(rightOnlyPaths);
        return orderedPaths;
    }
    
}
