/*
 * Gives the work-items board widget's status and role choices a scope taken from the plan selected
 * in the widget's "plan" parameter. The constructor works out that scope once from the plan's
 * project span, and process() then sets it on the "columnStatuses" enum of every column and on the
 * "roles" and "compactStatuses" enums. With no plan, or one that cannot be resolved, the scope is
 * null and is set as such.
 */
package com.cydevia.alm.server.api.model.rp.widget.plan;

import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.model.plan.Plan;
import com.cydevia.alm.shared.api.model.project.ProjectsField;
import com.cydevia.alm.shared.api.model.rp.parameter.CompositeParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.EnumParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.MultiParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.ObjectSelectorParameter;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetDependenciesContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WorkItemsBoardWidgetDependenciesProcessor {
    @NotNull
    private final RichPageWidgetDependenciesContext context;
    @Nullable
    private final Scope scope;

    public WorkItemsBoardWidgetDependenciesProcessor(@NotNull RichPageWidgetDependenciesContext context) {
        this.context = context;

        // The cast assumes the "plan" parameter is an object selector whose value, when present,
        // is a Plan.
        ObjectSelectorParameter planParameter = (ObjectSelectorParameter) context.parameter("plan");
        Plan plan = (Plan) planParameter.value();
        if (plan != null && !plan.isUnresolvable()) {
            ProjectsField projectsField = plan.fields().projectSpan();
            // An empty span uses the plan's own scope, exactly one project uses that project's
            // scope, and two or more fall back to a global scope from the shared context.
            if (projectsField.isEmpty()) {
                scope = plan.getReference().scope();
            } else if (projectsField.size() == 1) {
                scope = projectsField.iterator().next().getReference().scope();
            } else {
                scope = context.sharedContext()
                    .createScope()
                    .global();
            }
        } else {
            // A null scope is stored here and later set on every enum unchanged.
            scope = null;
        }
    }

    public void process() {
        // All three steps set the same scope computed in the constructor.
        processColumns();
        processEnumParameter("roles");
        processEnumParameter("compactStatuses");
    }

    private void processColumns() {
        MultiParameter<CompositeParameter> columnsParameter = (MultiParameter<CompositeParameter>) context.parameter("columns");
        for (CompositeParameter columnComposite : columnsParameter.get()) {
            processColumn(columnComposite);
        }
    }

    private void processColumn(@NotNull CompositeParameter columnComposite) {
        // Each column composite carries its own "columnStatuses" enum, so the scope is set on
        // every one in turn.
        EnumParameter statuses = (EnumParameter) columnComposite.get("columnStatuses");
        statuses
            .set()
            .scope(scope);
    }

    private void processEnumParameter(@NotNull String id) {
        EnumParameter parameter = (EnumParameter) context.parameter(id);
        parameter
            .set()
            .scope(scope);
    }
}
