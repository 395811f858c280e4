/*
 * Parses the parameters of the workitems-board macro and exposes them through
 * WorkItemsBoardConfiguration. The constructor creates one typed parameter per setting through the
 * inherited parameter factory and adds each to the inherited parameters list; the getters then
 * read the parsed values. The plan is required and is looked up as the default parameter. Columns
 * are a required string-to-list map, while roles and compact statuses use the optional list
 * factory with an empty-list argument.
 */
package com.cydevia.alm.ui.server.wiki.plan.board;

import com.cydevia.alm.server.ServerUiContext;
import com.cydevia.alm.shared.api.model.plan.internal.InternalPlan;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.ui.server.wiki.macro.AbstractMacroParameters;
import com.cydevia.alm.ui.server.wiki.macro.MacroContext;
import com.cydevia.alm.ui.server.wiki.macro.PlainMacro;
import com.cydevia.alm.ui.server.wiki.macro.PlainMacroParameter;
import com.cydevia.alm.ui.server.wiki.macro.parameters.MacroParameter;
import com.cydevia.alm.ui.server.wiki.macro.parameters.PlanParameterRequired;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WorkItemsBoardParameters extends AbstractMacroParameters implements WorkItemsBoardConfiguration {

    @NotNull
    public static final String MACRO_ID = "workitems-board";

    @NotNull
    private final PlanParameterRequired planParameter;
    @NotNull
    private final MacroParameter<List<String>> rolesParameter;
    @NotNull
    private final MacroParameter<List<String>> compactStatusesParameter;
    @NotNull
    private final MacroParameter<Map<String, List<String>>> columnsParameter;

    public WorkItemsBoardParameters(@NotNull final MacroContext context,
                                    @NotNull final PlainMacro plainMacro) {

        super(context, plainMacro);

        // The plan is fetched with getDefaultParameter under the name "plan", the same name that
        // getDefaultParameterTwinName returns.
        this.parameters.add(this.planParameter = this.parameterFactory.planParameterRequired(
                this.parametersAccessor.getDefaultParameter("plan"),
                true));

        final PlainMacroParameter columnsPlainParameter = this.parametersAccessor.getParameter("columns");
        this.columnsParameter = this.parameterFactory.stringToStringListParameterRequired(columnsPlainParameter);
        this.parameters.add(this.columnsParameter);

        final PlainMacroParameter rolesPlainParameter = this.parametersAccessor.getParameter("roles");
        // Unlike plan and columns, roles and compact-statuses use the non-required list factory,
        // with Collections.emptyList() as its last argument.
        this.rolesParameter = this.parameterFactory.stringListParameter(rolesPlainParameter, null, Collections.emptyList());
        this.parameters.add(this.rolesParameter);

        final PlainMacroParameter compactPlainParameter = this.parametersAccessor.getParameter("compact-statuses");
        this.compactStatusesParameter = this.parameterFactory.stringListParameter(compactPlainParameter, null, Collections.emptyList());
        this.parameters.add(this.compactStatusesParameter);
    }

    @Nullable
    @Override
    protected String getDefaultParameterTwinName() {
        return "plan";
    }

    @NotNull
    @Override
    public InternalPlan getPlan() {
        return this.planParameter.getNewApi();
    }

    @NotNull
    @Override
    public Map<String, List<String>> getColumns() {
        // No copy is made here, unlike the role and status getters.
        return ObjectUtils.notNull(this.columnsParameter.getValue());
    }

    @NotNull
    @Override
    public Set<String> getRoles() {
        // Copies the list into a new HashSet on each call, which drops duplicate entries and
        // leaves the parameter's value untouched when callers change the set.
        return new HashSet<>(ObjectUtils.notNull(this.rolesParameter.getValue()));
    }

    @NotNull
    @Override
    public Set<String> getCompactStatuses() {
        return new HashSet<>(ObjectUtils.notNull(this.compactStatusesParameter.getValue()));
    }

    @Override
    public boolean isForPdf() {
        return this.context.isInPdfMode();
    }

    @NotNull
    @Override
    public HtmlFragmentBuilder createBuilder() {
        // Builds a new frame builder on each call through the ServerUiContext singleton, not
        // through the macro context.
        return ServerUiContext.getInstance().createHtmlFragmentBuilderFor().forFrame();
    }

}
