/*
 * Renders a planning constraint as HTML: first the constraint option's own rendering, then one
 * space, then the date rendered with withZeroTime(false). Unlike the plan renderer, it passes null
 * as the revision to the parent renderer.
 */
package com.cydevia.alm.server.api.model.pc;

import com.cydevia.alm.server.api.model.ModelObjectRenderer;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.pc.PlanningConstraint;
import com.cydevia.alm.shared.api.model.pc.PlanningConstraintRenderer;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;

import org.jetbrains.annotations.NotNull;

public class PlanningConstraintRendererImpl extends ModelObjectRenderer<PlanningConstraintRenderer> implements PlanningConstraintRenderer {

    @NotNull
    private final PlanningConstraint planningConstraint;

    public PlanningConstraintRendererImpl(@NotNull UiContext context, @NotNull PlanningConstraint planningConstraint) {
        super(context, null);
        this.planningConstraint = planningConstraint;
    }

    @Override
    public void htmlTo(@NotNull HtmlContentBuilder builder) {
        // The single space written between the two parts keeps the option text and the date apart,
        // giving output shaped like option, space, date.
        planningConstraint.fields().constraint().render().htmlTo(builder);
        builder.text(" ");
        planningConstraint.fields().date().render().withZeroTime(false).htmlTo(builder);
    }

}
