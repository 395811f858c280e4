/*
 * GWT-serializable plan tree node that carries either a full JSPlan or only its URI, depending on
 * the constructor, plus an optional list of child nodes.
 */
package com.cydevia.alm.tracker.web.internal.shared.tree;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.tracker.web.internal.shared.JSPlan;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PlansTreeTableNode implements IsSerializable {
    private JSPlan plan;
    /**
     * Set only by the URI constructor, and used by getPlanUri only when no plan object is held.
     */
    private String planUri;

    @Nullable
    private ImmutableStrictList<PlansTreeTableNode> children;

    public PlansTreeTableNode(@NotNull JSPlan plan, @Nullable ImmutableStrictList<PlansTreeTableNode> children) {
        this.plan = plan;
        this.children = children;
    }

    public PlansTreeTableNode(@NotNull String planUri, @Nullable ImmutableStrictList<PlansTreeTableNode> children) {
        this.planUri = planUri;
        this.children = children;
    }

    /** GWT Serialization only */
    @SuppressWarnings("UnusedDeclaration")
    private PlansTreeTableNode() {
    }

    @Nullable
    public JSPlan getPlan() {
        return plan;
    }

    @NotNull
    public String getPlanUri() {
        // Prefers the plan's own URI, so a node built from a JSPlan never reports planUri.
        return plan != null ? plan.getUri() : planUri;
    }

    @Nullable
    public ImmutableStrictList<PlansTreeTableNode> getChildren() {
        return children;
    }
}
