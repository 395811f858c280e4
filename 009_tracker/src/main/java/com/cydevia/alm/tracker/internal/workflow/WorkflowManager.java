/*
 * Works out which workflow transitions a tracker object can take from its current status, carries
 * them out, and loads, parses and saves the workflow configuration for each prototype. Actions are
 * built from the configured transitions whose source state matches the item's status. Conditions
 * filter them for listing. Performing an action checks the conditions again, runs the validators
 * and functions, records signatures, then sets the new status and recalculates signature states.
 * Each action id is the transition's index in a freshly sorted transition list, so listing and
 * performing must see the same configuration and status. Initial actions are queued by
 * resetWorkflow in a WorkflowInitializer, which calls back through the inner ActionPerformer.
 */
package com.cydevia.alm.tracker.internal.workflow;

import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.internal.model.IInternalWorkflowObject;
import com.cydevia.alm.tracker.internal.model.signatures.SignedContext;
import com.cydevia.alm.tracker.internal.model.signatures.WorkflowSignaturesManager;
import com.cydevia.alm.tracker.internal.workflow.config.WorkflowConfig;
import com.cydevia.alm.tracker.model.IStatusOpt;
import com.cydevia.alm.tracker.model.ITypeOpt;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.model.IWorkflowAction;
import com.cydevia.alm.tracker.model.IWorkflowObject;
import com.cydevia.alm.tracker.model.signatures.ISignature;
import com.cydevia.alm.tracker.model.signatures.ISignatureStateOpt;
import com.cydevia.alm.tracker.model.signatures.ISignatureVerdictOpt;
import com.cydevia.alm.tracker.model.signatures.IWorkflowSignature;
import com.cydevia.alm.tracker.model.signatures.IWorkflowSignaturesManager;
import com.cydevia.alm.tracker.workflow.ICallContext;
import com.cydevia.alm.tracker.workflow.IContributionsManager;
import com.cydevia.alm.tracker.workflow.ISignaturePolicy;
import com.cydevia.alm.tracker.workflow.IWorkflowManager;
import com.cydevia.alm.tracker.workflow.config.IAction;
import com.cydevia.alm.tracker.workflow.config.IActionSignaturesConfiguration;
import com.cydevia.alm.tracker.workflow.config.ITransition;
import com.cydevia.alm.tracker.workflow.config.IWorkflowConfig;
import com.cydevia.alm.tracker.workflow.config.VerificationException;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.exceptions.UserFriendlyRuntimeException;
import com.cydevia.core.util.logging.Logger;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.platform.ExtendedSynchronization;
import com.cydevia.platform.ITransactionService;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.persistence.spi.PObjectList;
import com.cydevia.platform.repository.config.IConfig;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;

public class WorkflowManager implements IWorkflowManager {

    @NotNull
    private static final Logger log = Logger.getLogger(WorkflowManager.class);

    @NotNull
    public static String getConfigId(@NotNull String proto) {
        // The same id is used for reads, updates and saves, so all of them address one repository
        // entry per prototype; for example "WorkItem" yields the fixed prefix followed by
        // "WorkItem".
        return "com.cydevia.alm.tracker.workflow.definition." + proto;
    }

    @NotNull
    private final ITrackerService trackerService;
    @NotNull
    private final IRepositoryConfigService repositoryConfigService;
    @NotNull
    private final IContributionsManager contributionsManager;
    /**
     * Created in the constructor with an ActionPerformer bound to this manager, and holds the
     * items queued by resetWorkflow.
     */
    @NotNull
    private final WorkflowInitializer initializer;

    /**
     * Callback handed to the initializer so it can run an item's initial action and recalculate
     * signature states through this manager's private methods.
     */
    private class ActionPerformer implements WorkflowInitializer.IActionPerformer {

