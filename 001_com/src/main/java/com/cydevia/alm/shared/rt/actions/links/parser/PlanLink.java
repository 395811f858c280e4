/*
 * Link type for plans. It plugs into AbstractObjectModelLink with the short and long render
 * options, uses "plan" as its prototype, builds references inside the link's project scope and
 * picks a renderer for each option.
 */
package com.cydevia.alm.shared.rt.actions.links.parser;

import com.cydevia.alm.shared.api.model.Renderer;
import com.cydevia.alm.shared.api.model.plan.Plan;
import com.cydevia.alm.shared.api.model.plan.PlanReference;
import com.cydevia.alm.shared.api.transaction.ReadOnlyTransaction;
import com.cydevia.alm.shared.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PlanLink extends AbstractObjectModelLink<Plan, PlanReference, ShortAndLongOption> {
    
    @SuppressWarnings("unused")
    private PlanLink() {
    }
    
    public PlanLink(@NotNull ReadOnlyTransaction transaction, @Nullable String currentProjectId) {
        super(transaction, currentProjectId, ShortAndLongOption.values());
    }

    @Override
    @NotNull
    protected String getPrototype() {
        return "plan";
    }

    @Override
    @NotNull
    protected PlanReference createReference(@NotNull String itemId, @Nullable String revision) {
        // The plan reference takes the project id from the scope, so the scope must carry one
        // here; item id and revision are passed through, and the last argument is null.
        return new PlanReference(ObjectUtils.notNull(this.scope.projectId()), itemId, revision, null);
    }

    @Override
    @NotNull
    public LinkTypeEnum type() {
        return LinkTypeEnum.plan;
    }

    @Override
    @Nullable
    protected Renderer<?> createRenderVersion(@NotNull Plan item, @NotNull ShortAndLongOption option) {
        // LONG renders the plan with its icon, SHORT adds the due date to that, and any other
        // option gives null.
        if(option == ShortAndLongOption.LONG) {
            return item.render().withIcon(true);
        } else if(option == ShortAndLongOption.SHORT) {
            return item.render().withIcon(true).withDueDate();
        }
        return null;
    }
    
}
