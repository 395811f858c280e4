/*
 * Stands in for the shared dialog on behalf of one link or button. It remembers its own title and
 * problems and forwards each change to the controller. The controller displays them only while
 * this proxy is the active one.
 */
package com.cydevia.alm.shared.tracker.sidebar.variant.impl.problems;

import com.cydevia.alm.shared.api.model.variant.internal.VariantProblem;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictCollection;
import com.cydevia.alm.shared.widget.SharedWidget;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class ProblemDialogProxy implements IProblemDialog {

    @NotNull
    private final ProblemDialogController controller;
    @Nullable
    private ReadOnlyStrictCollection<VariantProblem> problems;
    @Nullable
    private String title;

    public ProblemDialogProxy(@NotNull ProblemDialogController controller) {
        this.controller = controller;
    }

    @Override
    public void updateProblems(@NotNull ReadOnlyStrictCollection<VariantProblem> problems) {
        this.problems = problems;
        controller.update(this);
    }

    @Override
    public void show(@NotNull SharedWidget<?> reference) {
        controller.show(this);
    }

    @Override
    public void setTitle(@NotNull String title) {
        this.title = title;
        controller.update(this);
    }

    @Nullable
    public ReadOnlyStrictCollection<VariantProblem> getProblems() {
        return problems;
    }

    @Nullable
    public String getTitle() {
        return title;
    }
}