        @Override
        public void performInitialAction(@NotNull IWorkflowObject item) {
            WorkflowAction initAction = getInitialWorkflowAction(item);
            // No configured initial action means nothing runs; any failure, including a failed
            // condition or validator, is rethrown with the prototype label, item id and cause
            // message.
            if (initAction != null) {
                try {
                    executeAction(item, initAction);
                } catch (Exception e) {
                    throw new UserFriendlyRuntimeException(Localization.getString(
                            "core.workflow.message.workflowInitializationFailed", new String[] {
                                    item.getPrototype().getLabel(), item.getId(), e.getMessage() }), e);
                }
            }
        }
        
        @Override
        public void recalculateSignatureStates(@NotNull IWorkflowObject item) {
            WorkflowManager.this.recalculateSignatureStates(item);
        }

    }

    public WorkflowManager(@NotNull ITrackerService trackerService,
            @NotNull IRepositoryConfigService repositoryConfigService,
            @NotNull IContributionsManager contributionsManager) {
        this.trackerService = trackerService;
        this.repositoryConfigService = repositoryConfigService;
        this.contributionsManager = contributionsManager;
        this.initializer = new WorkflowInitializer(new ActionPerformer());
    }

    /**
     * Only forwards the transaction service to the initializer; this manager does not use it
     * directly.
     */
    public void setTxService(@NotNull ITransactionService txService) {
        initializer.setTxService(txService);
    }

    @NotNull
    public ExtendedSynchronization getExtendedSynchronization() {
        return initializer.getExtendedSynchronization();
    }

    @Override
    public void handleSave(@NotNull IWorkflowObject item) {
        // Delegates entirely to the initializer, which holds any initial action queued for this
        // item by resetWorkflow.
        initializer.handleSave(item);
    }

    @Override
    @NotNull
    public IWorkflowAction[] getAvailableActions(@NotNull IWorkflowObject item) {
        ArrayList<IWorkflowAction> result = new ArrayList<IWorkflowAction>();
        for (WorkflowAction action : createWorkflowActions(item)) {
            // Only conditions filter the list here; validators and the signed-context check run
            // later, in verifyAction, when the action is actually performed.
            if (getFailedConditions(item, action).isEmpty()) {
                result.add(new WorkflowActionImpl(item, action));
            }
        }
        sortWorkflowActions(result);
        return result.toArray(new IWorkflowAction[result.size()]);
    }

    private static void sortWorkflowActions(@NotNull List<IWorkflowAction> actions) {
        Collections.sort(actions, new Comparator<IWorkflowAction>() {
            @Override
            public int compare(IWorkflowAction o1, IWorkflowAction o2) {
                // Orders by the target status sequence number, ascending; targets with sequence
                // numbers 1 and 3 compare as 1 - 3 = -2, so 1 comes first. Collections.sort is
                // stable, so equal numbers keep the transition order.
                return o1.getTargetStatus().getSequenceNumber() - o2.getTargetStatus().getSequenceNumber();
            }
        });
    }

    @Override
    @NotNull
    public Map<IWorkflowAction, String> getUnavailableActions(@NotNull IWorkflowObject item) {
        // A LinkedHashMap keeps the sorted transition order, and unlike getAvailableActions the
        // result is not re-sorted by target status.
        Map<IWorkflowAction, String> result = new LinkedHashMap<IWorkflowAction, String>();
        for (WorkflowAction action : createWorkflowActions(item)) {
            String failureMessage = getFailedConditionsMessage(item, action);
            if (failureMessage != null) {
                result.put(new WorkflowActionImpl(item, action), failureMessage);
            }
        }
        return result;
    }    

    @Nullable
    private static String getFailedConditionsMessage(@NotNull IWorkflowObject item, @NotNull WorkflowAction action) {
        Map<ActionCondition, String> failedConditions = getFailedConditions(item, action);
        // Returns null only when every condition passed, which is how callers tell available
        // actions from unavailable ones.
        return failedConditions.isEmpty() ? null : getFailedConditionsMessage(failedConditions);
    }

    @NotNull
    private static String getFailedConditionsMessage(@NotNull Map<ActionCondition, String> failedConditions) {
        StringBuilder result = new StringBuilder();
        for (Map.Entry<ActionCondition, String> failedCondition: failedConditions.entrySet()) {
            // Messages are joined with a newline between them only, so failures "A" and "B" give
            // "A\nB" with no trailing newline.
            if (result.length() > 0) {
                result.append("\n");
            }
            result.append(failedCondition.getValue());
        }
        return result.toString();
    }

