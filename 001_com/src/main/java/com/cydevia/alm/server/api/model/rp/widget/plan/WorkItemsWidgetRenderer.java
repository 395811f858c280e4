/*
 * Renders the work-items board widget for a plan. The superclass constructor supplies the plan.
 * This constructor then checks that the column titles in the "columns" parameter are unique. On
 * the first repeated title it reports a warning and leaves the configuration null, so render()
 * outputs nothing. Otherwise the inner Configuration copies column titles with their status ids,
 * plus the role and compact-status ids, keeping parameter order. render() hands that configuration
 * to WorkItemsBoardRenderer and inserts the HTML it returns.
 */
package com.cydevia.alm.server.api.model.rp.widget.plan;

import com.cydevia.alm.shared.api.model.eo.EnumOption;
import com.cydevia.alm.shared.api.model.plan.internal.InternalPlan;
import com.cydevia.alm.shared.api.model.rp.parameter.CompositeParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.EnumParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.MultiParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.StringParameter;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetCommonContext;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.ui.server.wiki.plan.board.WorkItemsBoardConfiguration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

class WorkItemsWidgetRenderer extends AbstractPlanWidgetRenderer {
    private WorkItemsBoardConfiguration configuration;

    public WorkItemsWidgetRenderer(@NotNull RichPageWidgetCommonContext context) {
        super(context);
        // Without a plan the configuration stays null, and render() adds nothing to the builder.
        if (plan == null) {
            return;
        }

        MultiParameter<CompositeParameter> columnsParameter = (MultiParameter<CompositeParameter>) context.parameter("columns");

        // The set is used only to find repeated titles; its insertion order is not read.
        LinkedHashSet<String> columnTitles = new LinkedHashSet<>();
        ImmutableStrictList<CompositeParameter> columns = columnsParameter.get();

        for (int i = 0; i < columns.size(); i++) {
            CompositeParameter compositeParameter = columns.get(i);
            StringParameter columnTitleParameter = (StringParameter) compositeParameter.get("columnTitle");
            String columnTitle = columnTitleParameter.value();
            // With titles "To Do", "Done", "To Do", index 2 repeats, so the warning gets "2" and
            // "To Do". The method then returns before a configuration is built.
            if (columnTitles.contains(columnTitle)) {
                reportWarning(localization.getString("richpages.widget.plan.workItemsBoard.validation.notUniqueColumnTitle", new String[]{String.valueOf(i), columnTitle}));
                return;
            }
            columnTitles.add(columnTitle);
        }

        // Reached only when every title is distinct, so no column entry in the Configuration map
        // can overwrite another.
        configuration = new Configuration(columns);
    }

    @Override
    protected void render(@NotNull HtmlFragmentBuilder builder) {
        // The configuration is null when the plan is missing or a column title is repeated.
        if (configuration != null) {
            builder.html(new WorkItemsBoardRenderer(configuration).getResult());
        }
    }

    /**
     * Inner class, so it reads the outer renderer's plan and context at call time.
     */
    private class Configuration implements WorkItemsBoardConfiguration {
        @NotNull
        private final Map<String, List<String>> columns = new LinkedHashMap<>();
        @NotNull
        private final Set<String> roles = new LinkedHashSet<>();
        @NotNull
        private final Set<String> compactStatuses = new LinkedHashSet<>();

        public Configuration(@NotNull ImmutableStrictList<CompositeParameter> columns) {
            for (CompositeParameter compositeParameter : columns) {
                StringParameter columnTitleParameter = (StringParameter) compositeParameter.get("columnTitle");
                EnumParameter statuses = (EnumParameter) compositeParameter.get("columnStatuses");
                // Each column gets a fresh list, so the status ids keep their option order and any
                // repeats.
                this.columns.put(columnTitleParameter.value(), initSet(statuses, new ArrayList<>()));
            }
            EnumParameter roles = (EnumParameter) context.parameter("roles");
            initSet(roles, this.roles);

            EnumParameter compactStatuses = (EnumParameter) context.parameter("compactStatuses");
            initSet(compactStatuses, this.compactStatuses);
        }

        @NotNull
        private <T extends Collection<String>> T initSet(@NotNull EnumParameter roles, @NotNull T set) {
            for (EnumOption enumOption : roles.values()) {
                set.add(enumOption.id());
            }
            return set;
        }

        @Override
        @NotNull
        public InternalPlan getPlan() {
            return plan;
        }

        @Override
        @NotNull
        public Map<String, List<String>> getColumns() {
            return columns;
        }

        @Override
        @NotNull
        public Set<String> getRoles() {
            return roles;
        }

        @Override
        @NotNull
        public Set<String> getCompactStatuses() {
            return compactStatuses;
        }

        @Override
        public boolean isForPdf() {
            return context.target().isPdf();
        }

        @Override
        @NotNull
        public HtmlFragmentBuilder createBuilder() {
            // Creates a new builder from the widget context on each call.
            return context.createHtmlFragmentBuilder();
        }
    }
}
