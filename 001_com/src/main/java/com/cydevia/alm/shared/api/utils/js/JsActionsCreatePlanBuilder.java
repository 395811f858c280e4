package com.cydevia.alm.shared.api.utils.js;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Plan creation takes a project, an in-project template and an optional parent plan.
 */
public interface JsActionsCreatePlanBuilder extends JsActionsWithProjectBuilder<JsActionsCreatePlanBuilder>,
        JsActionsWithInProjectTemplateBuilder<JsActionsCreatePlanBuilder> {
    /**
     * parentPlan if not null allows to specify reference to parent for create new plan dialog
     */
    @NotNull JsActionsCreatePlanBuilder parentPath(@Nullable String parentPlan);

    /**
     * template should be relative to current project
     */
    @Override
    @NotNull JsActionsCreatePlanBuilder template(@NotNull String template);
}
