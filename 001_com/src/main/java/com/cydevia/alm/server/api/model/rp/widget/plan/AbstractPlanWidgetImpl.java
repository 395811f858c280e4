/*
 * Base for widgets that work on one plan. definePlanParameter puts a "plan" object selector into
 * the widget's parameter map. It builds the selector through createPlanParameter, using the title
 * from getPlanParameterTitle and the flag from isPlanParameterDepencySource, and subclasses can
 * override both. The selector accepts only plan objects and starts from the current one. Its
 * default query, plus the current scope, excludes plans that have a finishedOn value, and it sorts
 * by dueDate then created. Every subclass that does not override getTags reports the localized
 * planning tag.
 */
package com.cydevia.alm.server.api.model.rp.widget.plan;

import com.cydevia.alm.shared.api.SharedContext;
import com.cydevia.alm.shared.api.model.PrototypeEnum;
import com.cydevia.alm.shared.api.model.rp.parameter.ObjectSelectorParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.ParameterFactory;
import com.cydevia.alm.shared.api.model.rp.parameter.RichPageParameter;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidget;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractPlanWidgetImpl extends RichPageWidget
{
    /**
     * Key under which the plan selector is stored. Renderers read the parameter back from their
     * context with this same key.
     */
    public static final String planParameter = "plan";
    public static final String planDefaultQuery = "*:* AND NOT HAS_VALUE:finishedOn";

    @NotNull
    protected String getPlanParameterTitle(@NotNull final SharedLocalization localization) {
        return localization.getString("richpages.widget.plan.parameters.plan");
    }

    protected void definePlanParameter(@NotNull final ParameterFactory factory, @NotNull final StrictMap<String, RichPageParameter> parameters)
    {
        parameters.put(planParameter, createPlanParameter(factory, getPlanParameterTitle(factory.context().localization()), isPlanParameterDepencySource()));
    }

    @NotNull
    public static ObjectSelectorParameter createPlanParameter(@NotNull final ParameterFactory factory, @NotNull final String planParameterTitle, boolean planParameterDepencySource) {
        return factory.objectSelector(planParameterTitle)
                .allowedPrototypes(PrototypeEnum.Plan)
                .current()
                .addCurrentScopeToDefaultQuery(true)
                .defaultQuery(planDefaultQuery)
                .defaultSort("dueDate created")
                .dependencySource(planParameterDepencySource)
                .build();
    }

    /**
     * Same selector with the dependency-source flag fixed to false, for callers outside the widget
     * hierarchy.
     */
    @NotNull
    public static ObjectSelectorParameter createPlanParameter(@NotNull final ParameterFactory factory, @NotNull final String planParameterTitle) {
        return createPlanParameter(factory, planParameterTitle, false);
    }

    /**
     * Subclasses return true to make the plan selector a dependency source. The default leaves it
     * false.
     */
    protected boolean isPlanParameterDepencySource() {
        return false;
    }

    @Override
    @NotNull
    public Iterable<String> getTags(@NotNull SharedContext context) {
        return new ImmutableStrictList<>(context.localization().getString("richpages.widget.tag.planning"));
    }

}