    @NotNull
    private List<WorkflowAction> createWorkflowActions(@NotNull IWorkflowObject item) {
        List<WorkflowAction> result = new ArrayList<WorkflowAction>();
        IWorkflowConfig config = getWorkflowConfig(item);
        // With no configuration, or with no current status below, the item has no actions at all.
        if (config == null) {
            return result;
        }
        IStatusOpt status = item.getStatus();
        if (status != null) {
            List<ITransition> allTransitions = getTransitions(config);
            Map<String, IAction> actionsMap = config.getActionsMap();
            String prototype = item.getPrototype().getName();
            String statusId = status.getId();
            int size = allTransitions.size();
            // The id given to each action is its index in the full sorted list, not among the
            // matching ones. With sorted transitions [open->done, open->rejected, done->open], an
            // item in "done" gets one action with id 2.
            for (int i = 0; i < size; i++) {
                ITransition transition = allTransitions.get(i);
                if (statusId.equals(transition.getFromState())) {
                    result.add(new WorkflowAction(
                            prototype,
                            i,
                            actionsMap.get(transition.getActionId()),
                            transition.getToState(),
                            contributionsManager));
                }
            }
            return result;
        } else {
            return result;
        }
    }

    @NotNull
    private static List<ITransition> getTransitions(@NotNull IWorkflowConfig config) {
        // Copies into a new list so that sorting does not reorder the configuration's own
        // collection.
        List<ITransition> transitions = new ArrayList<ITransition>();
        transitions.addAll(config.getTransitions());
        sortTransitions(transitions);
        return transitions;
    }

    // orders transitions by source state, then target state, then action id
    private static void sortTransitions(@NotNull List<ITransition> transitions) {
        // This fixed ordering is what keeps action ids stable between getAvailableActions and
        // performAction, since both rebuild the list through createWorkflowActions.
        Collections.sort(transitions, new Comparator<ITransition>() {
            @Override
            public int compare(ITransition t1, ITransition t2) {
                // All three keys are compared on every call, so every transition needs a non-null
                // source state, target state and action id, or compareTo throws.
                int from = t1.getFromState().compareTo(t2.getFromState());
                int to = t1.getToState().compareTo(t2.getToState());
                int act = t1.getActionId().compareTo(t2.getActionId());
                return from != 0 ? from : to != 0 ? to : act;
            }
        });
    }

    @Nullable
    private static String validate(@NotNull IWorkflowObject item, @NotNull WorkflowAction action) {
        ICallContext context = createCallContext(item, action);
        // Validators run in order, and the first non-null error is returned; later validators are
        // not run.
        for (ActionValidator validator : action.getValidators()) {
            String error = validator.validate(context);
            if (error != null) {
                return error;
            }
        }
        return null;
    }

    @NotNull
    private static Map<ActionCondition, String> getFailedConditions(@NotNull IWorkflowObject item,
            @NotNull WorkflowAction action) {
        Map<ActionCondition, String> result = new LinkedHashMap<ActionCondition, String>();
        ICallContext context = createCallContext(item, action);
        // Every condition is evaluated, with no short-circuit, so the map collects all failure
        // messages.
        for (ActionCondition condition : action.getConditions()) {
            try {
                String message = condition.passesCondition(context);
                if (message != null) {
                    result.put(condition, message);
                }
            } catch (Exception e) {
                String message = String.format("Error when checking condition %s for %s '%s'",
                        condition.getName(), item.getPrototype().getLabel(), item.getId());
                log.error(message, e);
                result.put(condition, condition.getDefaultMessage());
            }
        }
        return result;
    }

    @NotNull
    private static ICallContext createCallContext(@NotNull IWorkflowObject item, @NotNull WorkflowAction action) {
        // Builds a new context on each call, so modified objects are tracked only within the
        // context that executeFunctions creates.
        return new CallContext<IWorkflowObject>(action.getAction().getId(), action.getTargetStatusId(), item);
    }

