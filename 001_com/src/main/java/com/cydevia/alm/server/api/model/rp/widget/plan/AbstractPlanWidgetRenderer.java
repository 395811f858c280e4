/*
 * Base renderer that resolves the widget's "plan" selector into the plan field during
 * construction, so subclass constructors and render methods can use it as soon as super(context)
 * returns.
 */
package com.cydevia.alm.server.api.model.rp.widget.plan;

import com.cydevia.alm.server.api.model.rp.widget.AbstractWidgetRenderer;
import com.cydevia.alm.shared.api.model.plan.internal.InternalPlan;
import com.cydevia.alm.shared.api.model.rp.parameter.ObjectSelectorParameter;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetCommonContext;

import org.jetbrains.annotations.NotNull;

public class AbstractPlanWidgetRenderer extends AbstractWidgetRenderer {

    protected final InternalPlan plan;

    public AbstractPlanWidgetRenderer(@NotNull final RichPageWidgetCommonContext context) {
        super(context);
        // The key must match the one definePlanParameter uses, or no parameter is found here.
        final ObjectSelectorParameter planParameter = context.parameter(AbstractPlanWidgetImpl.planParameter);
        plan = getPlan(planParameter, true);
    }

}
