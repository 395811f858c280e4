/*
 * Builds, inside a read-only transaction, the tree of plans offered by a plan filter bubble, then
 * feeds it into a multi-value tree selector. The constructor records the project id from the query
 * scope and whether all plans or only open ones are wanted. initialize runs a plan search with the
 * matching query. In "all" mode it passes the results through the project-span processing. The
 * inner TreeCreator then turns them into root nodes. addTo later walks those roots and marks each
 * node the given PlanBubbleModel has selected.
 */
package com.cydevia.alm.shared.tracker.query.impl.plan;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.plan.Plan;
import com.cydevia.alm.shared.api.model.plan.internal.InternalPlan;
import com.cydevia.alm.shared.api.model.plan.internal.SharedPlanItem;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.html.HtmlBuilderTargetSelector;
import com.cydevia.alm.shared.tracker.query.BubbleQueryContext;
import com.cydevia.alm.shared.widget.tree.SharedTreeMultiValueSelector;
import com.cydevia.alm.ui.shared.wiki.plans.PlanRequestUtil;

import org.jetbrains.annotations.NotNull;

public class PlanBubbleTree implements CanBeInitializedOnServer {

    private String projectId;
    private boolean all;

    /**
     * Makes one PlanBubbleTreeNode per plan, holding the plan's shared item rendered for this
     * tree's project. It links nodes by appending each child to its parent.
     */
    private class TreeCreator extends PlanTreeCreator<PlanBubbleTreeNode> {

        @NotNull
        private final UiContext context;

        private TreeCreator(@NotNull UiContext context) {
            this.context = context;
        }

        @Override
        @NotNull
        protected PlanBubbleTreeNode createNode(@NotNull Plan plan) {
            InternalPlan internal = (InternalPlan) plan;
            SharedPlanItem item = internal.asSharedItem();
            // The scope is set before cacheRenderedValueFor is called, so the cached rendering is
            // produced with this project as scope.
            item.setScopeToBeRenderedIn(PlanBubbleTree.this.projectId);
            HtmlBuilderTargetSelector<SharedPlanItem> sharedItem = item.cacheRenderedValueFor(this.context, item);
            PlanBubbleTreeNode planBubbleTreeNode = new PlanBubbleTreeNode(
                    sharedItem.gwt());
            // The node keeps only the shared item. forget is called on the plan once that item has
            // been taken from it.
            plan.forget();
            return planBubbleTreeNode;
        }

        @Override
        protected void addChild(@NotNull PlanBubbleTreeNode parent, @NotNull PlanBubbleTreeNode child) {
            parent.addChild(child);
        }
    }

    /**
     * Starts empty, so addTo adds nothing if initialize was never run or returned early.
     */
    @NotNull
    private StrictListImpl<PlanBubbleTreeNode> rootNodes = new StrictListImpl<PlanBubbleTreeNode>();

    public PlanBubbleTree(@NotNull BubbleQueryContext queryContext, boolean all) {
        this.projectId = queryContext.getScope().getProjectId();
        this.all = all;
    }

    @SuppressWarnings("unused")
    private PlanBubbleTree() {
    }

    @Override
    @GwtIncompatible
    public void initialize(@NotNull InternalReadOnlyTransaction transaction) {
        // Without a project id no query is built and rootNodes stays empty.
        if (this.projectId == null) {
            return;
        }
        Iterable<? extends Plan> plans = transaction.plans().search().query(createQuery());
        // Only in "all" mode are the search results post-processed for the project span before the
        // tree is built.
        if (this.all) {
            plans = PlanRequestUtil.processPlansFromProjectSpan(plans, this.projectId);
        }
        this.rootNodes = new TreeCreator(transaction.context()).create(plans);
    }

    /**
     * Picks the query text by the all flag: all plans or only open plans, both including the
     * project span of the stored project id.
     */
    private String createQuery() {
        return this.all
                ? PlanRequestUtil.getAllPlansIncludeProjectSpanQuery(projectId)
                : PlanRequestUtil.getOpenPlansIncludeProjectSpanQuery(projectId);
    }

    public void addTo(@NotNull SharedTreeMultiValueSelector<SharedPlanItem> selector, @NotNull PlanBubbleModel model) {
        // Each root adds itself as a root selector node and then recurses into its own children.
        for (PlanBubbleTreeNode rootNode : this.rootNodes) {
            rootNode.addToSelector(selector, model);
        }
    }

}
