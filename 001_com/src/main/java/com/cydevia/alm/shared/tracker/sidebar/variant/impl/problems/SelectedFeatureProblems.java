/*
 * Builds the sidebar panel that shows the problems of the currently selected features. The panel
 * has a header, a clipped list with a fade gradient, and a button that opens the shared dialog
 * with all of those problems. updateSelection() recomputes the problems from the selected URIs and
 * pushes them both to the inline list and to the dialog proxy, then calls resize(). A resize
 * handler on the outer panel also calls resize(), which keeps the list inside the available height
 * and shows the gradient only when content is clipped.
 */
package com.cydevia.alm.shared.tracker.sidebar.variant.impl.problems;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.variant.internal.VariantProblem;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictCollection;
import com.cydevia.alm.shared.api.utils.collections.StrictCollection;
import com.cydevia.alm.shared.api.utils.collections.StrictHashSet;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedCompositeFactory;
import com.cydevia.alm.shared.widget.composite.SharedCompositePanel;
import com.cydevia.alm.shared.widget.composite.SharedDockLayoutPanel;
import com.cydevia.alm.shared.widget.composite.SharedSimplePanel;
import com.cydevia.alm.shared.widget.simple.SharedLabel;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SelectedFeatureProblems {

    /**
     * Debug id of the show-all button, derived from the class name so it is unique.
     */
    public static final String SHOW_ALL_ID = SelectedFeatureProblems.class.getName() + ".showAll";

    @NotNull
    private final UiContext context;

    @NotNull
    private final VariantProblemsModel problemModel;

    @NotNull
    private final SharedLabel label;

    @NotNull
    private final SharedWidget button;

    @NotNull
    private ProblemList problems;

    @NotNull
    private SharedWidget mainPanel;

    @NotNull
    private SharedWidget problemList;

    @NotNull
    private SharedDockLayoutPanel dockPanel;

    /**
     * Set inside createFeaturesButton(); updateSelection() writes to it, so the button must be
     * created before the first selection update.
     */
    private IProblemDialog allFeatureDialog;

    @NotNull
    private final SharedSimplePanel gradient;

    @NotNull
    private final SharedWidget<?> problemsWidget;

    SelectedFeatureProblems(@NotNull UiContext context, @NotNull VariantProblemsModel problemModel, @Nullable final Set<String> selectedItemUris, @NotNull ProblemDialogController dialogController) {
        this.context = context;
        this.problemModel = problemModel;
        label = context.create().simple().label(null);
        // Must run before updateSelection() at the end of the constructor, because it creates
        // allFeatureDialog.
        button = createFeaturesButton(dialogController);

        // Built without separators, unlike lists built with the flag set.
        problems = new ProblemList(context, false);

        SharedCompositeFactory composite = context.create().composite();
        dockPanel = composite.dockLayoutPanel();
        // The header takes a fixed north strip of size 35, and the rest goes to the center.
        dockPanel.addNorth(createHeader(), 35);
        problemsWidget = problems.getUiProxy();
        // The flow panel clips the list; resize() sets its maxHeight so overflow is hidden instead
        // of pushing the button out.
        problemList = composite.flowPanel().add(problemsWidget).setOverflowHidden(problemsWidget);
        gradient = composite.simplePanel().setStylePrimaryName("cydevia-WorkItemsBoardMacro-gradient");
        final SharedCompositePanel problemsWithGradient = composite.flowPanel().addStyleName("cydevia-variants-featureProblems").add(problemList).add(gradient);

        dockPanel.setCenter(composite.flowPanel().add(problemsWithGradient).add(button));

        // Calls resize() whenever the outer panel changes size, so the clip height follows the
        // sidebar height.
        mainPanel = composite.resizeLayoutPanel().setContent(dockPanel).addResizeHandler(new Runnable() {

            @Override
            public void run() {
                resize();
            }
        });

        // Fills the label, the list, the dialog title and the button visibility for the initial
        // selection.
        updateSelection(selectedItemUris);
    }

    public void setVisible(boolean visible) {
        dockPanel.setVisible(visible);
    }

    @NotNull
    private SharedCompositePanel createHeader() {
        return context.create().composite().flowPanel()
                .add(context.create().composite().flowPanel().addStyleName("cydevia-variants-featureProblems-header").add(label)
                        .add(context.create().simple().label(null).addStyleName("separator")));
    }

    @NotNull
    private SharedCompositePanel createFeaturesButton(@NotNull ProblemDialogController dialogController) {
        final SharedButton button = context.create().button().inline().setLabel(context.localization().getString("variants.sidebar.showAllProblems"))
                .ensureDebugId(SHOW_ALL_ID);
        allFeatureDialog = new ProblemDialogProxy(dialogController);
        button.addClickHandler(new SharedEventHandler() {

            @Override
            public void handle(@Nullable SharedEvent event) {
                allFeatureDialog.show(button);
            }

        });
        return context.create().composite().flowPanel().add(button).addStyleName("cydevia-variants-problemLink").addStyleName("showAll");
    }

    /**
     * A null and an empty set are handled the same way. The label is cleared, the dialog title
     * counts 0 features, and no problems are shown.
     */
    public void updateSelection(@Nullable final Set<String> selectedItemUris) {
        final ReadOnlyStrictCollection<VariantProblem> problemsForSelection;
        if (selectedItemUris != null && !selectedItemUris.isEmpty()) {
            if (selectedItemUris.size() == 1) {
                // With one URI the header shows the feature id taken from that URI. The dialog
                // title names the same id.
                String featureId = JSWorkItem.getIDFromSubteraURI(selectedItemUris.iterator().next());
                this.label.setLabel(featureId);
                allFeatureDialog.setTitle(context.localization().getString("variants.problemPopup.feauture.problem", featureId));
                problemsForSelection = getProblemsForSelection(selectedItemUris);
            } else {
                // With several URIs the header and the dialog title show only the count, for
                // example "3" for three selected features.
                this.label.setLabel(context.localization().getString("variants.sidebar.feauture.header", String.valueOf(selectedItemUris.size())));
                allFeatureDialog.setTitle(context.localization().getString("variants.problemPopup.feautures.problem", String.valueOf(selectedItemUris.size())));
                problemsForSelection = getProblemsForSelection(selectedItemUris);
            }
        } else {
            this.label.setLabel("");
            allFeatureDialog.setTitle(context.localization().getString("variants.problemPopup.feautures.problem", String.valueOf(0)));
            problemsForSelection = ImmutableStrictList.EMPTY;
        }
        // Goes through the proxy, so an open dialog refreshes only if this panel's proxy opened it
        // last.
        allFeatureDialog.updateProblems(problemsForSelection);
        problems.updateProblems(problemsForSelection);
        // The show-all button appears only when the selection has at least one problem.
        button.setVisible(!problemsForSelection.isEmpty());

        // The list height changed, so the clipping and gradient are recomputed.
        resize();
    }

    @NotNull
    public SharedWidget<?> getWidget() {
        return mainPanel;
    }

    @NotNull
    private ReadOnlyStrictCollection<VariantProblem> getProblemsForSelection(@Nullable Set<String> selectedItemUris) {
        // A hash set, so a problem reported for two selected features is listed once, if the two
        // problem objects are equal.
        StrictCollection<VariantProblem> result = new StrictHashSet<VariantProblem>();
        if (selectedItemUris != null) {
            for (String uri : selectedItemUris) {
                result.addAll(problemModel.getProblemsByFeature(uri));
            }
        }
        return result;
    }

    private void resize() {
        // Reserves 75 pixels of the panel's client height. For example, a client height of 300
        // gives a 225px list limit.
        final int newListHeight = mainPanel.getClientHeight() - 65 - 10;
        // When the panel is 75px or less, the old maxHeight is kept rather than set to zero or
        // below.
        if (newListHeight > 0) {
            problemList.setStyleProperty("maxHeight", newListHeight + "px");
        }
        // The gradient shows only when the list content is taller than the allowed height. With a
        // 225 limit and 400px of content it shows; with 200px it hides.
        gradient.setVisible(newListHeight < problemsWidget.getOffsetHeight());
    }
}
