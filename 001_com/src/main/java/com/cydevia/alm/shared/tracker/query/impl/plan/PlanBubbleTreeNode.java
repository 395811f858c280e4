/*
 * A serializable node of the plan tree, carrying one shared plan item and its ordered child nodes.
 * Copying into a selector is recursive. A root adds itself through addToSelector, and each
 * descendant adds itself through addToNode under its parent's selector node. addImpl sets each
 * selector node's checked state from the model before descending to the children.
 */
package com.cydevia.alm.shared.tracker.query.impl.plan;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.api.model.plan.internal.SharedPlanItem;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.widget.tree.SharedTreeMultiValueSelector;
import com.cydevia.alm.shared.widget.tree.SharedTreeMultiValueSelectorNode;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

public class PlanBubbleTreeNode implements IsSerializable, Serializable {

    private SharedPlanItem plan;

    @NotNull
    private StrictListImpl<PlanBubbleTreeNode> children = new StrictListImpl<PlanBubbleTreeNode>();

    public PlanBubbleTreeNode(@NotNull SharedPlanItem plan) {
        this.plan = plan;
    }

    @SuppressWarnings("unused")
    private PlanBubbleTreeNode() {
    }

    public void addChild(@NotNull PlanBubbleTreeNode child) {
        // Children keep the order in which they are added, and addImpl adds child selector nodes
        // in that same order.
        this.children.add(child);
    }

    public void addToSelector(@NotNull SharedTreeMultiValueSelector<SharedPlanItem> selector, @NotNull PlanBubbleModel model) {
        SharedTreeMultiValueSelectorNode<SharedPlanItem> selectorNode = selector.addRootNode(this.plan);
        addImpl(selectorNode, model);
    }

    public void addToNode(@NotNull SharedTreeMultiValueSelectorNode<SharedPlanItem> parentNode, @NotNull PlanBubbleModel model) {
        SharedTreeMultiValueSelectorNode<SharedPlanItem> selectorNode = parentNode.addChildNode(this.plan);
        addImpl(selectorNode, model);
    }

    private void addImpl(@NotNull SharedTreeMultiValueSelectorNode<SharedPlanItem> selectorNode, @NotNull PlanBubbleModel model) {
        // The selected state comes from this item's own membership in the model's set. A selected
        // parent therefore does not mark its children as selected.
        selectorNode.setSelected(model.isSelected(this.plan));
        for (PlanBubbleTreeNode child : this.children) {
            child.addToNode(selectorNode, model);
        }
    }

}
