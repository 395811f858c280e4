/*
 * Defines the plan work-items board as a rich page widget: a fixed icon path, a localized label
 * and description texts, and the parameters a page author fills in. Those parameters are a plan
 * selector, a repeatable column made of a title and statuses, link roles, and statuses to show
 * compactly. Rendering is handed to WorkItemsWidgetRenderer and parameter dependencies to
 * WorkItemsBoardWidgetDependenciesProcessor. A new instance of each is built on every call from
 * the context passed in.
 */
package com.cydevia.alm.server.api.model.rp.widget.plan;

import com.cydevia.alm.shared.api.SharedContext;
import com.cydevia.alm.shared.api.model.PrototypeEnum;
import com.cydevia.alm.shared.api.model.rp.parameter.CompositeParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.EnumParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.MultiParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.ParameterFactory;
import com.cydevia.alm.shared.api.model.rp.parameter.RichPageParameter;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetContext;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetDependenciesContext;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetRenderingContext;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;

import org.jetbrains.annotations.NotNull;

public class WorkItemsBoardWidget
        extends AbstractPlanWidgetImpl {

    public static final String ID = "com.cydevia.plan.workItemsBoard";

    /**
     * Keys under which the parameter values are stored; package visibility lets classes in this
     * package use the same keys.
     */
    static final String columnsParameter = "columns";

    static final String columnParameter = "column";

    static final String columnTitleParameter = "columnTitle";

    static final String columnStatusesParameter = "columnStatuses";

    static final String rolesParameter = "roles";

    static final String compactStatusesParameter = "compactStatuses";


    @Override
    @NotNull
    public String getIcon(@NotNull RichPageWidgetContext widgetContext) {
        return "/cydevia/ria/images/widgets/workitemsBoard.png";
    }

    @Override
    @NotNull
    public String getLabel(@NotNull SharedContext context) {
        return context.localization().getString("richpages.widget.plan.workItemsBoard.label");
    }

    @Override
    @NotNull
    public String getDetailsHtml(@NotNull RichPageWidgetContext widgetContext) {
        return widgetContext.localization().getString("richpages.widget.plan.workItemsBoard.detailsHtml");
    }

    @Override
    @NotNull
    public String getDescriptionHtml(@NotNull RichPageWidgetContext widgetContext) {
        return widgetContext.localization().getString("richpages.widget.plan.workItemsBoard.descriptionHtml");
    }

    @Override
    @NotNull
    public ReadOnlyStrictMap<String, RichPageParameter> getParametersDefinition(@NotNull ParameterFactory factory) {
        // Builds the map from parameter key to definition. The plan entry is marked as a
        // dependency source, and the status and role enumerations are marked as dependency
        // targets.
        StrictMap<String, RichPageParameter> parameters = new StrictMapImpl<>();

        final String planParameterTitle = getPlanParameterTitle(factory.context().localization());

        // The plan selector accepts only the Plan prototype and defaults to the current plan. Its
        // default query excludes plans that have a finishedOn value and has the current scope
        // added. It sorts by dueDate and then by created.
        parameters.put("plan",
                       factory.objectSelector(planParameterTitle)
                               .allowedPrototypes(PrototypeEnum.Plan)
                               .dependencySource(true)
                               .current()
                               .addCurrentScopeToDefaultQuery(true)
                               .defaultQuery("*:* AND NOT HAS_VALUE:finishedOn")
                               .defaultSort("dueDate created")
                               .build()
        );

        parameters.put(columnsParameter, createColumnsParameter(factory));

        parameters.put(rolesParameter, createRolesParameter(factory));

        parameters.put(compactStatusesParameter, createCompactStatusesParameter(factory));

        return parameters;
    }

    @NotNull
    private MultiParameter<CompositeParameter> createColumnsParameter(@NotNull ParameterFactory factory) {
        SharedLocalization localization = factory.context().localization();
        // Each column is a composite of a free-text title and a multi-valued status enumeration.
        // The multi wrapper lets the author add as many columns as needed.
        CompositeParameter composite =
                factory.composite(localization.getString("richpages.widget.plan.workItemsBoard.parameters.column"))
                .add(columnTitleParameter, factory.string(localization.getString("richpages.widget.plan.workItemsBoard.parameters.columnTitle")).build())
                .add(columnStatusesParameter, factory.enumeration(localization.getString("richpages.widget.plan.workItemsBoard.parameters.columnStatuses"), "status")
                        .dependencyTarget(true)
                        .allowMultipleValues(true)
                        .build())
                .build();
        // The columns key holds this multi parameter, and each entry's title and statuses are
        // reached under columnTitle and columnStatuses.
        return factory.multi(localization.getString("richpages.widget.plan.workItemsBoard.parameters.columns"), composite).build();
    }

    @NotNull
    private EnumParameter createRolesParameter(@NotNull ParameterFactory factory) {
        // Link roles come from the wi-link-role enumeration. Several roles may be chosen, and
        // choosing none is also allowed, which the column statuses do not set.
        return factory.enumeration(factory.context().localization().getString("richpages.widget.plan.workItemsBoard.parameters.roles"), "wi-link-role")
                      .dependencyTarget(true)
                      .allowMultipleValues(true)
                      .allowNoValue(true)
                      .build();
    }

    @NotNull
    private EnumParameter createCompactStatusesParameter(@NotNull ParameterFactory factory) {
        // Statuses whose items are drawn in compact view. They follow the same rules as roles but
        // use the status enumeration, and an empty choice is allowed.
        return factory.enumeration(factory.context().localization().getString("richpages.widget.plan.workItemsBoard.parameters.compactStatuses"), "status")
                      .dependencyTarget(true)
                      .allowMultipleValues(true)
                      .allowNoValue(true)
                      .build();
    }

    @Override
    @NotNull
    public String renderHtml(@NotNull RichPageWidgetRenderingContext context) {
        // A new renderer is built for each call, so the widget keeps no rendering state between
        // pages.
        return new WorkItemsWidgetRenderer(context).render();
    }

    @Override
    public void processParameterDependencies(@NotNull RichPageWidgetDependenciesContext context) {
        // A new processor is likewise built for each dependency pass, with only the given context.
        new WorkItemsBoardWidgetDependenciesProcessor(context).process();
    }
}
