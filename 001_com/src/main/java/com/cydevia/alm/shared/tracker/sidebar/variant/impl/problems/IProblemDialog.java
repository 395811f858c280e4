/*
 * Defines what a problem dialog offers: replacing its list of variant problems, setting its title,
 * and showing it relative to a widget.
 */
package com.cydevia.alm.shared.tracker.sidebar.variant.impl.problems;

import com.cydevia.alm.shared.api.model.variant.internal.VariantProblem;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictCollection;
import com.cydevia.alm.shared.widget.SharedWidget;

import org.jetbrains.annotations.NotNull;

interface IProblemDialog {

    void updateProblems(@NotNull ReadOnlyStrictCollection<VariantProblem> problems);

    /**
     * The reference widget may be ignored; the proxy in this package does not use it.
     */
    void show(@NotNull SharedWidget<?> referenceItem);

    void setTitle(@NotNull String title);
}
