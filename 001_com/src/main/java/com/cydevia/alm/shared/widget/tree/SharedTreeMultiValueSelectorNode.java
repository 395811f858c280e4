/*
 * Wraps one element of the multi-value selector as a tree item whose widget is a toggle button
 * showing a checkbox image followed by the rendered element. A node holds its child nodes, and its
 * tree item holds their items in the same way. A click redraws the button and notifies the owning
 * selector; when parent-selects-children is on, it also pushes the state down to children and
 * clears the parent. Filtering works bottom-up, so a node stays visible when it or any descendant
 * matches.
 */
package com.cydevia.alm.shared.widget.tree;

import com.cydevia.alm.shared.AcceptsTreeVisitor;
import com.cydevia.alm.shared.AcceptsTreeVisitorImpl;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.TreeVisitor;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.api.utils.html.impl.HtmlBuilder;
import com.cydevia.alm.shared.render.Renderable;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.button.SharedToggleButton;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SharedTreeMultiValueSelectorNode<E extends Renderable> implements AcceptsTreeVisitor<SharedTreeMultiValueSelectorNode<E>> {
    @NotNull
    private SharedTreeMultiValueSelector<E> selector;

    @NotNull
    private final UiContext context;

    @NotNull
    private final E element;

    /**
     * Package-private so the selector can add root items to its tree.
     */
    @NotNull
    final SharedTreeItem item;

    @NotNull
    private final SharedToggleButton button;

    /**
     * Only setParent sets this; while it is null, unchecking this node clears no parent.
     */
    @Nullable
    private SharedTreeMultiValueSelectorNode<E> parent;

    /**
     * Set on the parent while a child unchecks it. handleClick skips pushing state to children
     * while this is true, so if the parent's click handling runs during that call, its other
     * children keep their state.
     */
    private boolean updateOfChildrenDisabled = false;

    @NotNull
    private final StrictListImpl<SharedTreeMultiValueSelectorNode<E>> nodes = new StrictListImpl<SharedTreeMultiValueSelectorNode<E>>();

    SharedTreeMultiValueSelectorNode(@NotNull SharedTreeMultiValueSelector<E> selector, @NotNull UiContext context, @NotNull E element) {
        super();

        this.selector = selector;
        this.context = context;
        this.element = element;
        item = context.create().tree().item();
        button = context.create().button().toggle();

        configureWidgets();
    }

    public void setParent(@NotNull SharedTreeMultiValueSelectorNode parent) {
        this.parent = parent;
    }

    private void configureWidgets() {
        button.setStylePrimaryName("cydevia-MultiValueSelector-Element").addClickHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                handleClick();
            }
        });

        updateButtonHtml();
        item.setWidget(button);
    }

    private void updateButtonHtml() {
        @SuppressWarnings("unchecked")
        HtmlBuilder builder = context.createHtmlBuilderFor().gwt();
        HtmlFragmentBuilder fragmentBuilder = builder.appendFragment();
        // The image follows the toggle state, so this method has to run again after each state
        // change for the checkbox to match.
        String icon = button.isToggled() ? "/cydevia/ria/images/checkbox/checked.png" : "/cydevia/ria/images/checkbox/unchecked.png";
        fragmentBuilder.html("<img src=\"" + icon + "\"/>");
        element.render(fragmentBuilder);
        fragmentBuilder.finished();
        button.setHtml(builder.toString());
    }

    private void handleClick() {
        if (selector.selectChildren) {
            if (!updateOfChildrenDisabled) {
                // Copies this button's current state to each direct child button.
                for (SharedTreeMultiValueSelectorNode<E> node : nodes) {
                    node.button.setToggled(button.isToggled());
                }
            }

            // An unchecked child also unchecks its parent. The guard stops the parent from pushing
            // that change down to its other children, and finally resets the guard even if
            // setToggled throws.
            if (!button.isToggled() && parent != null) {
                parent.updateOfChildrenDisabled = true;
                try {
                    ObjectUtils.notNull(parent).button.setToggled(false);
                } finally {
                    parent.updateOfChildrenDisabled = false;
                }
            }
        }

        // Runs on every click, whether or not children are involved, so the checkbox image and the
        // selector's listener follow each change.
        updateButtonHtml();
        selector.fireListener();
    }

    public void setSelected(boolean selected) {
        button.setToggled(selected);
    }

    public boolean isSelected() {
        return button.isToggled();
    }

    @NotNull
    public E getElement() {
        return element;
    }

    @NotNull
    public SharedTreeMultiValueSelectorNode<E> addChildNode(@NotNull E element) {
        SharedTreeMultiValueSelectorNode<E> node = new SharedTreeMultiValueSelectorNode<E>(selector, context, element);
        nodes.add(node);

        item.addItem(node.item);
        // Expands this item so a newly added child is visible at once.
        item.setOpened(true);

        return node;
    }

    @Override
    public void accept(@NotNull TreeVisitor<SharedTreeMultiValueSelectorNode<E>> visitor) {
        new AcceptsTreeVisitorImpl<SharedTreeMultiValueSelectorNode<E>>(nodes.iterator()).accept(visitor);
    }

    public boolean filter() {
        boolean matchesFilter = false;
        // The |= operator evaluates every child, so each descendant's visibility is updated even
        // after one child has matched.
        for (SharedTreeMultiValueSelectorNode<E> node : nodes) {
            matchesFilter |= node.filter();
        }

        // A node is visible when any child matched or, failing that, when it passes the selector's
        // filters. For example, a rejected parent with one matching child stays visible, and its
        // own filters are not asked.
        matchesFilter = matchesFilter || selector.matchesFilter(this);
        item.setVisible(matchesFilter);
        return matchesFilter;
    }
}
