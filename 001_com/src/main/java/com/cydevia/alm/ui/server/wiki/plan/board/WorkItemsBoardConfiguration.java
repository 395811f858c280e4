/*
 * Describes what a work-items board reads when it renders: the plan, a map of column keys to
 * string lists, the role and compact-status sets, whether output is for PDF, and a factory for
 * HTML builders.
 */
package com.cydevia.alm.ui.server.wiki.plan.board;

import com.cydevia.alm.shared.api.model.plan.internal.InternalPlan;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public interface WorkItemsBoardConfiguration {

    @NotNull
    InternalPlan getPlan();

    @NotNull
    Map<String, List<String>> getColumns();

    @NotNull
    Set<String> getRoles();

    @NotNull
    Set<String> getCompactStatuses();

    boolean isForPdf();

    @NotNull
    HtmlFragmentBuilder createBuilder();

}