    @Override
    public IWorkflowAction getInitialAction(@NotNull IWorkflowObject item) {
        WorkflowAction workflowAction = getInitialWorkflowAction(item);
        return workflowAction != null ? new WorkflowActionImpl(item, workflowAction) : null;
    }

    @Nullable
    private WorkflowAction getInitialWorkflowAction(@NotNull IWorkflowObject item) {
        IWorkflowConfig config = getWorkflowConfig(item);
        if (config == null) {
            return null;
        }
        String actionId = config.getInitialActionId();
        String statusId = config.getInitialStatus();
        // Returns null when the configuration has no initial action id, or the id is not in the
        // actions map. The index -1 never equals a transition index, so getWorkflowAction cannot
        // return the initial action.
        IAction action = actionId != null ? config.getActionsMap().get(actionId) : null;
        return action != null ? new WorkflowAction(item.getPrototype().getName(), -1, action, statusId,
                contributionsManager) : null;
    }

    @Nullable
    private WorkflowAction getWorkflowAction(@NotNull IWorkflowObject item, int actionId) {
        // Rebuilds the list from the item's status as it is now, so an id taken from an earlier
        // listing finds nothing if the status has changed since.
        List<WorkflowAction> actions = createWorkflowActions(item);
        for (WorkflowAction action: actions) {
            if (actionId == action.getActionId()) {
                return action;
            }
        }
        return null;
    }

    @Override
    @NotNull
    public IPObjectList performAction(@NotNull IWorkflowObject item, int actionId) {
        // Drops any initial action that resetWorkflow queued for this item, before the explicit
        // action runs.
        initializer.removePendingInitAction(item);
        WorkflowAction action = getWorkflowAction(item, actionId);
        // A null action means the id no longer matches a transition from the current status; the
        // message reports the status change together with the prototype label.
        if (action == null) {
            String failureMessage = Localization
                    .getString("core.workflow.message.statusChanged");
            throw new UserFriendlyRuntimeException(Localization.getString(
                    "core.workflow.message.invalidWorkflowAction", new String[] {
                            failureMessage, item.getPrototype().getLabel() }));
        }
        // Read before execution because the status is overwritten below, and work items keep it as
        // previousStatus.
        IStatusOpt origStatus = (IStatusOpt) item.getValue("status");
        IPObjectList modified;
        try {
            modified = executeAction(item, action);
        } catch (Exception e) {
            throw new UserFriendlyRuntimeException(Localization.getString(
                    "core.workflow.message.workflowActionFailed", new String[] {
                            action.getAction().getName(), item.getPrototype().getLabel(),
                            item.getId(), e.getMessage() }), e);
        }
        if (item instanceof IWorkItem) {
            item.setValue("previousStatus", origStatus);
        }
        // The status changes only after the functions and signature steps succeed, so functions
        // still see the old status, while their context carries the target status id.
        item.setEnumerationValue("status", action.getTargetStatusId());
        // Runs after the status change so that signature states are computed against the new
        // status.
        recalculateSignatureStates(item);
        return modified;
    }

    @NotNull
    private IPObjectList executeAction(@NotNull IWorkflowObject target, @NotNull WorkflowAction action) {
        // Verification runs first, so nothing is executed when a condition or validator fails. The
        // signature steps follow the functions, so the recorded transition revision is read after
        // the functions have run.
        verifyAction(target, action);
        IPObjectList modifiedObjects = executeFunctions(target, action);
        addAutoSignature(target, action);
        closeWorkflowSignature(target, action);
        return modifiedObjects;
    }

