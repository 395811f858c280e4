/*
 * Several proxies share one problem dialog, and this class decides which proxy's title and
 * problems it shows. The proxy passed to show() becomes the active one, and the dialog is pushed
 * that proxy's title and problems. A later update(proxy) refreshes the dialog only when that proxy
 * is still active and the dialog is open. The dialog is built on the first show() and reused after
 * that, and close() clears the active proxy so later updates are ignored.
 */
package com.cydevia.alm.shared.tracker.sidebar.variant.impl.problems;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.variant.internal.VariantProblem;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictCollection;
import com.cydevia.alm.shared.widget.SharedWidget;

import org.jetbrains.annotations.NotNull;

class ProblemDialogController {

    private ProblemDialogProxy active;
    private VariantProblemDialog dialog;
    @NotNull
    private final SharedWidget referenceWidget;
    @NotNull
    private final UiContext context;

    public ProblemDialogController(@NotNull UiContext context, @NotNull SharedWidget referenceItem) {
        this.context = context;
        referenceWidget = referenceItem;
    }

    public void show(@NotNull ProblemDialogProxy proxy) {
        if (dialog == null) {
            // On the first show the dialog takes that proxy's title; each later show reuses the
            // same dialog, and update() replaces its title.
            dialog = new VariantProblemDialog(context, getTitle(proxy));
        }
        active = proxy;
        // Runs before the dialog opens, so it opens with the new proxy's content. Throws
        // IllegalStateException if the proxy has no title or problems yet.
        update();
        // When the dialog is already open, clicking another proxy's link only swaps its content
        // and does not show it a second time.
        if (!dialog.isShown()) {
            dialog.show(referenceWidget);
        }
    }

    public void close() {
        if (dialog != null) {
            dialog.close();
        }
        active = null;
    }

    @NotNull
    private ReadOnlyStrictCollection<VariantProblem> getProblems(@NotNull ProblemDialogProxy proxy) {
        ReadOnlyStrictCollection<VariantProblem> problems = proxy.getProblems();
        if (problems == null) {
            throw new IllegalStateException("Tried to show dialog without problems.");
        }
        return problems;
    }

    @NotNull
    private String getTitle(@NotNull ProblemDialogProxy proxy) {
        String title = proxy.getTitle();
        if (title == null) {
            throw new IllegalStateException("Tried to show dialog without title.");
        }
        return title;
    }

    private void update() {
        dialog.setTitle(getTitle(active));
        dialog.updateProblems(getProblems(active));
    }

    public void update(@NotNull ProblemDialogProxy proxy) {
        // Compares by reference, so only the exact proxy last passed to show() can refresh the
        // dialog. Updates while the dialog is hidden are kept in the proxy and pushed on its next
        // show().
        if (active == proxy && dialog != null && dialog.isShown()) {
            update();
        }
    }
}
