/*
 * Shows one plan, or a bulk form for several plans, inside a single content container, and
 * switches between overview, properties, history, from-revision and compare views. Incoming
 * parameters or URI sets are stored, mapped to a State and, for most states, passed through an
 * asynchronous existence check. Once the check answers, handleChangeForSinglePlan places the
 * matching widget in mainContainer. The check result also decides whether overview and revision
 * views use the rich-page editor widget or a wiki page or revision view. getParameters rebuilds
 * navigation parameters from the current state, and the parameters-changed callback is invoked
 * after each single-plan view change.
 */
package com.cydevia.alm.tracker.web.js.internal;

import com.cydevia.alm.client.ClientUiContext;
import com.cydevia.alm.shared.api.model.ModelObjectReference;
import com.cydevia.alm.shared.api.model.plan.PlanReference;
import com.cydevia.alm.shared.plans.PlanFromRevisionView;
import com.cydevia.alm.shared.plans.PlanHistoryViewBase;
import com.cydevia.alm.shared.plans.PlanWorkItemsCompare;
import com.cydevia.alm.shared.rpe.RpeModel;
import com.cydevia.alm.shared.rpe.RpeToolbarCallback;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.tracker.web.internal.shared.JSPlan;
import com.cydevia.alm.tracker.web.js.internal.forms.PlanForm;
import com.cydevia.alm.ui.client.forms.extensions.FormExtensionWidget;
import com.cydevia.alm.ui.client.navigation.JSPageWidgetEnum;
import com.cydevia.alm.ui.client.rpc.RPCExtendedCallback;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;
import com.cydevia.alm.ui.shared.EasyURL;
import com.cydevia.alm.ui.shared.wiki.plans.PlanExistenceCheckRequest;
import com.cydevia.alm.ui.shared.wiki.plans.RemovePlanRequest;
import com.cydevia.portal.js.internal.navigation.classic.Navigator;
import com.cydevia.portal.js.navigation.HTMLPageWidget;
import com.cydevia.portal.js.viewers.ITableAndQP;
import com.cydevia.portal.js.viewers.forms.IPreview;
import com.cydevia.portal.shared.navigation.IExtendedParameter;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.HTMLJsGwtWidget;
import com.cydevia.reina.web.js.widgets.HTMLRPCAwareContainer;
import com.cydevia.reina.web.js.widgets.HTMLTextWidget;
import com.cydevia.reina.web.js.widgets.treetable.ITableIterator;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PlanDetail extends HTMLJsContainerWidget implements IPreview {
    @NotNull
    public static final String PARAM_HIDE_MENUVIEW = "hideMenuView";
    private static final String REVISION2_PARAMETER = "revision2";
    /**
     * The handler is subscribed in registered and unsubscribed in unregistered, so its lifetime
     * follows this widget's attachment.
     */
    private final PlanDetailsSubscriptionHandler subscriptionHandler = new PlanDetailsSubscriptionHandler(this);
    /**
     * This is the single content slot. Every view change replaces its content widget, and the RPC
     * callbacks below are bound to it.
     */
    HTMLRPCAwareContainer mainContainer;
    /**
     * Only a non-rich overview sets this field, and it is not cleared afterwards. Discard and
     * re-render checks in the other states still consult the last wiki page shown.
     */
    private HTMLPageWidget wikiContainer;
    private PortalSiteContext context;
    @NotNull
    private final Map<String, String> parameters = new LinkedHashMap<String, String>();
    private IJSCallback callback;
    private InstancesUpdatedCallback instancesUpdatedCallback;
    @NotNull
    private final PlanForm form;
    @NotNull
    private final RpeWidget rpeWidget;
    private PlanWorkItemsCompare compareWorkItemsPage;
    private PlanFromRevisionView revisionView;
    // 0=Overview;1=Properties;2=bulk,3=History
    @NotNull
    State state = State.overview;
    /**
     * Exactly one URI means single-plan mode, more than one means bulk, and none means nothing to
     * show.
     */
    final Set<String> uris = new LinkedHashSet<String>();
    // indicate if async for check existence has been send to server
    private PlanReference requestSentFor;
    /**
     * Taken from the last up-to-date existence check result; it stays false until a check has
     * answered.
     */
    private boolean isRichPagePlan;

    /**
     * underTable is only passed on to the properties/history form.
     */
    public PlanDetail(boolean underTable) {
        mainContainer = new HTMLRPCAwareContainer();
        mainContainer.setCssClass("cydevia-dle-Wrapper");
        registerChild(mainContainer);
        form = new PlanForm(underTable, this);
        // The rich-page widget always targets the currently selected plan. Once its model loads,
        // its toolbar's overview, properties and history actions are routed back to this widget.
        rpeWidget = new RpeWidget(JSPageWidgetEnum.Plan) {

            @Override
            @NotNull
            protected ModelObjectReference createReference(@NotNull PortalSiteContext context, @NotNull String subPath) {
                return ObjectUtils.notNull(getSelectedPlanReference());
            }

            @Override
            protected void modelLoaded(@NotNull RpeModel model) {
                createToolbarCallback(model);
            }
        };
    }

    private void createToolbarCallback(RpeModel model) {
        model.getDetails().setToolbarCallback(new RpeToolbarCallback() {

            @Override
            public void showOverview() {
                PlanDetail.this.showOverview();
            }

            @Override
            public void showProperties() {
                PlanDetail.this.showProperties();
            }

            @Override
            public void showHistory() {
                PlanDetail.this.showHistory();
            }
        });
    }

    /**
     * Built lazily and given the current callback. clearViews drops it, so the next access builds
     * a fresh view.
     */
    @NotNull
    private PlanWorkItemsCompare getCompareView() {
        if (compareWorkItemsPage == null) {
            compareWorkItemsPage = new PlanWorkItemsCompare(this, ClientUiContext.getInstance());
            compareWorkItemsPage.setParametersChangedCallback(callback);
        }
        return compareWorkItemsPage;
    }

    @NotNull
    private PlanFromRevisionView getRevisionView() {
        if (revisionView == null) {
            revisionView = new PlanFromRevisionView(this, ClientUiContext.getInstance());
            revisionView.setParametersChangedCallback(callback);
        }
        return revisionView;
    }

    /**
     * Returns the only URI when exactly one is displayed. For zero or several URIs it returns
     * null, which callers treat as not being in single mode.
     */
    @Nullable
    private String getSelectedPlanUri() {
        if (uris.size() != 1) {
            return null; // bulk or nothing displayed
        }
        return uris.iterator().next();
    }

    @Nullable
    public PlanReference getSelectedPlanReference() {
        return JSPlan.getReferenceFromUri(getSelectedPlanUri());
    }

    /**
     * Applies the 'revision' parameter only when it is non-blank. For example, id P1 with revision
     * 42 gives P1's reference at 42, while an empty or missing revision leaves the plain
     * reference.
     */
    @Nullable
    public PlanReference getSelectedPlanReferenceWithRevision() {
        PlanReference reference = getSelectedPlanReference();
        String revision = parameters.get("revision");
        if (reference != null && !StringUtils.isEmptyTrimmed(revision)) {
            reference = reference.getWithRevision(revision);
        }
        return reference;
    }

    /**
     * Installs the widget for the current state for the single displayed plan, then notifies the
     * parameters-changed callback. It returns early, without calling the callback, when no single
     * plan is selected.
     */
    protected void handleChangeForSinglePlan() {
        PlanReference reference = getSelectedPlanReference();
        if (reference == null) {
            return; //bulk or nothing displayed
        }
        // now we know we are in singe mode
        switch (state) {
        case overview:
            if (isRichPagePlan) {
                mainContainer.setContent(rpeWidget);
                setParametersToRpe();
            } else {
                // A non-rich overview shows the wiki 'view' page at the context baseline and
                // builds a new page widget on every call.
                EasyURL url = createWikiBasicUrl("view", null);
                wikiContainer = new HTMLPageWidget(url);
                mainContainer.setContent(wikiContainer);
            }
            break;
        case properties:
        case history:
            // Properties and history share one form, which is reinstalled only when something else
            // is showing. In both cases it receives getParameters(), which carries tab=properties
            // or view=history for the current state.
            if (mainContainer.getContentWidget() != form) {
                mainContainer.setContent(form);
            }
            form.setParameters(context, null, getParameters());
            break;
        case fromRevision:
            // A rich-page plan shows its revisions inside the editor widget; other plans use the
            // separate revision view.
            if (isRichPagePlan) {
                mainContainer.setContent(rpeWidget);
                setParametersToRpe();
            } else {
                setViewToMainContainer(getRevisionView());
                getRevisionView().setParameters(context, null, parameters);
            }
            break;
        // Compare ignores isRichPagePlan and is reached without an existence check from
        // processParameters and showCompare.
        case compare:
            setViewToMainContainer(getCompareView());
            getCompareView().setParameters(context, null, parameters);
            break;
        case bulk:
            // do nothing
            break;
        default:
            break;
        }
        if (callback != null) {
            callback.callBack();
        }
    }

    /**
     * The editor gets a copy without 'view', so the stored parameters still keep that key.
     */
    private void setParametersToRpe() {
        Map<String, String> parametersCopy = new LinkedHashMap<String, String>(parameters);
        parametersCopy.remove("view");
        rpeWidget.setParameters(context, null, parametersCopy);
    }

    /**
     * Focus is updated only after the wrapped view has been placed in the container.
     */
    private void setViewToMainContainer(@NotNull PlanHistoryViewBase view) {
        HTMLJsGwtWidget wrapper = new HTMLJsGwtWidget(view.getWidget());
        wrapper.setCssClass("cydevia-dle-Wrapper");
        mainContainer.setContent(wrapper);
        view.updateFocus();
    }

    @NotNull
    public EasyURL createWikiBasicUrl(@NotNull String action, @Nullable String revision) {
        // Callers must be in single mode, because the selected reference is passed through
        // notNull.
        PlanReference reference = ObjectUtils.notNull(getSelectedPlanReference());
        EasyURL url = new EasyURL();
        url.addPathParts("cydevia", "wiki");
        String baseline = context.getBaseline();
        // A given revision replaces the context baseline and hides the menu view. For example,
        // revision "123" gives
        // cydevia/wiki/baseline/123/bin/<action>/project/<p>/page/_plans/<id>?hideMenuView=true.
        if (!StringUtils.isEmptyTrimmed(revision)) {
            baseline = revision;
            url.setQueryParam(PARAM_HIDE_MENUVIEW, Boolean.TRUE.toString());
        }
        // With no revision and no context baseline, the baseline segment is left out of the path
        // entirely.
        if (baseline != null) {
            url.addPathParts("baseline", baseline);
        }
        url.addPathParts("bin", action, "project", reference.projectId(), "page", "_plans", reference.id());
        return url;
    }

    @Override
    public void render(IHTMLJsBuilder builder) {
        mainContainer.render(builder);
    }

    @Override
    public void setParameters(PortalSiteContext context, String subPath, Map<String, String> parameters) {
        this.context = context;
        this.parameters.clear();
        if (parameters != null) {
            this.parameters.putAll(parameters);
        }
        processParameters();
    }

    /**
     * Rebuilds the displayed URI from 'id' and the context project, then picks the state. A
     * non-null 'revision2' or view=compare selects compare, which is displayed without an
     * existence check. Otherwise any non-null revision (even an empty one) wins over view=history,
     * which wins over tab=properties, with overview as the fallback. For example, view=history
     * together with revision=5 gives fromRevision.
     */
    private void processParameters() {
        clearViews();
        uris.clear();
        String id = parameters.get("id");
        // Context is read here, so this must only run after setParameters has stored it.
        String projectId = context.getScope().getProjectId();
        // A blank project or id leaves uris empty, so later steps see no selected plan.
        if (!StringUtils.isEmptyTrimmed(projectId) && !StringUtils.isEmptyTrimmed(id)) {
            uris.add(JSPlan.getSubteraURI(projectId, id));
        }
        final String tab = parameters.get("tab");
        final String view = parameters.get("view");
        final String revision = parameters.get("revision");
        final String revision2 = parameters.get(REVISION2_PARAMETER);
        if (!"compare".equals(view) && revision2 == null) {
            if (revision != null) {
                state = State.fromRevision;
                checkIfExistsAndDisplay();
            } else if ("history".equals(view)) {
                state = State.history;
                checkIfExistsAndDisplay();
            } else if ("properties".equals(tab)) {
                state = State.properties;
                checkIfExistsAndDisplay();
            } else {
                state = State.overview;
                checkIfExistsAndDisplay();
            }
        } else {
            state = State.compare;
            handleChangeForSinglePlan();
        }
    }

    /**
     * Dropping both lazy views forces fresh ones, built with the current callback, for the next
     * plan.
     */
    private void clearViews() {
        compareWorkItemsPage = null;
        revisionView = null;
    }

    /**
     * Asks the server whether the selected plan exists at the requested revision, then displays
     * it. With no single plan, a not-found message appears only when an 'id' was given. If a check
     * for an equal reference is already pending, the view is redrawn immediately with the current
     * isRichPagePlan value, and the pending answer later redraws it again.
     */
    private void checkIfExistsAndDisplay() {
        PlanReference requestedReference = getSelectedPlanReferenceWithRevision();
        if (requestedReference == null) {
            String id = parameters.get("id");
            if (!StringUtils.isEmptyTrimmed(id)) {
                mainContainer.setContent(new HTMLTextWidget(Localization.getString("form.plan.doesNotExist", id)));
            }
            return;
        }
        if (ObjectUtils.areEqual(requestedReference, requestSentFor)) {
            handleChangeForSinglePlan(); // already performed but during this time there was modification
            return;
        }
        // Recorded before sending, so a later call with a different reference makes this answer
        // stale.
        requestSentFor = requestedReference;
        ClientUiContext.getInstance().service().universalService().initialize(new PlanExistenceCheckRequest(requestedReference),
                new RPCWidgetCallback<PlanExistenceCheckRequest>(null, mainContainer, true) {

                    @Override
                    public void callback(PlanExistenceCheckRequest result) {
                        // Answers that arrive after the widget has been detached are ignored.
                        if (!isRegisteredWithParents()) {
                            return;
                        }

                        // A stale answer changes nothing, not even isRichPagePlan.
                        if (requestedReference.equals(requestSentFor)) { // this is still up to date
                            requestSentFor = null; // no request anymore
                            isRichPagePlan = result.isRichPagePlan();
                            // The fromRevision state is displayed whatever the existence result
                            // says.
                            if (result.exists() || state == State.fromRevision) {
                                handleChangeForSinglePlan();
                            } else {
                                mainContainer.setContent(
                                        new HTMLTextWidget(Localization.getString("form.plan.doesNotExist", requestedReference.id())));
                            }
                        }
                    }
                });
    }

    /**
     * Rebuilds navigation parameters from the current state instead of returning the stored map.
     * 'id' comes first, then the state-specific keys. In bulk mode there is no selected reference,
     * so the result is empty.
     */
    @Override
    public Map<String, String> getParameters() {
        PlanReference reference = getSelectedPlanReference();
        Map<String, String> result = new LinkedHashMap<String, String>();
        if (reference != null) {
            result.put("id", reference.id());
        }
        switch (state) {
        case overview:
            if (isRichPagePlan) {
                addParametersFromRpe(result);
            }
            break;
        case properties:
            result.put("tab", "properties");
            break;
        case history:
            result.put("view", "history");
            break;
        case fromRevision:
            if (isRichPagePlan) {
                addParametersFromRpe(result);
                // Keeps a 'revision' key, empty if the editor supplied none, because
                // processParameters maps any non-null revision back to fromRevision.
                if (!result.keySet().contains("revision")) {
                    result.put("revision", "");
                }
            } else {
                // Calling getRevisionView here builds the view if none exists yet.
                result.putAll(getRevisionView().getParameters());
            }
            break;
        case compare:
            result.putAll(getCompareView().getParameters());
            break;
        default:
            break;
        }
        return result;
    }

    /**
     * Falls back to the stored parameters when the editor returns none. 'view' is always removed,
     * matching what setParametersToRpe sends.
     */
    private void addParametersFromRpe(@NotNull Map<String, String> result) {
        Map<String, String> parametersFromRpe = rpeWidget.getParameters();
        if (parametersFromRpe != null) {
            result.putAll(parametersFromRpe);
        } else {
            result.putAll(parameters);
        }
        result.remove("view");
    }

    @Override
    public Map<String, IExtendedParameter> getExtendedParameters() {
        return new HashMap<String, IExtendedParameter>();
    }

    @Override
    public void setExtednedParameters(PortalSiteContext context, Map<String, IExtendedParameter> parameters) {
        // do nothing
    }

    /**
     * Asks whichever component holds edits in the current state. In every other state only the
     * last wiki page, if there is one, can refuse to discard.
     */
    @Override
    public boolean checkDiscardChanges() {
        if (state == State.properties || state == State.history) {
            return form.checkDiscardChanges();
        } else if (state == State.overview && isRichPagePlan) {
            return rpeWidget.checkDiscardChanges();
        } else {
            if (wikiContainer != null) {
                if (!wikiContainer.checkDiscardChanges()) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Checks the same components as checkDiscardChanges, in the same order.
     */
    @Override
    public boolean areThereUnsavedChanges() {
        if (state == State.properties || state == State.history) {
            return form.areThereUnsavedChanges();
        } else if (state == State.overview && isRichPagePlan) {
            return rpeWidget.areThereUnsavedChanges();
        } else {
            if (wikiContainer != null) {
                if (wikiContainer.areThereUnsavedChanges()) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * An empty set is ignored, and nothing changes if unsaved changes are not discarded. A single
     * URI resets to overview and runs the existence check; several URIs switch to bulk.
     */
    @Override
    public void display(Set<String> uris) {
        if (uris.isEmpty()) {
            return;
        }
        if (!checkDiscardChanges()) {
            return;
        }
        clearViews();
        this.uris.clear();
        this.uris.addAll(uris);
        if (this.uris.size() > 1) {
            turnBulkOn();
        } else {
            state = State.overview;
            checkIfExistsAndDisplay();
        }
    }

    /**
     * A new bulk form is built and shown on each call, and mainContainer is not touched here.
     */
    private void turnBulkOn() {
        state = State.bulk;
        PlanDetailsBulkForm form = new PlanDetailsBulkForm(this);
        form.show();
    }

    @Override
    public Set<String> getDisplayedUris() {
        // Returns a copy, so callers cannot change the displayed set.
        Set<String> set = new LinkedHashSet<String>();
        if (uris != null) {
            set.addAll(uris);
        }
        return set;
    }

    @Override
    public void create(Map<String, Object> values) {
        // do nothing
    }

    /**
     * Also passes the callback to views that already exist; views built later receive it in their
     * lazy getters.
     */
    @Override
    public void setParametersChangedCallback(IJSCallback callback) {
        this.callback = callback;
        if (compareWorkItemsPage != null) {
            compareWorkItemsPage.setParametersChangedCallback(callback);
        }
        if (revisionView != null) {
            revisionView.setParametersChangedCallback(callback);
        }
        rpeWidget.setParametersChangedCallback(callback);
    }

    /**
     * Replaces the content with a deletion message, reports the displayed URIs as deleted, then
     * asks the navigator to refresh its plans.
     */
    public void handleRemoved() {
        HTMLContainer result = new HTMLContainer();
        result.setStyles("padding:5px;"); //$NON-NLS-1$
        result.setContent(new HTMLTextWidget(Localization.getString("form.message.deletion.ok"))); //$NON-NLS-1$
        mainContainer.setContent(result);
        if (instancesUpdatedCallback != null) {
            instancesUpdatedCallback.instancesDeleted(uris);
        }
        Navigator.getInstance().refreshPlans(null);
    }

    @Override
    public void setInstancesUpdatedCallback(InstancesUpdatedCallback callback) {
        instancesUpdatedCallback = callback;
        form.setInstancesUpdatedCallback(callback);
    }

    @Override
    public void setTableIterator(ITableIterator iterator) {
        form.setTableIterator(iterator);
    }

    @Override
    public ITableIterator getTableIterator() {
        return form.getTableIterator();
    }

    @Override
    public void setTableSelectionModifier(ITableAndQP.ITableSelectionModifier tableSelectionProvider) {
        // do nothing
    }

    @Override
    public void registered() {
        super.registered();
        subscriptionHandler.subscribe();
    }

    @Override
    public void unregistered() {
        super.unregistered();
        subscriptionHandler.unsubscribe();
    }

    /**
     * True only when a single plan is shown and the path parses to an equal reference.
     */
    private boolean isSamePlan(@Nullable String planPath) {
        PlanReference reference = getSelectedPlanReference();
        if (reference != null && planPath != null) {
            if (reference.equals(PlanReference.fromPath(planPath))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Acts only for the displayed plan and only after the user confirms. Once the server removes
     * the plan, handleRemoved runs if the widget is still attached.
     */
    void removePlan(@Nullable String planPath) {
        if (planPath == null || !isSamePlan(planPath)) {
            return;
        }

        if (!JSSharedUtil.confirm(Localization.getString("form.message.deletion.confirm", JSSharedUtil.getFieldLabel("Plan", null)), true)) {
            return;
        }

        ClientUiContext.getInstance().service().universalService().persist(new RemovePlanRequest(PlanReference.fromPath(planPath)),
                new RPCExtendedCallback<RemovePlanRequest>(null, mainContainer, true) {

                    @Override
                    public void callback(RemovePlanRequest result) {
                        if (!isRegisteredWithParents()) {
                            return;
                        }
                        handleRemoved();
                    }

                });
    }

    public enum State {
        overview, properties, bulk, history, fromRevision, compare
    }

    /**
     * Removing 'revision' makes the existence check target the plain plan reference, and removing
     * 'tab' stops a later processParameters from picking properties.
     */
    public void showOverview() {
        state = State.overview;
        parameters.remove("page_mode");
        parameters.remove("revision");
        parameters.remove("tab");
        checkIfExistsAndDisplay();
    }

    /**
     * Ignored unless planPath names the plan being shown.
     */
    void showProperties(@Nullable String planPath) {
        if (!isSamePlan(planPath)) {
            return;
        }
        showProperties();
    }

    /**
     * Redraws straight away, without an existence check.
     */
    void showProperties() {
        state = State.properties;
        handleChangeForSinglePlan();
    }

    /**
     * Replaces the stored parameters with those derived for the history state, which are just id
     * and view=history. This drops any revision, so the check targets the plain reference.
     */
    public void showHistory() {
        state = State.history;
        parameters.clear();
        parameters.putAll(getParameters());
        checkIfExistsAndDisplay();
    }

    public boolean isHistoryShown() {
        if (state == State.history) {
            return true;
        }
        return false;
    }

    public void showCompare() {
        state = State.compare;
        handleChangeForSinglePlan();
    }

    /**
     * The empty 'revision' marks revision mode for getParameters and processParameters.
     * getSelectedPlanReferenceWithRevision treats it as blank, so the check runs on the plain
     * reference.
     */
    public void showFromRevision() {
        state = State.fromRevision;
        parameters.put("revision", "");
        checkIfExistsAndDisplay();
    }

    @Override
    public boolean isEditMode() {
        return false;
    }

    /**
     * Only the last wiki page can block a re-render, by refusing to discard its changes.
     */
    @Override
    public boolean canReRender() {
        if (wikiContainer != null) {
            if (!wikiContainer.checkDiscardChanges()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void layoutChanged() {
        // do nothing
    }

    @Override
    public void registerExtension(FormExtensionWidget widget) {
        // do nothing for now
    }

    /**
     * Clearing requestSentFor forces a new existence request even while one for the same reference
     * is pending.
     */
    public void refreshPlan() {
        requestSentFor = null;
        showOverview();
    }

}