    private void addAutoSignature(@NotNull IWorkflowObject target, @NotNull WorkflowAction action) {
        IAction configAction = action.getAction();
        IActionSignaturesConfiguration.IAutoSignatureConfiguration autoSignature = configAction.getSignaturesConfiguration()
                .getAutoSignatureConfiguration();
        // When auto-signing is enabled, the current user's signature is added to the workflow
        // signature for the target status and then signed.
        if (autoSignature.isEnabled()) {
            IStatusOpt targetStatus = (IStatusOpt) target.getEnumerationOptionForField(
                    "status", action.getTargetStatusId());
            IWorkflowSignature signatureContext = target.getWorkflowSignaturesManager()
                    .addWorkflowSignature(targetStatus);
            ISignature signature = signatureContext.addSignature(trackerService
                    .getProjectsService().getCurrentUser());
            ISignatureVerdictOpt currentVerdict = signature.getVerdict();
            IEnumeration<ISignatureVerdictOpt> verdictEnum = target.getProject()
                    .getSignatureVerdictEnum();
            ISignatureVerdictOpt declinedVerdict = verdictEnum.wrapOption("declined");
            // If the user's signature already carries the declined verdict, the whole action
            // fails; executeAction is aborted before closeWorkflowSignature runs.
            if (declinedVerdict.equals(currentVerdict)) {
                throw new UserFriendlyRuntimeException(
                        Localization.getString("core.workflow.message.workflowActionFailed.currentUserDeclined"));
            }
            ISignatureVerdictOpt signedVerdict = verdictEnum.wrapOption("signed");
            // The configured signer role is applied only when one is configured, the signature has
            // no role yet, and it is not already signed.
            if (!ObjectUtils.emptyString(autoSignature.getSignerRole())
                    && ObjectUtils.emptyString(signature.getSignerRole())
                    && !signedVerdict.equals(currentVerdict)) {
                signature.setSignerRole(autoSignature.getSignerRole());
            }
            signature.sign("signed");
        }
    }

    private void closeWorkflowSignature(@NotNull IWorkflowObject target, @NotNull WorkflowAction action) {
        // Runs only when the action has signatures enabled and the object's signatures mode is not
        // OFF. It stores the object's data revision on the target status's workflow signature.
        if (action.getAction().getSignaturesConfiguration().areSignaturesEnabled()) {
            if (getSignaturesMode(target) != IInternalWorkflowObject.SignaturesMode.OFF) {
                IWorkflowSignaturesManager workflowSignaturesManager = target
                        .getWorkflowSignaturesManager();
                IStatusOpt targetStatus = (IStatusOpt) target.getEnumerationOptionForField(
                        "status", action.getTargetStatusId());
                IWorkflowSignature signatureContext = workflowSignaturesManager
                        .addWorkflowSignature(targetStatus);
                signatureContext.setValue("transitionDataRevision",
                        target.getDataRevision());
            }
        }
    }

    @NotNull
    private IInternalWorkflowObject.SignaturesMode getSignaturesMode(@NotNull IWorkflowObject target) {
        // Every workflow object passed in must implement IInternalWorkflowObject, or this cast
        // throws ClassCastException.
        return ((IInternalWorkflowObject) target).getSignaturesMode();
    }

    @NotNull
    private IPObjectList executeFunctions(@NotNull IWorkflowObject item, @NotNull WorkflowAction action) {
        ICallContext context = createCallContext(item, action);
        for (ActionFunction function : action.getFunctions()) {
            function.execute(context);
        }
        return getModifiedObjects(item, context);
    }

    @NotNull
    private IPObjectList getModifiedObjects(@NotNull IWorkflowObject item, @NotNull ICallContext context) {
        Collection modified = context.getModifiedObjects();
        ArrayList modifiedExceptTarget = new ArrayList();
        // Uses identity comparison, so only the exact target instance is left out; other objects
        // the functions modified are returned.
        for (Object obj: modified) {
            if (obj != item) {
                modifiedExceptTarget.add(obj);
            }
        }
        return new PObjectList(
                trackerService.getDataService(),
                modifiedExceptTarget);
    }

