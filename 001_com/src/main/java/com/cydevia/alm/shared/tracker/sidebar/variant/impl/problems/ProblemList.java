/*
 * Renders variant problems as a vertical panel with one row per problem. Each row holds a severity
 * decorator followed by the message. updateProblems() rebuilds the panel from scratch on each
 * call. Problems are sorted by severity, then message, then affected feature ids, so the order
 * does not depend on the order of the input collection.
 */
package com.cydevia.alm.shared.tracker.sidebar.variant.impl.problems;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.variant.internal.VariantProblem;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictCollection;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.simple.SharedLabel;

import java.util.Collections;
import java.util.Comparator;

import org.jetbrains.annotations.NotNull;

class ProblemList {

    @NotNull
    private final UiContext context;

    @NotNull
    private final SharedPanel content;

    private final boolean withSeparator;

    public ProblemList(@NotNull UiContext context, boolean withSeparator) {
        this.context = context;
        this.withSeparator = withSeparator;
        content = context.create().composite().verticalPanel().addStyleName("cydevia-variants-problemList");
    }

    public void updateProblems(@NotNull ReadOnlyStrictCollection<VariantProblem> problems) {
        StrictListImpl<VariantProblem> sortedProblems = new StrictListImpl<>(problems);
        // Enum compareTo compares ordinals, so the negation puts severities in reverse order of
        // their declaration in VariantProblem.Severity.
        Collections.sort(sortedProblems.asList(), new Comparator<VariantProblem>() {

            @Override
            public int compare(VariantProblem o1, VariantProblem o2) {
                // sort severity first...
                int result = -o1.getSeverity().compareTo(o2.getSeverity());
                if (result != 0) {
                    return result;
                }

                // When two problems have equal severity, their messages decide the order, compared
                // as case-sensitive strings.
                result = o1.getMessage().compareTo(o2.getMessage());
                if (result != 0) {
                    return result;
                }

                //id last
                return o1.getAffectedFeatureIds().toString().compareTo(o2.getAffectedFeatureIds().toString());
            }

        });

        // Old rows are removed first, so an empty input leaves an empty panel.
        content.removeAll();
        if (!sortedProblems.isEmpty()) {

            VariantProblem last = sortedProblems.getLast();
            for (VariantProblem problem : sortedProblems) {
                // The decorator label has no text; its look comes only from the severity's
                // decoratorStyle, such as "cydevia-variants-problemDecoration error".
                SharedPanel problemItem = context.create().composite().horizontalPanel().verticalAlignment().top()
                        .addStyleName("cydevia-variants-problemList-item")
                        .add(context.create().simple().labelInline(null)
                                .setStylePrimaryName(ProblemType.fromSeverity(problem.getSeverity()).decoratorStyle))
                        .add(context.create().simple().label(problem.getMessage()));

                content.add(problemItem);

                // Compared by reference, so no separator follows the last row. For three problems
                // this gives item, separator, item, separator, item.
                if (withSeparator && problem != last) {
                    SharedLabel separator = context.create().simple().label("")
                            .setStylePrimaryName("cydevia-TestRunPlanning-selectedWIsPanelSeparator");
                    content.add(separator);
                    content.setSize(separator, "100%");
                }
            }
        }
    }

    @NotNull
    public SharedWidget<?> getUiProxy() {
        return content;
    }
}
