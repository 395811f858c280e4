/*
 * Shows a variant's problems in a non-modal, resizable dialog that opens next to a reference
 * widget. A ProblemList supplies the scrollable content. updateProblems passes new problems to
 * that list, while show, close, setTitle and isShown act on the dock dialog, so the list can be
 * refreshed whether or not the dialog is open.
 */
package com.cydevia.alm.shared.tracker.sidebar.variant.impl.problems;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.variant.internal.VariantProblem;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictCollection;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedCompositeFactory;
import com.cydevia.alm.shared.widget.composite.SharedDockLayoutDialog;
import com.cydevia.alm.shared.widget.composite.SharedScrollPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class VariantProblemDialog implements IProblemDialog{
	public static final String PROBLEM_LINK_ID = "problemLink-";
	@NotNull private final ProblemList problemList;
    @NotNull private final SharedDockLayoutDialog dialog;

    public VariantProblemDialog(@NotNull UiContext context, @NotNull String subtitle) {
        problemList = new ProblemList(context, true);
        SharedCompositeFactory compositeFactory = context.create().composite();

        final SharedScrollPanel scrollPanel = compositeFactory.scroll();
        scrollPanel.setVerticalScrollbarCanBeVisible(true);
        scrollPanel.setHeight(130);
        // The list's widget is set once as the scroll content, so later updates to problemList
        // appear here without replacing the content.
        scrollPanel.setContent(problemList.getUiProxy());

        dialog = compositeFactory.dockLayoutDialog(700, 250, true);
        dialog.setHeaderHeight(30);
        dialog.title(subtitle);
        dialog.setModal(false);
        
        // On every resize the scroll area is kept 120 pixels shorter than the dialog's client
        // area; a client height of 400 gives a 280-pixel list.
        dialog.setResizeHandler(new SharedEventHandler() {
			@Override
			public void handle(@Nullable SharedEvent event) {
				scrollPanel.setHeight(dialog.getClientHeight() - 120);
			}
        });
        
        dialog.setContent(scrollPanel);
    }

    @Override
    public void updateProblems(@NotNull ReadOnlyStrictCollection<VariantProblem> problems) {
        problemList.updateProblems(problems);
    }

    @Override
    public void show(@NotNull SharedWidget<?> reference) {
        dialog.show(reference);
    }

    public void close() {
        dialog.close();
    }

    @Override
    public void setTitle(@NotNull String title) {
        dialog.title(title);
    }

	public boolean isShown() {
		return dialog.isShown();
	}
}
