/*
 * Preview form for a single plan that adds history-related toolbar buttons, draws a few fields in
 * its own way and saves changed values through an RPC data service. While editing, a model
 * listener reacts to changes of the project span or allowed types by sending an
 * AllowedTypeOptionRequest to the server. There, initialize writes the chosen projects and types
 * into the plan and reads back allowed values for three fields, which the callback pushes into the
 * field models. Changing the calculation type toggles whether the estimation field is required and
 * resets the layouter's configuration content. View switches (overview, history, revision,
 * compare) are handed to the PlanDetail, which is also the source of the history state.
 */
package com.cydevia.alm.tracker.web.js.internal.forms;

import com.google.gwt.core.client.GWT;
import com.google.gwt.core.shared.GwtIncompatible;
import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.client.ClientUiContext;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.api.model.plan.Plan;
import com.cydevia.alm.shared.api.model.plan.PlanReference;
import com.cydevia.alm.shared.api.model.project.internal.InternalProject;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.tracker.internal.model.TypeOpt;
import com.cydevia.alm.tracker.model.IPlan;
import com.cydevia.alm.tracker.model.ITypeOpt;
import com.cydevia.alm.tracker.web.internal.shared.JSPlan;
import com.cydevia.alm.tracker.web.internal.shared.JSTypeOption;
import com.cydevia.alm.tracker.web.js.internal.PlanDetail;
import com.cydevia.alm.tracker.web.server.transformer.PlanTransformer;
import com.cydevia.alm.ui.client.model.PObjectDataService;
import com.cydevia.alm.ui.client.model.PObjectDataServiceAsync;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.platform.persistence.spi.EnumOption;
import com.cydevia.portal.js.internal.navigation.classic.Navigator;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.js.viewers.forms.FormModel;
import com.cydevia.portal.js.viewers.forms.PreviewForm;
import com.cydevia.portal.server.IJSObjectTransformer;
import com.cydevia.portal.shared.IAllowedValues;
import com.cydevia.portal.shared.IJSUIObject;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.JSProject;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.editors.JSEditorModel;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarButton;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PlanForm extends PreviewForm<JSPlan, FormModel, PlanFormLayouter> {

    /**
     * Round-trip request object. The client fills planReference, projectIds and allowedWITypeIds,
     * and the server-only initialize fills the three IAllowedValues fields that the client
     * callback reads.
     */
    public static class AllowedTypeOptionRequest implements CanBeInitializedOnServer{
        public PlanReference planReference;
        public StrictListImpl<String> projectIds = new StrictListImpl<String>();
        public StrictListImpl<String> allowedWITypeIds = new StrictListImpl<String>();
        public IAllowedValues allowedValues;
        public IAllowedValues prioritizationAllowedValues;
        public IAllowedValues estimationAllowedValues;

        @Override
        @GwtIncompatible
        public void initialize(@NotNull InternalReadOnlyTransaction transaction) {
            // The project span and allowed types are written onto the plan object before it is
            // transformed, so the allowed values computed below reflect the selections not yet
            // saved rather than the stored ones.
            Plan plan = transaction.plans().getBy().reference(planReference);
            IPlan oldPlan = plan.getOldApi();
            processProjectSpan(transaction, oldPlan);
            processAllowedTypes(oldPlan);

            //transform data
            JSPlan jsPlan = transformToJS(oldPlan);

            // These keys match the field ids requested in transformToJS; any other id would not
            // have been transformed.
            allowedValues =  jsPlan.getAllowedValues("allowedTypes");
            prioritizationAllowedValues = jsPlan.getAllowedValues("prioritizationField");
            estimationAllowedValues = jsPlan.getAllowedValues("estimationField");
        }

        @GwtIncompatible
        @NotNull
        private JSPlan transformToJS(@NotNull IPlan oldPlan) {
            // The casts assume a plan adapts to a PlanTransformer and that its result is a JSPlan.
            PlanTransformer transformer = (PlanTransformer) oldPlan.adapt(IJSObjectTransformer.class);
            List<Object> fieldIds = new ArrayList<Object>();
            fieldIds.add("allowedTypes");
            fieldIds.add("prioritizationField");
            fieldIds.add("estimationField");
            JSPlan jsPlan = (JSPlan) transformer.transformToJS(fieldIds, true, null, null, false, true, null);
            return jsPlan;
        }

        @GwtIncompatible
        private void processAllowedTypes(@NotNull IPlan oldPlan) {
            List<ITypeOpt> allowedTypes = oldPlan.getAllowedTypes();
            // The list returned by the plan is cleared and rebuilt in place, so an empty
            // allowedWITypeIds leaves the plan with no allowed types.
            allowedTypes.clear();
            for (String optionId : allowedWITypeIds) {
                // Each id becomes an option of the "work-item-type" enumeration, in the order sent
                // by the client.
                allowedTypes.add(new TypeOpt(new EnumOption("work-item-type", optionId)));
            }
        }

        @GwtIncompatible
        private void processProjectSpan(@NotNull InternalReadOnlyTransaction transaction, @NotNull IPlan oldPlan) {
            List<IProject> scopes = new ArrayList<IProject>();
            for (String project : projectIds) {
                // Projects are resolved one by one by id and keep the client's order.
                scopes.add(transaction.projects().getBy().id(project).getOldApi());
            }
            // Cleared and refilled in place, like the allowed types.
            oldPlan.getProjectSpan().clear();
            oldPlan.getProjectSpan().addAll(scopes);
        }
    }

    @NotNull
    private final PlanDetail detail;

    private ToolbarButton showInRevisionButton;
    private ToolbarButton compareButton;
    @NotNull
    private final PObjectDataServiceAsync service = CydeviaRPCRB.setTo(GWT.create(PObjectDataService.class));

    /**
     * True only while the allowed-values callback is writing into field models, so any dataChanged
     * events raised then do not start another request.
     */
    private boolean updateByMe = false;

    public PlanForm(boolean underTable, @NotNull PlanDetail detail) {
        super(underTable, false);
        this.detail = detail;
        // Toolbar buttons are created before the layouter, which is registered as a child so it
        // follows the form's lifecycle.
        createToolbarButtons();
        layouter = new PlanFormLayouter(this);
        registerChild(layouter);

    }

    private void createToolbarButtons() {
        createBackButton();
        super.createToolbarButtons(true, true);
        createShowInRevisionButton();
        createCompareButton();
        createHistoryButton();
        createIteratorButtons();
    }

    private void createShowInRevisionButton() {
        showInRevisionButton = new ToolbarButton(Localization.getString("form.plan.showInRevision"), null, //$NON-NLS-1$
                Localization.getString("form.plan.showInRevision.tooltip"), new IJSEventHandler() { //$NON-NLS-1$
            @Override
            public void handleEvent(Event event, Node target) {
                detail.showFromRevision();
            }
        }, false);
        // Hidden at first; updateButtonStates shows it only while history is shown.
        showInRevisionButton.setVisible(false);
        toolbar.addControl(showInRevisionButton);
    }

    private void createCompareButton() {
        compareButton = new ToolbarButton(Localization.getString("form.plan.compare"), null,
                Localization.getString("form.plan.compare.tooltip"), new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                detail.showCompare();
            }
        }, false);
        compareButton.setVisible(false);
        toolbar.addControl(compareButton);
    }

    @Override
    protected void updateButtonStates() {
        super.updateButtonStates();
        // Both history-only buttons follow the same flag that hides edit, save and cancel below.
        showInRevisionButton.setVisible(isHistoryShown());
        compareButton.setVisible(isHistoryShown());
    }

    @Override
    protected boolean isHistoryShown() {
        return detail.isHistoryShown();
    }

    @Override
    protected void handleHistoryButtonClick() {
        // Acts as a toggle: from history it goes back to the overview; otherwise history opens
        // only if checkDiscardChanges returns true, so unsaved edits can stop the switch.
        if(isHistoryShown()) {
            detail.showOverview();
        } else if(checkDiscardChanges()) {
            detail.showHistory();
        }
    }

    @Override
    protected boolean getEditButtonVisibility() {
        // Editing, saving and cancelling are unavailable while the history view is shown, whatever
        // the base class decides.
        return super.getEditButtonVisibility() && !isHistoryShown();
    }

    @Override
    protected boolean getSaveButtonVisibility() {
        return super.getSaveButtonVisibility() && !isHistoryShown();
    }

    @Override
    protected boolean getCancelButtonVisibility() {
        return super.getCancelButtonVisibility() && !isHistoryShown();
    }

    @Override
    protected void handleBack() {
        detail.showOverview();
    }

    @Override
    protected FormModel createFormModel() {
        return new FormModel();
    }

    @Override
    protected void prepareForEdit() {
        super.prepareForEdit();
        model.addListener(new FormModel.DefaultListener() {
            @Override
            public void dataChanged(String fieldId) {
                // A calculation type change only updates the estimation field; project span and
                // allowed types changes ask the server for fresh allowed values.
                if("calculationType".equals(fieldId)) {
                    updateEstimationField();
                } else if("projectSpan".equals(fieldId) || "allowedTypes".equals(fieldId)) {
                    // Skips events raised by the callback below while it sets allowed values.
                    if(updateByMe) {
                        return;
                    }
                    final AllowedTypeOptionRequest request = new AllowedTypeOptionRequest();
                    // The plan reference is derived from the URI of the object being edited.
                    request.planReference = JSPlan.getReferenceFromUri(model.getUri());
                    fillProjectIds(request);
                    fillWorkItemAllowedTypes(request);
                    // Asynchronous: the field models change only when the callback runs, and the
                    // edit may have moved on by then.
                    ClientUiContext.getInstance().service().universalService().initialize(request, new RPCRegisteredCallback<AllowedTypeOptionRequest>() {
                        @Override
                        public void callback(AllowedTypeOptionRequest result) {
                            // The flag brackets the three updates so that changes they cause are
                            // ignored by this same listener.
                            updateByMe = true;
                            model.getFieldModel("prioritizationField").setAllowedValues(result.prioritizationAllowedValues);
                            model.getFieldModel("allowedTypes").setAllowedValues(result.allowedValues);
                            model.getFieldModel("estimationField").setAllowedValues(result.estimationAllowedValues);
                            updateByMe = false;
                        }});
                }
            }

            private void fillWorkItemAllowedTypes(@NotNull final AllowedTypeOptionRequest request) {
                // Only entries that are non-null, not marked removed and have a non-empty id are
                // sent; for example [A, removed B, null] sends just ["A"].
                List<JSTypeOption> allowedData = (List<JSTypeOption>) model.getFieldData("allowedTypes");
                for (JSEnumOption option : allowedData) {
                    if(option != null && !option.isRemoved() && !StringUtils.isEmpty(option.getId())) {
                        request.allowedWITypeIds.add(option.getId());
                    }
                }
            }

            private void fillProjectIds(@NotNull final AllowedTypeOptionRequest request) {
                // Same filtering as for allowed types, applied to the selected projects.
                List<JSProject> fieldData = (List<JSProject>) model.getFieldData("projectSpan");
                for (JSProject option : fieldData) {
                    if(option != null && !option.isRemoved() && !StringUtils.isEmpty(option.getId())) {
                        request.projectIds.add(option.getId());
                    }
                }
            }});
        // Runs once on entering edit mode so the required flag matches the current calculation
        // type before any change.
        updateEstimationField();
    }

    private void updateEstimationField() {
        boolean customFieldBased = isCustomFieldBasedCalculation();
        JSEditorModel estimationFieldModel = ObjectUtils.notNull(model.getFieldModel("estimationField"));
        // The estimation field is required only for the "customFieldBased" calculation type.
        estimationFieldModel.setRequired(customFieldBased);

        // Resets the configuration content so the estimation and previous-time-spent fields can
        // appear or disappear, since isFieldVisible depends on the same calculation type.
        layouter.setConfigurationContent();
    }

    private boolean isCustomFieldBasedCalculation() {
        return isCustomFieldBased(getCalculationType());
    }

    private boolean isTimeBasedCalculation() {
        return isTimeBased(getCalculationType());
    }

    @Nullable
    private JSEnumOption getCalculationType() {
        // Starts with the stored value; when a model with a calculationType field model exists,
        // its data replaces it, even if null, so in edit mode the unsaved choice wins.
        JSEnumOption calculationType = (JSEnumOption) data.getValue("calculationType");
        if(model != null) {
            JSEditorModel fieldModel = model.getFieldModel("calculationType");
            if(fieldModel != null) {
                calculationType = (JSEnumOption) fieldModel.getData();
            }
        }
        return calculationType;
    }

    private static boolean isCustomFieldBased(@Nullable JSEnumOption calculationType) {
        // Matches only the option id "customFieldBased"; a null option counts as not custom-field
        // based.
        if(calculationType != null && calculationType.getId().equals("customFieldBased")) {
            return true;
        }
        return false;
    }

    private static boolean isTimeBased(@Nullable JSEnumOption calculationType) {
        // Matches only the option id "timeBased"; a null option gives false.
        if(calculationType != null && calculationType.getId().equals("timeBased")) {
            return true;
        }
        return false;
    }

    @Override
    protected void executeSave(@NotNull SaveChanges changes, RPCCallback<JSPlan> saveCallback) {
        // Only the changed values are sent, under the URI of the model.
        JSPlan object = new JSPlan(model.getUri(), changes.getChangedValues());

        // When the name changes, the callback is wrapped so the navigator's plan list is refreshed
        // right after the original callback has run.
        if (changes.getChangedValues().containsKey("name")) {
            final RPCCallback parentCallback = saveCallback;
            saveCallback = new RPCCallback<JSPlan>() {
                @Override
                @SuppressWarnings("unchecked")
                public void callback(JSPlan result) {
                    parentCallback.callback(result);
                    Navigator.getInstance().refreshPlans(null);
                }
            };
        }
        // Saved under the role of the current navigation context.
        service.saveInstance(object, null, NavigationControler.getInstance().getCurrentContext().getRole(), saveCallback);
    }

    @Override
    protected boolean isRightInstance(IJSUIObject object) {
        // Any object that is not a JSPlan is refused, and a localized, escaped error message is
        // shown in the auxiliary area.
        if (!(object instanceof JSPlan)) {
            displayAuxContent(HTMLBuilder.escape2(Localization.getString("definition.error") +
                    Localization.getString("definition.colon") + " " + //$NON-NLS-1$ //$NON-NLS-2$
                    Localization.getString("form.plan.error.objectIsNotPlan")), true); //$NON-NLS-1$
            return false;
        }
        return true;
    }

    @Override
    public String getPrototypeName() {
        return "Plan";
    }

    @Override
    public void setParameters(PortalSiteContext context, String subPath, Map<String, String> parameters) {
        super.setParameters(context, subPath, parameters);
        // Parameters may be null, in which case revision and id are both null.
        final String revision = parameters != null ? parameters.get("revision") : null;
        final String id = parameters != null ? parameters.get("id") : null;
        final String projectId = context.getScope().getProjectId();
        // The URI is built from the scope's project id, the plan id and the optional revision,
        // then displayed as a one-element set.
        String uri = JSPlan.getSubteraURI(projectId , id, revision);
        Set<String> uris = new LinkedHashSet<String>();
        uris.add(uri);
        display(uris);
    }

    @Override
    protected boolean supportsDelete() {
        // Plans cannot be deleted from this form.
        return false;
    }

    @Override
    public void handleOverField(String fieldId) {
        // Hover handling runs only when no data is loaded or the field is not read-only.
        if(data == null || !data.isReadOnly(fieldId)) {
            super.handleOverField(fieldId);
        }
    }

    @Override
    protected void displayEditor(String fieldId) {
        // The template field never gets an inline editor; every render path below draws it as a
        // link.
        if ("template".equals(fieldId)) {
            return;
        }
        super.displayEditor(fieldId);
    }

    @Override
    public void renderField(IHTMLBuilder builder, String fieldId) {
        if ("template".equals(fieldId)) {
            renderAsLink(builder, fieldId);
            return;
        }
        super.renderField(builder, fieldId);
    }

    @Override
    public void renderScalarField(IHTMLBuilder builder, String fieldId) {
        if ("template".equals(fieldId)) {
            renderAsLink(builder, fieldId);
            return;
        }
        // Outside edit mode the name is plain text and allowed types are a list; in edit mode both
        // use the default scalar rendering.
        if (!editMode && ("name".equals(fieldId))) {
            renderAsText(builder, fieldId);
            return;
        }
        if (!editMode && "allowedTypes".equals(fieldId)) {
            renderListField(builder, fieldId);
            return;
        }
        super.renderScalarField(builder, fieldId);
    }

    @Override
    protected boolean renderEditor(IHTMLBuilder builder, String fieldId) {
        // In edit mode the template stays a link and true is returned in place of an editor.
        if ("template".equals(fieldId)) {
            renderAsLink(builder, fieldId);
            return true;
        }
        return super.renderEditor(builder, fieldId);
    }

    @Override
    protected boolean isDescription(String fieldId) {
        return "description".equals(fieldId);
    }

    @Override
    public boolean isFieldVisible(String fieldId) {
        // The estimation field shows only for custom-field based calculation, and previous time
        // spent only for non-template plans with time-based calculation.
        if("estimationField".equals(fieldId)) {
            return isCustomFieldBasedCalculation();
        }

        if("previousTimeSpent".equals(fieldId)) {
            return !getData().isTemplate() && isTimeBasedCalculation();
        }

        return super.isFieldVisible(fieldId);
    }

    @Override
    protected boolean isOriginallyVisible(String fieldId) {
        if("estimationField".equals(fieldId)) {
            // Unlike isFieldVisible, this uses only the stored calculation type and ignores
            // unsaved edits.
            return PlanForm.isCustomFieldBased((JSEnumOption) data.getValue("calculationType"));
        }
        return super.isOriginallyVisible(fieldId);
    }
}
