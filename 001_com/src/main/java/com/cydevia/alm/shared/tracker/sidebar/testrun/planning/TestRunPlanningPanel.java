/*
 * Sidebar panel for planning which test cases belong to a test run, which also gives each tracker
 * work item a colored decoration and an add or remove action. The run comes from the "testrun"
 * parameter, or from the remembered "currentTestRun" UI value when that parameter is blank. When
 * the project or run changes, refreshContent asks the testing service for a new
 * TestRunPlanningDetails and shows it in the container. The details panel reports back through the
 * listener, which redraws decorations or fetches content again. While attached, the panel can
 * subscribe to a message topic that lets other code refresh it or switch it to another run.
 */
package com.cydevia.alm.shared.tracker.sidebar.testrun.planning;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.SharedUiDataManager;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.model.tr.TestRunReference;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.tracker.decorators.BaseAction;
import com.cydevia.alm.shared.tracker.decorators.BaseDecoration;
import com.cydevia.alm.shared.tracker.decorators.Decoration;
import com.cydevia.alm.shared.tracker.decorators.DecoratorReference;
import com.cydevia.alm.shared.tracker.sidebar.AbstractSidebarPanel;
import com.cydevia.alm.shared.tracker.sidebar.SidebarPanel;
import com.cydevia.alm.shared.tracker.sidebar.SidebarPanelContext;
import com.cydevia.alm.shared.tracker.sidebar.SidebarPanelRegistry;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.SharedAttachEventHandler;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanel;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;
import com.cydevia.alm.ui.shared.customization.CustomizationValueString;
import com.cydevia.portal.js.internal.Workbench;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.util.JSClientMessageHandler;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TestRunPlanningPanel extends AbstractSidebarPanel {

    /**
     * Used only inside getDecoration to pick the row color and which action the row gets.
     */
    private static enum TestCaseStatus {
        WAITING, EXECUTED, OTHER;
    }

    /**
     * The topic is the class's fully qualified name, and its messages carry a TestRunReference
     * that the subscriber built in attached() handles.
     */
    public static final String REFRESH_MESSAGE_TOPIC = TestRunPlanningPanel.class.getName();

    /**
     * WAITING_COLOR marks planned tests that have no result yet. OTHER_COLOR marks items with no
     * result option at all. RESULT_DEFAULT_COLOR is used when an executed result has no color of
     * its own.
     */
    public static final String WAITING_COLOR = "#00b8b1";
    public static final String OTHER_COLOR = "#dddddd";
    public static final String RESULT_DEFAULT_COLOR = "#000000";

    /**
     * Callbacks from the current details panel; each one passes the event on to the sidebar
     * callback when one is set.
     */
    private final TestRunPlanningDetails.Listener listener = new TestRunPlanningDetails.Listener() {
        @Override
        public boolean closed() {
            if (callback != null) {
                callback.closed();
            }
            // Closing the details can change every row's state, so all decorations are redrawn
            // rather than just some.
            fireAllDecorationsChanged();
            return true;
        }

        @Override
        public void filtered(String query) {
            if (callback != null) {
                callback.filtered(query);
            }
        }

        @Override
        public void needsRefresh(@NotNull SaveRequest saveRequest, @NotNull Set<String> selectedUris) {
            // Fetches again with the details panel's save request and selection, passing false so
            // that no full decoration redraw is fired.
            refreshContent(saveRequest, selectedUris, false);
        }

        @Override
        public void opened() {
        }

        @Override
        public void testsAddedOrRemoved(@NotNull Set<String> uris) {
            // Only the rows whose membership changed are redrawn.
            fireDecorationChanged(uris);
        }
    };

    /**
     * Compared on every setParameters call; a change of project forces a refetch even when the run
     * reference is equal.
     */
    private String currentProjectId;
    private TestRunReference testRunReference;

    /**
     * The container is created once in getUiProxy. detailsPanel is replaced by each refresh
     * callback and stays null until the first reply arrives.
     */
    private SharedRpcAwarePanel container;
    private TestRunPlanningDetails detailsPanel;

    /**
     * Latest selection from instancesSelected. It starts empty, is sent with every refresh, and is
     * re-applied if it changed while a fetch was pending.
     */
    private Set<String> lastSelectedUris = Collections.emptySet();

    /**
     * Non-null only between attached() and detached(), and only when the constructor flag asked
     * for refresh messages.
     */
    @Nullable
    private JSClientMessageHandler.ISubscriber<TestRunReference> refreshSubscriber;
    private boolean subscribeForRefreshMessages;

    public TestRunPlanningPanel(boolean subscribeForRefreshMessages) {
        this.subscribeForRefreshMessages = subscribeForRefreshMessages;
    }

    @Override
    public void setParameters(PortalSiteContext siteContext, String subPath, Map<String, String> parameters) {
        super.setParameters(siteContext, subPath, parameters);

        // Kept so that a project switch can be detected further down.
        String oldCurrentProjectId = currentProjectId;
        currentProjectId = siteContext.getScope().getProjectId();

        String newTestRunPath = parameters != null ? parameters.get("testrun") : null;

        SharedUiDataManager uiData = context.uiData();

        // A missing or blank parameter falls back to the run remembered in UI data.
        if (JSSharedUtil.isEmptyStringTrimmed(newTestRunPath)) {
            newTestRunPath = uiData.getString("currentTestRun");
        }
        newTestRunPath = StringUtils.getNullOrNotEmptyTrimmed(newTestRunPath);

        TestRunReference newTestRunReference = null;
        // A path without "/" is resolved only when there is a current project. Any reference whose
        // projectId comes out null is dropped, so the panel then shows no run.
        if (newTestRunPath != null && (newTestRunPath.contains("/") || currentProjectId != null)) {
            newTestRunReference = TestRunReference.fromRelativePath(currentProjectId, newTestRunPath);
            if (newTestRunReference.projectId() == null) {
                newTestRunReference = null;
            }
        }

        // For example, moving from project A to project B with no run in either leaves both
        // references null, yet this flag still triggers a refetch.
        boolean forceRefresh = !ObjectUtils.areEqual(currentProjectId, oldCurrentProjectId);

        setTestRun(newTestRunReference, forceRefresh);

        // Remembers the chosen run for the fallback above. A null reference does not overwrite the
        // stored value.
        if (newTestRunReference != null) {
            uiData.setDataImmediately("currentTestRun", new CustomizationValueString(newTestRunReference.toPath()), null);
        }
    }

    /**
     * Swaps the reference and fetches only when context exists and the run changed or a refresh is
     * forced.
     */
    private void setTestRun(@Nullable TestRunReference newTestRunReference, boolean forceRefresh) {
        TestRunReference oldTestRunReference = testRunReference;
        testRunReference = newTestRunReference;

        if (context != null && (forceRefresh || !ObjectUtils.areEqual(oldTestRunReference, newTestRunReference))) {
            // A fresh empty SaveRequest is sent, and true makes all decorations redraw for the new
            // run.
            refreshContent(new SaveRequest(), lastSelectedUris, true);
        }
    }

    @Override
    @NotNull
    public Map<String, String> getParameters() {
        // Adds the run path so that a later setParameters can restore the same run.
        Map<String, String> parameters = super.getParameters();

        if (testRunReference != null) {
            parameters.put("testrun", testRunReference.toPath());
        }

        return parameters;
    }

    @Override
    @NotNull
    public SharedWidget<?> getUiProxy(@NotNull UiContext ctx) {
        // The UI is built on the first call only, and later calls return the same container. The
        // first build starts the initial fetch and ties attach and detach to the message
        // subscription.
        if (this.container == null) {
            this.context = ctx;
            this.container = ctx.create().composite().rpcAwarePanel().setStylePrimaryName("cydevia-SidebarPanel");

            refreshContent(new SaveRequest(), lastSelectedUris, true);

            container.addAttachListener(new SharedAttachEventHandler() {

                @Override
                public void onAttach() {
                    attached();
                }

                @Override
                public void onDetach() {
                    detached();
                }
            });
        }

        return container;
    }

    /**
     * Asynchronous: the reply arrives later through the callback, which then replaces
     * detailsPanel. Until then, the methods that guard against a null detailsPanel do nothing.
     */
    private void refreshContent(final SaveRequest saveRequest, final Set<String> selectedUris, final boolean fireDecorationChange) {
        context.service().testing().getPlanTestRunPanel(currentProjectId, testRunReference, saveRequest, selectedUris,
                new RPCWidgetCallback<TestRunPlanningDetails>(null, this.container, true) {

                    @Override
                    public void callback(TestRunPlanningDetails panel) {
                        detailsPanel = panel;
                        // The new panel gets this container and the shared listener, so its events
                        // come back to this class.
                        detailsPanel.setProgressContainer(container);
                        detailsPanel.setListener(listener);
                        container.setContent(detailsPanel.getUiProxy(context));

                        if (fireDecorationChange) {
                            fireAllDecorationsChanged();
                        }
                        // For example, if the request was sent with {A} and the user selected {B}
                        // before the reply, the new panel receives {B}.
                        if (!selectedUris.equals(lastSelectedUris)) {
                            detailsPanel.instancesSelected(lastSelectedUris);
                        }

                        processUrisOutsideTestRunDocument();
                    }
                });
    }

    /**
     * Handles items the details panel reports as lying outside the test run document. It shows one
     * alert whose message includes their IDs joined by ", ", so two URIs give two IDs separated by
     * a comma and a space. It then drops those items from the plan and redraws every decoration.
     */
    protected void processUrisOutsideTestRunDocument() {
        Set<String> urisOutsideTestRunDocument = detailsPanel.getUrisOutsideTestRunDocument();
        if (urisOutsideTestRunDocument == null || urisOutsideTestRunDocument.isEmpty()) {
            return;
        }

        StringBuilder sb = new StringBuilder();
        for (String uri : urisOutsideTestRunDocument) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(JSWorkItem.getIDFromSubteraURI(uri));
        }

        JSSharedUtil.alert(context.localization().getString("core.testing.planTestRun.wisAreOutsideTestRunDocument", new String[] { sb.toString() }));

        // The set is cleared first so that the same items are not reported again by a later call.
        detailsPanel.setUrisOutsideTestRunDocument(null);
        detailsPanel.remove(urisOutsideTestRunDocument);
        fireAllDecorationsChanged();
    }

    @Override
    public void instancesSelected(@NotNull Set<String> uris) {
        // Stored even when no details panel exists yet, so the first refresh can send it.
        this.lastSelectedUris = uris;
        if (detailsPanel != null) {
            detailsPanel.instancesSelected(uris);
        }
    }

    @Override
    public void instancesDeleted(@NotNull Set<String> uris) {
        if (detailsPanel != null) {
            detailsPanel.instancesDeleted(uris);
        }
    }

    @Override
    public void instancesUpdated(@NotNull Set<String> uris) {
        if (detailsPanel != null) {
            detailsPanel.instancesUpdated(uris);
        }
    }

    @Override
    public void instancesDropped(@NotNull List<String> uris, @Nullable HtmlNode target) {
        throw new UnsupportedOperationException();
    }

    /**
     * Decorations appear only after a loaded details panel has a run reference.
     */
    @Override
    public boolean hasDecoration() {
        if (detailsPanel != null && detailsPanel.getTestRunReference() != null) {
            return true;
        }
        return false;
    }

    @Override
    public int getMaxDecorationActionsCount() {
        // A row has at most one action, add or remove, and a read-only plan shows none.
        if (detailsPanel != null && !detailsPanel.isReadOnly()) {
            return 1;
        }
        return 0;
    }

    /**
     * Returns null for temporary items or when there is no decoration. The color follows the
     * result: no option gives OTHER, a "no result" option gives WAITING, and any other option
     * gives the result's own color or black. The action is a disabled remove when an executed
     * record exists, a remove when the status is WAITING, and an add in every other case.
     */
    @Override
    public Decoration getDecoration(final @NotNull String uri, final @Nullable DecoratorReference reference) {
        if (hasDecoration() && !JSWorkItem.isTemporary(uri)) {
            BaseDecoration decoration = new BaseDecoration();

            TestCaseStatus status = TestCaseStatus.OTHER;
            String color = OTHER_COLOR;

            ResultOption result = detailsPanel.getResultForDecoration(uri);
            if (result != null) {
                if (result.isNoResult()) {
                    status = TestCaseStatus.WAITING;
                    color = WAITING_COLOR;
                } else {
                    status = TestCaseStatus.EXECUTED;
                    color = result.getColor() != null ? result.getColor() : RESULT_DEFAULT_COLOR;
                }
            }

            decoration.setColor(color);

            if (!detailsPanel.isReadOnly()) {
                BaseAction action = decoration.addAction();
                if (detailsPanel.hasExecutedTestRecord(uri)) {
                    action.setId("cydevia-Decorator-disabledRemove");
                    action.setIcon("/cydevia/ria/images/control/dtableMinus.png");
                    action.setTooltip(context.localization().getString("core.testing.planTestRun.tableAction.remove.tooltip"));

                    action.setDisabled(true);
                } else if (status.equals(TestCaseStatus.WAITING)) {
                    action.setId("cydevia-Decorator-remove");
                    action.setIcon("/cydevia/ria/images/control/tableMinus.png");
                    action.setTooltip(context.localization().getString("core.testing.planTestRun.tableAction.remove.tooltip"));

                    // The handler reads the detailsPanel field when clicked, so after a refresh it
                    // acts on the newer panel.
                    action.setClickHandler(new SharedEventHandler() {
                        @Override
                        public void handle(@Nullable SharedEvent e) {
                            detailsPanel.remove(Collections.singleton(uri));
                        }
                    });
                } else {
                    action.setId("cydevia-Decorator-add");
                    action.setIcon("/cydevia/ria/images/control/tablePlus.png");
                    action.setTooltip(context.localization().getString("core.testing.planTestRun.tableAction.add.tooltip"));

                    action.setClickHandler(new SharedEventHandler() {
                        @Override
                        public void handle(@Nullable SharedEvent e) {
                            detailsPanel.add(Collections.singleton(uri));
                        }
                    });
                }
            }

            return decoration;
        }
        return null;
    }

    @Override
    public boolean checkDiscardChanges() {
        // Returns false only when there are unsaved changes and the user declines to discard them.
        if (areThereUnsavedChanges() && !JSSharedUtil.confirm(context.localization().getString("core.testing.planTestRun.discardChanges"), true)) {
            return false;
        }
        return true;
    }

    @Override
    public boolean areThereUnsavedChanges() {
        if (detailsPanel != null && detailsPanel.hasUnsavedChanges()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean areThereChangesForSave() {
        // Always reports nothing to save, whatever the details panel holds.
        return false;
    }

    @Override
    public void clearUnsavedChanges() {
        if (detailsPanel != null) {
            detailsPanel.clearUnsavedChanges();
        }
    }

    @Override
    public void close() {
        // nothing to do
    }

    @Nullable
    public TestRunPlanningDetails getDetailsPanel() {
        return detailsPanel;
    }

    public void attached() {
        // The null check stops a repeated attach from subscribing twice. A message naming the
        // shown run refreshes the details. A different run replaces it only if pending changes may
        // be discarded, and then fireParametersChanged publishes the new "testrun" parameter. Null
        // messages, or messages that arrive before any details exist, are ignored.
        if (subscribeForRefreshMessages && refreshSubscriber == null) {
            refreshSubscriber = new JSClientMessageHandler.ISubscriber<TestRunReference>() {

                @Override
                public void message(TestRunReference reference) {
                    if (detailsPanel != null && reference != null) {
                        if (reference.equals(testRunReference)) {
                            detailsPanel.refresh();
                        } else if (detailsPanel.canDiscardChangesIfAny()) {
                            setTestRun(reference, false);
                            fireParametersChanged();
                        }
                    }
                }
            };
            JSClientMessageHandler.getInstance().subscribe(REFRESH_MESSAGE_TOPIC, refreshSubscriber);
        }
    }

    private void detached() {
        // Resetting the field lets the next attach subscribe again.
        if (refreshSubscriber != null) {
            JSClientMessageHandler.getInstance().unsubscribe(REFRESH_MESSAGE_TOPIC, refreshSubscriber);
            refreshSubscriber = null;
        }
    }

    @Nullable
    public static SidebarPanelRegistry.PanelContribution createContribution() {
        // Users who cannot modify test runs get no contribution, so the panel is not offered to
        // them.
        if (!Workbench.getInstance().getInitData().canModifyTestRuns) {
            return null;
        }

        SidebarPanelRegistry.PanelContribution contribution = new SidebarPanelRegistry.PanelContribution() {

            @Override
            protected SidebarPanel create(@NotNull SidebarPanelContext sidebarPanelContext) {
                return new TestRunPlanningPanel(true);
            }

            @Override
            public boolean canBeDisplayed(@NotNull Scope scope, @NotNull String docType) {
                return true;
            }
        };
        contribution.setId("testrun");
        contribution.setLabel(Localization.getString("richtext.sidebar.panel.testRunPlanning"));
        contribution.setIcon("/cydevia/ria/images/sidebars/testruns.png");
        return contribution;
    }

}
