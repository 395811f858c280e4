/*
 * Shows a tree of checkable elements inside a scroll panel and reports which of them are checked.
 * Root nodes are added here and child nodes through each node, so the node structure and the tree
 * widget items grow together and are cleared together. Nodes call back into this selector for the
 * filter check, the children-selection flag and the change listener. Filtering asks each root node
 * to work out its own visibility, and getSelected walks the nodes with a tree visitor to collect
 * the checked elements.
 */
package com.cydevia.alm.shared.widget.tree;

import com.cydevia.alm.shared.AcceptsTreeVisitor;
import com.cydevia.alm.shared.AcceptsTreeVisitorImpl;
import com.cydevia.alm.shared.TreeVisitor;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.render.Renderable;
import com.cydevia.alm.shared.widget.SharedDelegateWidget;
import com.cydevia.alm.shared.widget.SharedViewer;
import com.cydevia.alm.shared.widget.SharedViewerFilter;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedScrollPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SharedTreeMultiValueSelector<E extends Renderable> extends SharedDelegateWidget<SharedTreeMultiValueSelector, SharedTreeMultiValueSelector> implements SharedViewer<SharedTreeMultiValueSelectorNode<E>>, AcceptsTreeVisitor<SharedTreeMultiValueSelectorNode<E>> {
    @NotNull
    private final UiContext context;

    @NotNull
    protected final SharedScrollPanel scrollPanel;

    @NotNull
    private final SharedTree tree;

    /**
     * Holds root nodes only, since each node keeps its own children; accept, filter and clear all
     * start from this list.
     */
    @NotNull
    private final StrictListImpl<SharedTreeMultiValueSelectorNode<E>> nodes = new StrictListImpl<SharedTreeMultiValueSelectorNode<E>>();

    /**
     * A node matches on its own only when every filter here accepts it; see matchesFilter.
     */
    @NotNull
    private final StrictListImpl<SharedViewerFilter<SharedTreeMultiValueSelectorNode<E>>> filters = new StrictListImpl<SharedViewerFilter<SharedTreeMultiValueSelectorNode<E>>>();

    /**
     * Runs on every click of any node, after that node has redrawn its checkbox image.
     */
    @Nullable
    private Runnable listener;

    /**
     * Package-private so that nodes can read it while handling clicks; only parentSelectsChildren
     * sets it.
     */
    boolean selectChildren;

    public SharedTreeMultiValueSelector(@NotNull UiContext context) {
        super();

        this.context = context;
        scrollPanel = context.create().composite().scroll();
        tree = context.create().tree().plain();

        // Puts the tree inside the scroll panel, so the panel returned by getDelegate is the outer
        // widget and the tree is the part that scrolls.
        configureWidgets();
    }

    private void configureWidgets() {
        scrollPanel.setHorizontalScrollbarCanBeVisible(false);
        scrollPanel.setStylePrimaryName("cydevia-MultiValueSelector-ScrollPanel");

        tree.setStylePrimaryName("cydevia-TreeMultiValueSelector-Tree");
        scrollPanel.setContent(tree);
    }

    @Override
    protected SharedWidget<?> getDelegate() {
        return scrollPanel;
    }

    /**
     * Adds the node and its tree item together so the node list and the tree widget stay in step;
     * the returned node is the handle for adding children.
     */
    @NotNull
    public SharedTreeMultiValueSelectorNode<E> addRootNode(@NotNull E element) {
        SharedTreeMultiValueSelectorNode<E> node = new SharedTreeMultiValueSelectorNode<E>(this, context, element);
        nodes.add(node);

        tree.addItem(node.item);

        return node;
    }

    /**
     * Empties both the node list and the tree widget, so later getSelected, filter and visitor
     * calls see no old nodes.
     */
    public void clear() {
        nodes.clear();
        tree.clear();
    }

    @Override
    public void accept(@NotNull TreeVisitor<SharedTreeMultiValueSelectorNode<E>> visitor) {
        new AcceptsTreeVisitorImpl<SharedTreeMultiValueSelectorNode<E>>(nodes.iterator()).accept(visitor);
    }

    public void setListener(@Nullable Runnable listener) {
        this.listener = listener;
    }

    void fireListener() {
        if (this.listener != null) {
            this.listener.run();
        }
    }

    @NotNull
    public ImmutableStrictList<E> getSelected() {
        final StrictListImpl<E> result = new StrictListImpl<E>();

        // Collects the element of each visited node whose toggle button is on, in visit order;
        // this visitor always returns true.
        accept(new TreeVisitor<SharedTreeMultiValueSelectorNode<E>>() {
            @Override
            public boolean visit(@NotNull SharedTreeMultiValueSelectorNode<E> node) {
                if (node.isSelected()) {
                    result.add(node.getElement());
                }

                return true;
            }
        });

        return result.toImmutable();
    }

    @Override
    public void addFilter(@NotNull SharedViewerFilter<SharedTreeMultiValueSelectorNode<E>> filter) {
        // Filtering runs again right away, so visibility follows the changed filter set.
        filters.add(filter);
        filter();
    }

    @Override
    public void removeFilter(@NotNull SharedViewerFilter<SharedTreeMultiValueSelectorNode<E>> filter) {
        filters.remove(filter);
        filter();
    }

    @Override
    public void filter() {
        for (SharedTreeMultiValueSelectorNode<E> node : nodes) {
            node.filter();
        }
    }

    /**
     * Returns false at the first filter that rejects the node and true when none does, so with no
     * filters every node matches.
     */
    boolean matchesFilter(@NotNull SharedTreeMultiValueSelectorNode<E> item) {
        for (SharedViewerFilter<SharedTreeMultiValueSelectorNode<E>> filter : filters) {
            if (!filter.select(item)) {
                return false;
            }
        }

        return true;
    }

    @NotNull
    public SharedTreeMultiValueSelector<E> resizable(int minHeightInPx) {
        // Removes the fixed-size style set in configureWidgets. A value of 0 or more then sets an
        // inline minimum height (200 gives 200px); a negative value sets no minimum.
        scrollPanel.removeStyleName("cydevia-MultiValueSelector-ScrollPanel");
        if (minHeightInPx >= 0) {
            scrollPanel.setStyleProperty("minHeight", String.valueOf(minHeightInPx) + "px");
        }
        return this;
    }

    @NotNull
    public SharedTreeMultiValueSelector<E> parentSelectsChildren() {
        // After this call, clicking a node copies its state to its children, and unchecking a node
        // also unchecks its parent; see the node's handleClick.
        selectChildren = true;
        return this;
    }
}
