/*
 * Shows a count and a clickable link for the problems of one severity, and the link opens the
 * shared dialog with those problems. setProblems() keeps only problems of this category's
 * severity. It refreshes the view if one exists. getUiProxy() builds the view once on first use,
 * and the view wires its own dialog proxy to the controller it is given. The title passed in is
 * inserted into the dialog's localized heading.
 */
package com.cydevia.alm.shared.tracker.sidebar.variant.impl.problems;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.variant.internal.VariantProblem;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictCollection;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.simple.SharedLabel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class VariantProblemCategory {

    /**
     * Prefix of the link's debug id; the enum constant name is appended, as in
     * "problemLink-WARNING".
     */
    public static final String PROBLEM_LINK_ID = "problemLink-";
    private View view;
    private ProblemType problemType;
    private ReadOnlyStrictCollection<VariantProblem> problems;
    @NotNull
    private final String title;

    VariantProblemCategory(@NotNull ReadOnlyStrictCollection<VariantProblem> problems, @NotNull String title) {
        this.problems = problems;
        this.title = title;
    }

    public VariantProblemCategory(@NotNull ProblemType problemType, @NotNull String title) {
        this.problemType = problemType;
        this.title = title;
    }

    /**
     * Filtering runs on every call, so callers can pass the full problem set for all severities.
     */
    public void setProblems(@NotNull ReadOnlyStrictCollection<VariantProblem> problems) {
        this.problems = filter(problems);
        if (view != null) {
            view.updateProblems();
        }
    }

    @NotNull
    private StrictList<VariantProblem> filter(@NotNull ReadOnlyStrictCollection<VariantProblem> problems) {
        StrictList<VariantProblem> filteredProblems = new StrictListImpl<VariantProblem>();
        for (VariantProblem problem : problems) {
            // Keeps only exact severity matches. For input with two errors and one warning, an
            // ERROR category keeps the two errors.
            if (problemType.severity == problem.getSeverity()) {
                filteredProblems.add(problem);
            }
        }
        return filteredProblems;
    }

    @NotNull
    public SharedWidget<?> getUiProxy(@NotNull UiContext context, @NotNull ProblemDialogController dialogController) {
        // The view is built once. Later calls return the same container and ignore the context and
        // controller passed in.
        if (view == null) {
            view = new View(context, dialogController);
        }
        return view.container;
    }

    private class View {

        @NotNull
        private final UiContext context;
        @NotNull
        private SharedPanel container;

        @NotNull
        private final SharedLabel countLabel;

        @NotNull
        private final IProblemDialog problemDialog;

        private View(@NotNull final UiContext context, @NotNull ProblemDialogController dialogController) {
            this.context = context;
            // The count label and link are stacked centered in a vertical panel, and that panel
            // sits bottom-aligned in this container.
            this.container = context.create().composite().horizontalPanel().verticalAlignment().bottom();
            SharedPanel verticalPanel = context.create().composite().verticalPanel().horizontalAlignment().center();
            countLabel = context.create().simple().label(null);
            updateProblems();
            countLabel.setStylePrimaryName("cydevia-variants-problemCount").addStyleName(problemType.style);
            verticalPanel.add(countLabel);

            final SharedButton button = context.create().button().inline().setLabel(getLabel()).addStyleName("cydevia-variants-problemLink").addStyleName(problemType.style)
                    .ensureDebugId(PROBLEM_LINK_ID + problemType.toString());
            // The decorator label has no text and is styled like the rows of the problem list,
            // followed by the link button.
            final SharedPanel textPanel = context.create().composite().horizontalPanel()
                    .add(context.create().simple().labelInline(null).setStylePrimaryName(problemType.decoratorStyle)).add(button);

            problemDialog = new ProblemDialogProxy(dialogController);
            // The title is fixed when the view is built; only the problems change later.
            problemDialog.setTitle(getDialogTitle());

            button.addClickHandler(new SharedEventHandler() {

                @Override
                public void handle(@Nullable SharedEvent event) {
                    problemDialog.show(button);
                }
            });
            verticalPanel.add(textPanel);
            container.add(verticalPanel);
        }

        /**
         * With no problems set, the count shows "0" and the dialog proxy is left unchanged.
         * Otherwise the count becomes the filtered size and the proxy receives the same list.
         */
        private void updateProblems() {
            if (problems == null) {
                countLabel.setLabel("0");
            } else {
                countLabel.setLabel(String.valueOf(problems.size()));
                problemDialog.updateProblems(problems);
            }
        }

        @NotNull
        private String getLabel() {
            // Each problem type has its own localization key for the link text. The default branch
            // throws only for a type added without a case here.
            switch (problemType) {
            case ERROR:
                return context.localization().getString("variants.sidebar.label.summary.error");
            case WARNING:
                return context.localization().getString("variants.sidebar.label.summary.warning");
            case INFO:
                return context.localization().getString("variants.sidebar.label.summary.info");
            default:
                throw new IllegalArgumentException("Invalid problem type " + problemType);
            }
        }

        @NotNull
        private String getDialogTitle() {
            // Like getLabel(), but the key takes the category title as its argument.
            switch (problemType) {
            case ERROR:
                return context.localization().getString("variants.problemPopup.title.error", title);
            case WARNING:
                return context.localization().getString("variants.problemPopup.title.warning", title);
            case INFO:
                return context.localization().getString("variants.problemPopup.title.info", title);
            default:
                throw new IllegalArgumentException("Invalid problem type " + problemType);
            }
        }

    }
}