    private static void verifyAction(@NotNull IWorkflowObject item, @NotNull WorkflowAction action)
            throws UserFriendlyRuntimeException {
        // Conditions are checked again at execution time, because they may have changed since the
        // actions were listed.
        String failureMessage = getFailedConditionsMessage(item, action);
        if (failureMessage != null) {
            throw new UserFriendlyRuntimeException(Localization.getString(
                    "core.workflow.message.invalidWorkflowAction", new String[] {
                            failureMessage, item.getPrototype().getLabel() }));
        }
        String validationError = validate(item, action);
        if (validationError != null) {
            throw new UserFriendlyRuntimeException(validationError);
        }

        // Only WorkItem transitions whose action has signatures enabled are checked against
        // SignedContext, with a localized description of the operation that names the item id.
        if (item.getPrototype().getName().equals("WorkItem")
                && action.getAction().getSignaturesConfiguration().areSignaturesEnabled()) {
            SignedContext.checkIsIn(Localization.getString(
                    "core.signatures.operation.workItemWorkflowTransition", new String[] {
                            item.getId() }));
        }
    }

    @Override
    public void resetWorkflow(@NotNull IWorkflowObject item) {
        IWorkflowConfig workflowConfig = getWorkflowConfig(item);
        // With no workflow configuration, the item is left entirely unchanged.
        if (workflowConfig == null) {
            return;
        }
        IStatusOpt origStatus = (IStatusOpt) item.getValue("status");
        // The initial action is only queued here for the initializer, not executed;
        // getInitialAction is called just to test whether one exists.
        if (getInitialAction(item) != null) {
            initializer.addPendingInitAction(item);
        }
        if (item instanceof IWorkItem) {
            item.setValue("previousStatus", origStatus);
        }
        // For work items, the resolution is also cleared after the status is reset.
        item.setEnumerationValue("status", getInitialStatusId(item, workflowConfig));
        if (item instanceof IWorkItem) {
            ((IWorkItem) item).setResolution(null);
        }
        recalculateSignatureStates(item);
    }

    @NotNull
    private String getInitialStatusId(@NotNull IWorkflowObject item, @NotNull IWorkflowConfig workflowConfig) {
        String initialStatus = workflowConfig.getInitialStatus();
        if (ObjectUtils.emptyString(initialStatus)) {
            // fall back to the default status option, or the first available one
            IEnumeration enumeration = trackerService.getDataService().getEnumerationForKey(
                    item.getPrototype().getName(),
                    "status",
                    item.getContextId());
            @SuppressWarnings("unchecked")
            List<IEnumOption> allOptions = enumeration.getAvailableOptions(
                    item.getType());
            // The default option and the list of available options are both taken for the item's
            // type, and the default is preferred over the first option.
            IEnumOption defaultOption = enumeration.getDefaultOption(item.getType());
            if (defaultOption != null) {
                initialStatus = defaultOption.getId();
            } else if (!allOptions.isEmpty()) {
                initialStatus = allOptions.get(0).getId();
            }
        }
        return initialStatus;
    }

    private void recalculateSignatureStates(@NotNull IWorkflowObject wfObject) {
        // Recalculates only in mode ON. The cast to WorkflowSignaturesManager is needed because
        // recalculateSignatureStates is called on that implementation type.
        if (getSignaturesMode(wfObject) == IInternalWorkflowObject.SignaturesMode.ON) {
            ((WorkflowSignaturesManager) wfObject
                    .getWorkflowSignaturesManager()).recalculateSignatureStates();
        }
    }

    @Override
    @NotNull
    public IContributionsManager getContributionsManager() {
        return contributionsManager;
    }

    @Override
    @Nullable
    public IWorkflowConfig parseWorkflowConfig(@NotNull InputStream in) throws VerificationException {
        // Passes no log message, unlike readWorkflowConfig, which describes the type, project and
        // prototype.
        return parseWorkflow(in, null);
    }

    @Override
    @Nullable
    public IWorkflowConfig getWorkflowConfig(@NotNull IWorkflowObject target) {
        String prototype = target.getPrototype().getName();
        ITypeOpt type = target.getType();
        // An item with no type asks for the prototype's default configuration, with a null type
        // id.
        String typeId = type != null ? type.getId() : null;
        return getWorkflowConfig(prototype, typeId, target.getContextId());
    }

