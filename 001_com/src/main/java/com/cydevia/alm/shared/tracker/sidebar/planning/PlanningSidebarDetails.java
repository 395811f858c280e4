/*
 * Backs the planning sidebar panel for one plan. The server-side initialize call loads the plan
 * from a read-only transaction and stores its items, statistics, display item, modify permission
 * and prioritization field. On the client, getUiProxy builds the View once and reuses it.
 * Selection and drag-and-drop events arrive through itemsSelected, turnOnDragMode and
 * itemsDropped. Dropped work items are filtered through the items collection, rejected ones raise
 * a browser alert, and the View plays a pulse animation and then a fade before refreshing. The
 * View reads planItem, hasProjectSpan and prioritizationField, which only initialize sets, so
 * initialize is expected to run before getUiProxy.
 */
package com.cydevia.alm.shared.tracker.sidebar.planning;

import com.google.gwt.core.shared.GwtIncompatible;
import com.google.gwt.user.client.Element;
import com.cydevia.alm.client.html.ClientHtmlNode;
import com.cydevia.alm.client.widget.composite.ClientSimplePanel;
import com.cydevia.alm.client.widget.utils.RGBAColor;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.HasUiProxy;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.plan.PlanReference;
import com.cydevia.alm.shared.api.model.plan.internal.InternalPlan;
import com.cydevia.alm.shared.api.model.plan.internal.SharedPlanItem;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.StrictHashSet;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.api.utils.links.WorkItemsLinkBuilder;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.render.RenderableUtil;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.animation.SharedAnimationListener;
import com.cydevia.alm.shared.widget.animation.SharedAnimationScene;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.composite.SharedSimplePanel;
import com.cydevia.alm.shared.widget.simple.SharedLabel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PlanningSidebarDetails implements CanBeInitializedOnServer, HasUiProxy {

    /**
     * Style class put on the anchor that addLabel builds for the plan.
     */
    public final static String LABEL_CSS_CLASS = "cydevia-PlanningSidebar-label";

    private PlanReference reference;

    /**
     * Package-private so that PlanningSidebarEstimatesRequest.setToDetails can push estimates into
     * it directly.
     */
    PlanningSidebarItems items;
    private PlanningSidebarStatistics statistics;
    private SharedPlanItem planItem;
    /**
     * View and listener are transient, so they are not part of the serialized state; view is
     * created on demand by getUiProxy.
     */
    private transient View view;
    private transient PlanningSidebarListener listener;
    /**
     * Set by turnOnDragMode and cleared by itemsDropped; View.update adds or removes the drag-drop
     * style class based on it.
     */
    private boolean dragModeTurnedOn;
    /**
     * Stays true until initialize recalculates it from the project permission and the plan's
     * template flag.
     */
    private boolean canModifyPlans = true;
    private String prioritizationField;
    @Nullable
    private String currentProjectId;
    /**
     * When true, the prioritize link targets repository-wide work items instead of a single
     * project's.
     */
    private boolean hasProjectSpan;

    /**
     * Items receive a back-reference to this object, and statistics are built over the same items
     * instance, so both always see the same data.
     */
    public PlanningSidebarDetails(@NotNull final PlanReference reference, @Nullable String currentProjectId) {
        this.reference = reference;
        this.currentProjectId = currentProjectId;
        items = new PlanningSidebarItems(this);
        statistics = new PlanningSidebarStatistics(items);
    }

    @SuppressWarnings("unused")
    private PlanningSidebarDetails() {}

    @NotNull
    public PlanReference getReference() {
        return reference;
    }

    /**
     * Marked GwtIncompatible, so it is left out of the GWT client build and runs only on the
     * server with a live transaction.
     */
    @GwtIncompatible
    @Override
    public void initialize(@NotNull InternalReadOnlyTransaction transaction) {
        InternalPlan plan = (InternalPlan)reference.getCurrent(transaction);
        // The reference is replaced by the loaded plan's own reference, so later equality checks
        // such as the one in PlanningSidebarEstimatesRequest.setToDetails compare against it.
        reference = plan.getReference();

        planItem = plan.asSharedItem();
        planItem.setScopeToBeRenderedIn(currentProjectId);
        hasProjectSpan = !plan.fields().projectSpan().isEmpty();
        items.initialize(plan);
        statistics.initialize(plan);
        String projectId = reference.projectId();
        // True only when the reference has a project id, the transaction allows plan changes in
        // that project, and the plan is not a template; a template plan stays read-only even with
        // permission.
        canModifyPlans =
                projectId != null && transaction.plans().canModifyPlans(projectId) && !plan.fields().isTemplate().get();
        prioritizationField = plan.fields().prioritizationField().get();
    }

    @Override
    @NotNull
    public SharedWidget<?> getUiProxy(@NotNull UiContext context) {
        // The View is built on the first call only; later calls return the same panel, and the
        // context passed later is ignored.
        if (view == null) {
            view = new View(context);
        }
        return view.mainPanel;
    }

    boolean canModifyPlans() {
        return canModifyPlans;
    }

    public void setListener(@Nullable PlanningSidebarListener listener) {
        this.listener = listener;
    }

    /**
     * Without a View there is nothing to show, so a selection that arrives before getUiProxy is
     * dropped.
     */
    public void itemsSelected(@NotNull StrictHashSet<WorkItemReference> items) {
        if (view == null) {
            return;
        }
        view.itemsSelected(items);
    }

    /**
     * Items are processed only when the drop lands on the drop zone; otherwise the count stays 0.
     * Drag mode is always cleared. For example, dropping A, B and C where A is not allowed and B
     * is already planned adds only C, alerts about one item and animates with a count of 1.
     */
    public void itemsDropped(@NotNull StrictHashSet<WorkItemReference> items, @Nullable HtmlNode target) {
        int addedItemsCount = 0;
        if (view.isDroppedIn(target)) {
            StrictHashSet<WorkItemReference> itemsNotAllowed = new StrictHashSet<WorkItemReference>();
            addedItemsCount = processDroppedItems(items, itemsNotAllowed);
            PlanningSidebarDetails.notifyNotAllowedItems(itemsNotAllowed, view.context);
        }
        dragModeTurnedOn = false;
        if (view != null) {
            view.updateAnimated(addedItemsCount);
        }
    }

    /**
     * Splits the dropped items three ways: allowed and new ones are added in a single call,
     * allowed ones already in the plan are skipped silently, and disallowed ones go into the
     * caller's set. Returns only the number of items actually added.
     */
    public int processDroppedItems(
            @NotNull StrictHashSet<WorkItemReference> items,
            StrictHashSet<WorkItemReference> itemsNotAllowed
    ) {
        StrictHashSet<WorkItemReference> itemsToAdd = new StrictHashSet<WorkItemReference>();
        for (WorkItemReference workItemReference : items) {
            if (this.items.isAllowed(workItemReference)) {
                if (!this.items.containsWorkItem(workItemReference)) {
                    itemsToAdd.add(workItemReference);
                }
            } else {
                itemsNotAllowed.add(workItemReference);
            }
        }
        this.items.add(itemsToAdd);
        return itemsToAdd.size();
    }

    public boolean isDroppedIn(@Nullable HtmlNode target) {
        return view.isDroppedIn(target);
    }

    /**
     * Repaints so that the drag-drop style class appears while a drag is in progress.
     */
    public void turnOnDragMode() {
        dragModeTurnedOn = true;
        if (view != null) {
            view.update();
        }
    }

    /**
     * Refreshes the View if it exists, then passes the changed items on to the listener, which may
     * be null.
     */
    public void update(@NotNull StrictHashSet<WorkItemReference> changedItems) {
        if (view != null) {
            view.update();
        }
        if (listener != null) {
            listener.changed(changedItems);
        }
    }

    /**
     * Delegates to the items; a null result is passed straight to the caller.
     */
    @Nullable
    public PlanningSidebarSubSaveRequest createSaveRequest() {
        return items.createSaveRequest();
    }

    /**
     * Shows no alert for an empty set. Exactly one item gives the singular message; otherwise the
     * plural message receives the count as a string, for example "3".
     */
    public static void notifyNotAllowedItems(
            @NotNull StrictHashSet<WorkItemReference> itemsNotAllowed,
            final @NotNull UiContext context
    ) {
        if (itemsNotAllowed.size() > 0) {
            context.browserProxy().alert(itemsNotAllowed.size() == 1
                                         ? context.localization().getString("richtext.sidebar.panel.planning.itemNotAllowed") :
                                         context.localization().getString("richtext.sidebar.panel.planning.itemsNotAllowed", itemsNotAllowed
                                                 .size()
                                         + ""));
        }
    }

    /**
     * Non-static inner class, so it reads the outer object's reference, items, statistics and
     * flags directly.
     */
    public class View {

        public static final String PRIORITIZATION_ICON_URL = "/cydevia/ria/images/sidebars/prioritization.png";
        private static final String CYDEVIA_PLANNING_SIDEBAR_DRAG_DROP_MODE = "cydevia-PlanningSidebar-dragDropMode";

        @NotNull
        private final UiContext context;
        @NotNull
        private final SharedPanel mainPanel;
        @NotNull
        private final SharedLabel selectedWIsLabel;
        @NotNull
        private final PlanningSidebarActions actions;
        private SharedSimplePanel dragDropPanel;
        private SharedAnimationScene animationScene;
        private SharedAnimationScene animationSceneDropped;
        private SharedLabel dropHereToPlanLabel;
        private SharedLabel droppedItemsLabel;

        /**
         * The order of the add calls sets the vertical order of the panel: label, id, statistics,
         * prioritize button, selection row, actions and drop zone. selectedWIsLabel must be
         * assigned before createSelectedWIsPanel adds it.
         */
        private View(@NotNull UiContext context) {
            this.context = context;
            mainPanel = context.create().composite().verticalPanel()
                               .setStylePrimaryName("cydevia-PlanningSidebar-details");
            addLabel();
            addId();
            SharedWidget<?> statisticsWidget = statistics.getUiProxy(context);
            mainPanel.add(statisticsWidget);
            addPrioritizeButton();
            selectedWIsLabel = context.create().simple().label("")
                                      .setStylePrimaryName("cydevia-TestRunPlanning-selectedWIsLabel");
            createSelectedWIsPanel();
            actions = new PlanningSidebarActions(context, items);
            mainPanel.add(actions.panel);
            addDragDropPanel();
        }

        /**
         * The button is added only when the plan has a project id and a non-blank prioritization
         * field. The query combines project id and plan id; for project p1 and plan r1 it reads
         * PLAN:(p1/r1).
         */
        private void addPrioritizeButton() {

            final String projectId = reference.projectId();
            if (projectId != null && !StringUtils.isEmptyTrimmed(prioritizationField)) {

                WorkItemsLinkBuilder link;
                if (hasProjectSpan) {
                    link = context.createPortalLink().repository().workItems();
                } else {
                    link = context.createPortalLink().project(projectId).workItems();
                }
                final WorkItemsLinkBuilder sidebarPrioritization =
                        link.query("PLAN:(" + projectId + "/" + reference.id() + ")")
                            .sidebarPrioritization(prioritizationField);
                SharedPanel panel = context.create().composite().horizontalPanel().horizontalAlignment()
                                                           .right()
                        .setStylePrimaryName("cydevia-PlanningSidebar-prioritizePanel");
                panel.add(
                        context.create()
                               .button()
                               .tableBased()
                               .setIcon(PRIORITIZATION_ICON_URL)
                               .setLabel(context.localization()
                                                .getString("richtext.sidebar.panel.planning.prioritizeItems"))
                               .addClickHandler(new SharedEventHandler() {

                                   @Override
                                   public void handle(@Nullable SharedEvent event) {
                                       // Navigates to the prioritization view with the link built
                                       // above, passing false as the second argument.
                                       context.browserProxy().navigateTo(sidebarPrioritization, false);

                                   }
                               })
                );
                mainPanel.add(panel);
            }
        }

        /**
         * Builds the drop zone, which shows the drop-here label by default. It also builds two
         * scenes: a pulse that animates border and text colour to the pulse colour and back over
         * 500 ms each, and a drop fade that takes opacity from 1 to 0 over 600 ms.
         */
        private void addDragDropPanel() {
            dragDropPanel = context.create().composite().simplePanel()
                                   .setStylePrimaryName("cydevia-PlanningSidebar-dropContainer");
            dropHereToPlanLabel = context.create().simple().label(context.localization().getString(
                    "richtext.sidebar.panel.planning.dropHereToPlan",
                    planItem.getLabel()
                                                                                                           ));
            dropHereToPlanLabel.setStylePrimaryName("cydevia-PlanningSidebar-dropContainer-label");
            droppedItemsLabel = context.create().simple().label("");
            droppedItemsLabel.setStylePrimaryName("cydevia-PlanningSidebar-dropContainer-label");
            dragDropPanel.setContent(dropHereToPlanLabel);
            mainPanel.add(dragDropPanel);

            final RGBAColor pulseColor = new RGBAColor(254, 198, 160, 0.0f);
            final RGBAColor defaultColor = new RGBAColor(211, 84, 0, 0.0f);

            animationScene = context.create().animation().animationScene();
            animationScene.addAnimation(context.create().animation().colorAnimation().setWidget(dragDropPanel)
                                               .setFromColor(defaultColor)
                                               .setToColor(pulseColor)
                                               .setStyleProperties("borderColor", "color")
                                               .setDuration(500)
            );
            animationScene.addAnimation(context.create().animation().colorAnimation().setWidget(dragDropPanel)
                                               .setFromColor(pulseColor)
                                               .setToColor(defaultColor)
                                               .setStyleProperties("borderColor", "color")
                                               .setDuration(500)
            );

            animationSceneDropped = context.create().animation().animationScene();
            animationSceneDropped.addAnimation(context.create().animation().opacityAnimation().setWidget(dragDropPanel)
                                                      .setFrom(1)
                                                      .setTo(0)
                                                      .setDuration(600)
            );

            // Starts the pulse loop only when neither scene is running, so hovering neither
            // restarts a loop that is already running nor interrupts a drop fade.
            dragDropPanel.addMouseOverListener(new SharedEventHandler() {

                @Override
                public void handle(@Nullable SharedEvent event) {
                    if (!animationScene.isRunning() && !animationSceneDropped.isRunning()) {
                        animationScene.startLoop();
                    }
                }
            });
            dragDropPanel.addMouseOutListener(new SharedEventHandler() {

                @Override
                public void handle(@Nullable SharedEvent event) {
                    animationScene.stopLoop();
                }
            });
        }

        @NotNull
        protected SharedWidget<?> getUpdatedDroppedItemsLabel(int droppedItemsCount) {
            droppedItemsLabel.setLabel(droppedItemsCount == 1
                                       ? context.localization().getString("richtext.sidebar.panel.planning.itemAdded") :
                                       context.localization().getString("richtext.sidebar.panel.planning.itemsAdded",
                                               droppedItemsCount + ""
                                       ));
            return droppedItemsLabel;
        }

        /**
         * A drop counts only when the target is the drop panel's own element or its first child
         * element, the label inside it. The casts assume client-side widget and node
         * implementations.
         */
        public boolean isDroppedIn(@Nullable HtmlNode target) {
            if (target == null) {
                return false;
            }
            ClientHtmlNode node = (ClientHtmlNode)target;
            Element dragDropElement = ((ClientSimplePanel)dragDropPanel).getGwtWidget().getElement();
            if (dragDropElement.equals(node.getNode()) || dragDropElement.getFirstChildElement()
                                                                         .equals(node.getNode())) {
                return true;
            }
            return false;
        }

        /**
         * Wraps the rendered plan item HTML in an anchor that points to the plan's relative URL.
         */
        private void addLabel() {
            String url = reference.createLink(context).toEncodedRelativeUrl();
            HtmlFragmentBuilder fragmentBuilder = context.createHtmlFragmentBuilderFor()
                                                                              .gwt();
            fragmentBuilder.html(RenderableUtil.render(context, planItem).gwt());
            fragmentBuilder.finished();
            mainPanel.add(context.create().simple().anchor(url)
                                 .setHtml(fragmentBuilder.toString())
                                 .setStylePrimaryName(LABEL_CSS_CLASS));
        }

        /**
         * Shows the localized id caption followed by the plan id, such as "ID: r1".
         */
        private void addId() {
            SharedSimplePanel idPanel = context.create().composite().simplePanel()
                                               .setStylePrimaryName("cydevia-PlanningSidebar-id");
            String text = context.localization().getString("definition.id") + ": " + reference.id();
            idPanel.setContent(context.create().simple().label(text));
            mainPanel.add(idPanel);
        }

        private void createSelectedWIsPanel() {
            SharedPanel selectedWIsPanel =
                    context.create().composite().horizontalPanel()
                           .setStylePrimaryName("cydevia-TestRunPlanning-selectedWIsPanel");
            selectedWIsPanel.add(selectedWIsLabel);
            SharedLabel separator = context.create().simple().label("")
                                           .setStylePrimaryName("cydevia-TestRunPlanning-selectedWIsPanelSeparator");
            selectedWIsPanel.add(separator);
            // Giving the empty separator 100% width keeps the selection label at its natural width
            // on the left.
            selectedWIsPanel.setSize(separator, "100%");
            mainPanel.add(selectedWIsPanel);
        }

        /**
         * The count label always updates; the actions receive the selection only when plans may be
         * modified.
         */
        public void itemsSelected(@NotNull StrictHashSet<WorkItemReference> items) {
            selectedWIsLabel.setLabel(context.localization().getString("richtext.sidebar.panel.planning.itemsSelected",
                    items.size() + ""
                                                                      ));
            if (canModifyPlans) {
                actions.itemsSelected(items);
            }
        }

        /**
         * Resets the drop zone to the drop-here label and clears the inline styles left by both
         * animation scenes, so the zone returns to its resting look.
         */
        void update() {
            statistics.update();
            actions.update();
            if (dragModeTurnedOn) {
                mainPanel.addStyleName(CYDEVIA_PLANNING_SIDEBAR_DRAG_DROP_MODE);
            } else {
                mainPanel.removeStyleName(CYDEVIA_PLANNING_SIDEBAR_DRAG_DROP_MODE);
            }
            dragDropPanel.setContent(dropHereToPlanLabel);
            animationScene.clearStyles();
            animationSceneDropped.clearStyles();
        }

        /**
         * If the pulse is running, the zone switches to the dropped-count label and starts the
         * fade once the pulse completes. If nothing is running, the View refreshes at once without
         * the dropped-count label.
         */
        void updateAnimated(final int droppedItemsCount) {
            if (animationScene != null && animationScene.isRunning()) {
                animationScene.setListener(new SharedAnimationListener() {

                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onComplete() {
                        dragDropPanel.setContent(getUpdatedDroppedItemsLabel(droppedItemsCount));
                        updateAnimatedDrop();
                    }
                });
                animationScene.stopAnimation();
            } else {
                update();
            }
        }

        /**
         * When the fade completes, update restores the resting state. The pulse listener is then
         * cleared so that later pulse loops do not replay the drop display.
         */
        private void updateAnimatedDrop() {
            animationSceneDropped.setListener(new SharedAnimationListener() {

                @Override
                public void onStart() {

                }

                @Override
                public void onComplete() {
                    update();
                    animationScene.setListener(null);
                }
            });
            animationSceneDropped.start();
        }

    }
}
