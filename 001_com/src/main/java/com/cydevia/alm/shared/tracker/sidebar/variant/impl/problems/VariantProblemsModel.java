/*
 * Groups a variant's validation problems by affected feature and drives the sidebar panel that
 * shows them. updateVariantDescription rebuilds the per-feature index, and getProblemsByFeature
 * reads it for a feature URI. The inner View is created lazily by getUiProxy and fills itself only
 * once a title has been supplied through initialize. The title and the selected item URIs are kept
 * in fields, so values set before the view exists are applied when it is built. Each state change
 * ends by pushing to the view when one exists.
 */
package com.cydevia.alm.shared.tracker.sidebar.variant.impl.problems;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.variant.internal.VariantDescriptionModel;
import com.cydevia.alm.shared.api.model.variant.internal.VariantProblem;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictCollection;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedCompositePanel;
import com.cydevia.alm.shared.widget.composite.SharedDockLayoutPanel;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanelStyle;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class VariantProblemsModel {
    @NotNull public final static String CONTENT_ID = VariantProblemsModel.class.getName() + ".content";
	public final static String SHOW_ALL_ID = VariantProblemsModel.class.getName() + ".showAll";

    @NotNull private final String variantId;
    private String variantTitle;
    /**
     * Keys are the feature IDs listed by each problem, not URIs; each list holds every problem
     * that affects that feature.
     */
    @NotNull private StrictMap<String, StrictListImpl<VariantProblem>> problemsByFeature = new StrictMapImpl<>();
    /**
     * Null means no variant description is set; the view then shows a not-found label instead of
     * problem details.
     */
    private ReadOnlyStrictCollection<VariantProblem> problems;
    @Nullable private Set<String> selectedItemUris;
    private View view;

    public VariantProblemsModel(@NotNull String variantId) {
        this.variantId = variantId;
    }

    @NotNull
    public ReadOnlyStrictList<VariantProblem> getProblemsByFeature(@NotNull String featureUri) {
        // Callers pass a URI, which is converted to the ID form used as the map key. Unknown
        // features get the shared empty list rather than null.
        StrictList<VariantProblem> problems = problemsByFeature.get(JSWorkItem.getIDFromSubteraURI(featureUri));
        return problems == null ? ImmutableStrictList.EMPTY : problems;
    }

    public void updateVariantDescription(@Nullable VariantDescriptionModel variantDescriptionModel) {
        // Both are reset first, so a null description leaves no stale problems behind.
        problems = null;
        problemsByFeature.clear();

        if (variantDescriptionModel != null) {
            problems = variantDescriptionModel.getProblems();

            for (VariantProblem problem : problems) {
                // A problem that affects several features is added to each of their lists, so the
                // same instance can appear in several lists.
                for (String featureId : problem.getAffectedFeatureIds()) {
                    StrictListImpl<VariantProblem> problemsForFeature = problemsByFeature.get(featureId);

                    if (problemsForFeature == null) {
                        problemsForFeature = new StrictListImpl<>();
                        problemsByFeature.put(featureId, problemsForFeature);
                    }

                    problemsForFeature.add(problem);
                }
            }

            Collection<StrictListImpl<VariantProblem>> values = problemsByFeature.values();

            // This loop variable shadows the field; inside the loop, problems is one feature's
            // list, not the full collection.
            for (StrictListImpl<VariantProblem> problems : values) {
                Collections.sort(problems.asList(), new Comparator<VariantProblem>() {
                    public int compare(VariantProblem o1, VariantProblem o2) {
                        // Negating compareTo reverses the natural order, so the severity that
                        // compares greatest comes first in each list.
                        return -o1.getSeverity().compareTo(o2.getSeverity());
                    }
                });
            }
        }

        // The view is refreshed only after the index is fully built and sorted.
        if (view != null) {
            view.updateProblems();
        }
    }

    /**
     * The title is stored so getUiProxy can apply it if the view is built later. An already
     * initialized view ignores a second title because View.initialize runs only once.
     */
    public void initialize(@NotNull String variantTitle) {
        this.variantTitle = variantTitle;

        if (view != null) {
            view.initialize(variantTitle);
        }
    }

    @NotNull
    public SharedWidget<?> getUiProxy(@NotNull UiContext context) {
        // The view is built on the first call only; the context passed on later calls is not used.
        if (view == null) {
            view = new View(context);

            if (variantTitle != null) {
                view.initialize(variantTitle);
            }
        }

        return view.problemsPanel;
    }

    /**
     * Returns null until getUiProxy has built the view.
     */
    @Nullable
    public SharedRpcAwarePanel getProblemsPanel() {
        if (view == null) {
            return null;
        }

        return view.problemsPanel;
    }

    /**
     * The selection is kept even without a view so that View.initialize can pass it to
     * SelectedFeatureProblems. featureProblems stays null until the view is initialized, hence the
     * second check.
     */
    public void setSelectedItems(@Nullable Set<String> selectedItemUris) {
        this.selectedItemUris = selectedItemUris;

        if (view != null && view.featureProblems != null) {
            view.featureProblems.updateSelection(selectedItemUris);
        }
    }

    /**
     * Owns the sidebar widgets. Until initialize runs, the panel shows only its validating label
     * and updateProblems does nothing.
     */
    private class View {
        @NotNull private final UiContext context;
        @NotNull private final SharedRpcAwarePanel problemsPanel;
        private SharedWidget problemDetails;
        private SharedPanel statisticsPanel;
        private VariantProblemCategory errors;
        private VariantProblemCategory warnings;
        private VariantProblemCategory infos;
        private SelectedFeatureProblems featureProblems;
        private IProblemDialog allProblemDialog;
        @NotNull private final ProblemDialogController dialogController;
        private boolean isInitialized = false;

        private View(@NotNull UiContext context) {
            this.context = context;
            // The label set here is what the user sees until the first updateProblems call
            // replaces the panel content.
            this.problemsPanel = context.create().composite().rpcAwarePanel()
                    .setPanelStyle(SharedRpcAwarePanelStyle.Small_With_Label)
                    .setLabel(context.localization().getString("variants.sidebar.validating"));
            dialogController = new ProblemDialogController(context, problemsPanel);
        }

        /**
         * Order matters here: the three categories must exist before createProblemStatistics reads
         * them, and statisticsPanel and featureProblems must exist before createProblemDetails
         * places them.
         */
        private void initialize(@NotNull String variantTitle) {
            if (isInitialized) {
                return;
            }

            errors = new VariantProblemCategory(ProblemType.ERROR, variantTitle);
            warnings = new VariantProblemCategory(ProblemType.WARNING, variantTitle);
            infos = new VariantProblemCategory(ProblemType.INFO, variantTitle);
            statisticsPanel = createProblemStatistics();
            featureProblems = new SelectedFeatureProblems(context, VariantProblemsModel.this, selectedItemUris, dialogController);
            problemDetails = createProblemDetails();
            // allProblemDialog is assigned after the show-all button is built. This works because
            // the button's click handler reads the field only when it is clicked.
            allProblemDialog = new ProblemDialogProxy(dialogController);

            allProblemDialog.setTitle(context.localization().getString("variants.problemPopup.title.problem", new String[] { variantTitle }));
            // The flag is set before updateProblems, which returns early while it is false.
            isInitialized = true;
            updateProblems();
        }

        @NotNull
        private SharedWidget createProblemDetails() {
            SharedDockLayoutPanel problemDetails = context.create().composite().dockLayoutPanel().addStyleName("cydevia-variants-problems");
            // North panels stack in the order they are added: the 60 px statistics above the 30 px
            // show-all button, with the feature problems filling the center.
            problemDetails.addNorth(statisticsPanel, 60d); //height of statisticsPanel
            problemDetails.addNorth(createAllProblemsButton(), 30d); //height of the show-all button

            problemDetails.setCenter(featureProblems.getWidget()).ensureDebugId(CONTENT_ID);
            return problemDetails;
        }

        private void updateProblems() {
            if (!isInitialized) {
                return;
            }

            // Null problems means no description model was supplied, so the details are replaced
            // by a not-found message naming the variant ID.
            if (problems == null) {
                problemsPanel.setContent(context.create().simple()
                            .label(context.localization().getString("variants.sidebar.notFound", new String[] { variantId })));
            } else {
                // Each category receives the full collection.
                errors.setProblems(problems);
                warnings.setProblems(problems);
                infos.setProblems(problems);

                // With an empty collection the details panel stays in place but is hidden.
                if (problems.isEmpty()) {
                    problemDetails.setVisible(false);
                } else {
                    problemDetails.setVisible(true);
                }

                problemsPanel.setContent(problemDetails);
                // Re-applies the stored selection so the per-feature view reflects the new
                // problems.
                featureProblems.updateSelection(selectedItemUris);
                allProblemDialog.updateProblems(problems);
            }
        }

        @NotNull
        private SharedPanel createProblemStatistics() {
            SharedPanel statisticsPanel = context.create().composite().horizontalPanel().horizontalAlignment().center().addStyleName("cydevia-variants-problemStatistics");
            statisticsPanel.add(errors.getUiProxy(context, dialogController));
            addSplitter(statisticsPanel);
            statisticsPanel.add(warnings.getUiProxy(context, dialogController));
            addSplitter(statisticsPanel);
            statisticsPanel.add(infos.getUiProxy(context, dialogController));
            return statisticsPanel;
        }

        /**
         * A splitter is an empty horizontal panel styled as a separator between the category
         * widgets.
         */
        private void addSplitter(@NotNull SharedPanel panel) {
        	panel.add(context.create().composite().horizontalPanel().setStylePrimaryName("cydevia-TestRunPlanning-testCasesButtonSeparator"));
        }

        @NotNull
        private SharedWidget<?> createAllProblemsButton() {
            final SharedButton button = context.create().button().inline()
                    .setLabel(context.localization().getString("variants.sidebar.showAllProblems"))
                    .ensureDebugId(SHOW_ALL_ID);
			
			button.addClickHandler(new SharedEventHandler() {
				@Override
				public void handle(@Nullable SharedEvent event) {
					// The dialog opens anchored to the button that was clicked.
					allProblemDialog.show(button);
				}
			});
			
			return context.create().composite().flowPanel().add(button).addStyleName("cydevia-variants-problemLink").addStyleName("showAll");
        }

        public void closeDialogs() {
            dialogController.close();
        }
    }

    /**
     * Does nothing if the view has not been built. Otherwise it delegates to the
     * ProblemDialogController that the view shares with the categories, the feature list and the
     * all-problems dialog.
     */
    public void closeDialogs() {
        if (view != null) {
            view.closeDialogs();
        }
    }
}