    @Override
    @Nullable
    public IWorkflowConfig getWorkflowConfig(@NotNull String prototype, @Nullable String typeId,
            @NotNull IContextId contextId) {

        IConfig config = null;
        try {
            // Any failure while fetching is logged and yields null, which callers treat as having
            // no workflow.
            config = repositoryConfigService.getReadConfiguration(
                    getConfigId(prototype), typeId, contextId);
        } catch (Exception e) {
            log.error("Exception while getting workflow configuration.", e);
            return null;
        }

        // The parsed configuration is held as the config's data. When data is absent, a warning is
        // logged only for prototypes that hasTypes reports.
        if (config.getData() != null) {
            return (IWorkflowConfig) config.getData();
        }
        if (hasTypes(prototype, contextId)) {
            String contextName = contextId.getContextName();
            String msg;
            if (typeId != null) {
                msg = Localization
                        .getString(
                                "administration.workflow.message.noValidWorkflowConfigForContextAndPrefix",
                                new String[] { prototype, contextName, typeId });
            } else {
                msg = Localization
                        .getString(
                                "administration.workflow.message.noValidWorkflowConfigForContextAndNoPrefix",
                                new String[] { prototype, contextName });
            }
            log.warn(msg);
        }

        return null;
    }

    private boolean hasTypes(@NotNull String prototype, @NotNull IContextId contextId) {
        // WorkItem and TestRun always count as typed. Module counts only when its "type"
        // enumeration has options, and any other prototype never does.
        switch (prototype) {
        case "WorkItem":
        case "TestRun":
            return true;
        case "Module":
            IEnumeration enumeration = trackerService
                    .getDataService().getEnumerationForKey(prototype, "type", contextId);
            if (enumeration != null && enumeration.getAllOptions() != null
                    && !enumeration.getAllOptions().isEmpty()) {
                return true;
            } else {
                return false;
            }
        default:
            return false;
        }
    }

    @Override
    @Nullable
    public IWorkflowConfig readWorkflowConfig(@NotNull String prototype, @Nullable String type, @NotNull IContextId contextId)
            throws VerificationException {
        // Reads the stored definition as a raw stream and parses it fresh, rather than reusing the
        // cached data that getWorkflowConfig returns.
        InputStream stream = (InputStream) repositoryConfigService.getConfigurationForUpdate(getConfigId(prototype),
                        type, contextId);
        if (stream == null) {
            return null;
        }
        // Builds a log suffix; for example, a null type in project X for WorkItem gives " of type
        // <default> from project X for prototype WorkItem".
        String logMessage = " of type ";
        if (type == null) {
            logMessage += "<default>";
        } else {
            logMessage += type;
        }
        if (contextId.getContextName() != null) {
            logMessage += " from project " + contextId.getContextName();
        } else {
            logMessage += " from global configuration";
        }
        logMessage += " for prototype " + prototype;
        return parseWorkflow(stream, logMessage);
    }

    @Nullable
    private IWorkflowConfig parseWorkflow(@NotNull InputStream stream, @Nullable String logMessage)
            throws VerificationException {
        IWorkflowConfig config;
        // Parse failures are logged and yield null, but a VerificationException thrown by verify
        // reaches the caller.
        try {
            config = new WorkflowConfig(stream, logMessage);
        } catch (Exception e) {
            log.error("Unable to parse workflow", e);
            return null;
        }
        config.verify(contributionsManager);
        return config;
    }

    @Override
    public void updateWorkflowConfig(@NotNull IWorkflowConfig config,
            @Nullable String typeId, @NotNull IContextId contextId) throws VerificationException {
        // Serializes the configuration to XML in memory and saves it under the id of the
        // configuration's own prototype; serialization errors are rethrown as RuntimeException.
        Document doc = config.serializeToXML(contributionsManager);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            DOMHelper.writeDocument(doc, out);
        } catch (Exception e) {
            log.error("Problem while serializing workflow", e);
            throw new RuntimeException(e);
        }
        InputStream in = new ByteArrayInputStream(out.toByteArray());
        repositoryConfigService.saveConfiguration(getConfigId(config.getPrototype()), typeId,
                contextId, in);
    }

    /**
     * @deprecated use extended version.
     */
    @Deprecated
    @Override
    public IWorkflowConfig readWorkflowConfig(@Nullable String type, @NotNull IContextId contextId)
            throws VerificationException {
        // Fixes the prototype to WorkItem and otherwise behaves like the three-argument form.
        return readWorkflowConfig("WorkItem", type, contextId);
    }

    @Override
    @NotNull
    public ISignatureStateOpt calculateSignatureState(@NotNull IWorkflowObject target,
            @NotNull String targetStatusId, @NotNull List<ISignature> signatures) {
        // Looks up the action of the transition from the current status to the target status. No
        // such action, or signatures disabled, gives notAvailable, and a missing policy gives
        // ready.
        IAction action = getCurrentWorkflowAction(target, targetStatusId);
        IEnumeration<ISignatureStateOpt> stateEnum = target.getProject().getSignatureStateEnum();
        if (action != null && action.getSignaturesConfiguration().areSignaturesEnabled()) {
            ISignaturePolicy<IWorkflowObject> policy = createSignaturePolicy(target, action);
            if (policy == null) {
                return stateEnum.wrapOption("ready");
            }
            CallContext<IWorkflowObject> callContext = new CallContext<IWorkflowObject>(
                    action.getId(), targetStatusId, target, true);
            // The policy gets a call context built with the extra true flag and an empty argument
            // map.
            Arguments arguments = new Arguments(new HashMap());
            return policy.getSignatureState(callContext, signatures, arguments);
        } else {
            return stateEnum.wrapOption("notAvailable");
        }
    }

    @Override
    @Nullable
    public String getSignatureStateMessage(@NotNull IWorkflowObject target,
            @NotNull String targetStatusId, @NotNull ISignatureStateOpt state) {
        // The states done and notAvailable get a fixed localized message that names the target
        // status, or its id when the name is empty.
        if (state.getId().equals("done") || state.getId().equals("notAvailable")) {
            IEnumOption targetStatus = target.getEnumerationOptionForField(
                    "status", targetStatusId);
            String targetStatusName = targetStatus.getName();
            if (ObjectUtils.emptyString(targetStatusName)) {
                targetStatusName = targetStatusId;
            }
            if (state.getId().equals("notAvailable")) {
                return Localization.getString("core.workflow.signatureState.notAvailable.message",
                        new String[] { targetStatusName });
            } else {
                return Localization.getString("core.workflow.signatureState.done.message",
                        new String[] { targetStatusName });
            }
        } else {
            // Other states are described by the transition's signature policy, or by a generic
            // message when no policy exists. The method returns null when no transition action is
            // found.
            IAction action = getCurrentWorkflowAction(target, targetStatusId);
            if (action != null) {
                ISignaturePolicy<IWorkflowObject> policy = createSignaturePolicy(target, action);
                if (policy != null) {
                    return policy.getStateMessage(state);
                } else {
                    return Localization.getString("core.workflow.noSignaturePolicy.message");
                }
            }
        }
        return null;
    }

    @Nullable
    private IAction getCurrentWorkflowAction(@NotNull IWorkflowObject target,
            @NotNull String targetStatusId) {
        IStatusOpt currentStatus = target.getStatus();
        // A missing current status is passed on as a null source state id to getTransitionAction.
        String currentStatusId = currentStatus != null ? currentStatus.getId() : null;
        IWorkflowConfig workflowConfig = getWorkflowConfig(target);
        if (workflowConfig != null) {
            return workflowConfig.getTransitionAction(currentStatusId, targetStatusId);
        } else {
            return null;
        }
    }

    @Nullable
    private ISignaturePolicy<IWorkflowObject> createSignaturePolicy(@NotNull IWorkflowObject target, @NotNull IAction action) {
        String prototype = target.getPrototype().getName();
        // A new ContributionsCreator is built on every call, and its policy may be null, which
        // callers handle.
        ContributionsCreator<IWorkflowObject> contributionsCreator = new ContributionsCreator<IWorkflowObject>(prototype, action, contributionsManager);
        return contributionsCreator.createSignaturePolicy();
    }

}
