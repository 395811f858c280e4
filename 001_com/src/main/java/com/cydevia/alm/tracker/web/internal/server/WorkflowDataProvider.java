/*
 * Moves workflow-designer data between the tracker's stored workflow configuration and the
 * portal's shared transfer objects. Loading reads the status enumeration and the workflow config
 * for a prototype, optional type and scope. It falls back through broader configs and finally an
 * empty stub, then converts actions, states, transitions, signature settings and contribution
 * names into one WorkflowData. Saving runs in a transaction: it checks modify rights, optionally
 * stores the status enumeration, parses the posted XML and replaces the config while keeping the
 * previous one. Once that transaction returns, signature states are refreshed from the old and new
 * configs. All services are static fields looked up once, so the class holds no per-call state of
 * its own.
 */
package com.cydevia.alm.tracker.web.internal.server;

import com.cydevia.alm.administration.web.server.security.IAdministrationPolicy;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.internal.model.signatures.SignatureStateRefresher;
import com.cydevia.alm.tracker.model.IStatusOpt;
import com.cydevia.alm.tracker.web.internal.shared.WorkflowData;
import com.cydevia.alm.tracker.workflow.IContributionsManager;
import com.cydevia.alm.tracker.workflow.IWorkflowManager;
import com.cydevia.alm.tracker.workflow.config.IAction;
import com.cydevia.alm.tracker.workflow.config.IActionSignaturesConfiguration;
import com.cydevia.alm.tracker.workflow.config.IContribution;
import com.cydevia.alm.tracker.workflow.config.IOperation;
import com.cydevia.alm.tracker.workflow.config.ITransition;
import com.cydevia.alm.tracker.workflow.config.IWorkflowConfig;
import com.cydevia.alm.tracker.workflow.config.VerificationException;
import com.cydevia.alm.ui.server.wiki.macro.configuration.WorkflowConfigurationHandler;
import com.cydevia.core.util.exceptions.UserFriendlyRuntimeException;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.jobs.GenericJobException;
import com.cydevia.platform.jobs.scheduler.IJobSchedulerService;
import com.cydevia.platform.persistence.IConfigurableEnumeration;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.portal.server.PObjectDataProvider;
import com.cydevia.portal.server.TransactionalExecuter;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.portal.shared.workflowdesigner.WFActionInfo;
import com.cydevia.portal.shared.workflowdesigner.WFActionSignatures;
import com.cydevia.portal.shared.workflowdesigner.WFAutoSignature;
import com.cydevia.portal.shared.workflowdesigner.WFOperation;
import com.cydevia.portal.shared.workflowdesigner.WFOperationInfo;
import com.cydevia.portal.shared.workflowdesigner.WFParamInfo;
import com.cydevia.portal.shared.workflowdesigner.WFStatusInfo;
import com.cydevia.portal.shared.workflowdesigner.WFTransitionInfo;
import com.cydevia.subterra.base.data.identification.ContextId;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.model.IEnumType;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;

/**
 * Holder of static methods only; every call works through the platform services held in the static
 * fields below.
 */
public class WorkflowDataProvider {

    @NotNull
    private static final com.cydevia.core.util.logging.Logger logger = com.cydevia.core.util.logging.Logger.getLogger(WorkflowDataProvider.class);

    /**
     * Each lookup runs once, when the class is initialised, so the platform must already be
     * running the first time any method here is called.
     */
    private static IDataService dataService = PlatformContext.getPlatform().lookupService(IDataService.class);

    private static ITrackerService trackerService = PlatformContext.getPlatform().lookupService(ITrackerService.class);

    private static IRepositoryConfigService configService = PlatformContext.getPlatform().lookupService(IRepositoryConfigService.class);

    private static IAdministrationPolicy administrationPolicy = PlatformContext.getPlatform().lookupService(IAdministrationPolicy.class);

    @NotNull
    private static IJobSchedulerService schedulerService = PlatformContext.getPlatform().lookupService(IJobSchedulerService.class);

    /**
     * Replaces the workflow configuration for the given scope, prototype and optional type with
     * the one described by xmlData. When statusXml is given, the status enumeration is saved
     * first, together with the states whose sort order changed. Verification failures reach the
     * caller as UserFriendlyRuntimeException.
     */
    public static void saveWorkflowDataByContext(@NotNull final PortalSiteContext context, @NotNull final String xmlData,
            @Nullable final String statusXml, @Nullable final String[] statesWithChangedSortOrder, @NotNull final String prototype,
            @Nullable final String typeId) {
        final IContextId contextId = PObjectDataProvider.scopeToContextId(context.getScope());
        // Slot 0 receives the configuration in force before the update and slot 1 the newly parsed
        // one. An array is used because the anonymous transactional block can only capture
        // effectively final locals, and both values are needed after execute() returns.
        final IWorkflowConfig[] configs = new IWorkflowConfig[2];
        new TransactionalExecuter<Object>() {
            @Override
            public Object executeImpl() {
                // Checked inside the transaction and before any write, so a refused user changes
                // neither the statuses nor the workflow.
                administrationPolicy.checkCanModify(contextId);
                try {
                    if (statusXml != null) {
                        // The enumeration id is taken from the prototype's "status" key type, so
                        // the posted statuses are stored in whichever enumeration that key is
                        // bound to.
                        IEnumType ett = (IEnumType) dataService.getPrototype(prototype).getKeyType("status");
                        String enumId = ett.getEnumerationId();
                        EnumerationDataProvider.saveEnumerationDataByContext(context, statusXml, typeId, enumId);
                        EnumerationDataProvider.saveEnumPortProcess(context, typeId, enumId, statesWithChangedSortOrder);
                    }
                    IWorkflowManager workflowManager = trackerService.getWorkflowManager();
                    configs[1] = null;
                    try {
                        // UTF-8 is always supported by Java, so the catch below exists only to
                        // satisfy the checked exception.
                        configs[1] = workflowManager.parseWorkflowConfig(new ByteArrayInputStream(xmlData.getBytes("UTF-8")));
                    } catch (UnsupportedEncodingException e) {
                        throw new RuntimeException(e);
                    }
                    // A parse result of null is treated as a failure, which throws out of the
                    // transactional block before anything is updated.
                    if (configs[1] == null) {
                        throw new RuntimeException("Workflow configuration could not be parsed?");
                    }

                    // The current configuration is read before updateWorkflowConfig runs; reading
                    // it afterwards would return the new one and leave the signature refresh
                    // nothing to compare.
                    configs[0] = workflowManager.getWorkflowConfig(prototype, typeId, contextId);

                    workflowManager.updateWorkflowConfig(configs[1], typeId, contextId);
                    return null;
                } catch (VerificationException e) {
                    throw new UserFriendlyRuntimeException(e.getMessage(), e);
                }
            }
        }.execute();

        // Runs only after the transactional block has returned without throwing, using the before
        // and after configurations captured in configs.
        WorkflowConfigurationHandler configurationHandler = new WorkflowConfigurationHandler();
        configurationHandler.refreshSignatureStates(contextId, typeId, configs[0], configs[1]);
    }

    /**
     * Builds the designer's WorkflowData for a prototype, scope and optional type, including
     * whether the user may modify it and whether the scope has its own status configuration. A
     * VerificationException is reported with the localized invalid-configuration message.
     */
    public static WorkflowData loadWorkflowDataByContext(@NotNull final PortalSiteContext context, @NotNull final String prototype,
            @Nullable final String typeId) {
        WorkflowData result = new WorkflowData();
        result.typeId = typeId;
        try {
            IContextId contextId = PObjectDataProvider.scopeToContextId(context.getScope());

            result.canModify = administrationPolicy.canModify(contextId);
            // A context that carries a name is flagged as project-level configuration.
            result.isProjectConfiguration = contextId.getContextName() != null;

            IConfigurableEnumeration statusEnum = (IConfigurableEnumeration) dataService.getEnumerationForKey(prototype, "status", contextId);
            String statusConfigId = statusEnum.getConfigurationId();
            // True only when a status configuration exists for update at exactly this type and
            // context.
            Object configurationForUpdate = configService.getConfigurationForUpdate(statusConfigId, typeId, contextId);
            result.hasOwnStatusConfiguration = configurationForUpdate != null;

            // Besides returning a config, never null, this sets result.isExistingConfiguration.
            IWorkflowConfig readWorkflowConfig = getConfiguration(context, prototype, typeId, contextId, result);
            readWorkflowConfig.getTransitions();
            IEnumOption type = getType(prototype, typeId, contextId);
            IEnumeration states = dataService.getEnumerationForKey(prototype, "status", contextId);
            // States are limited to the options available for the resolved type; with no typeId
            // the type is null.
            List statesByType = states.getAvailableOptions(type);

            // Actions are converted before transitions because convertTransitions resolves each
            // transition's action by id in this list, so the transitions share the same
            // WFActionInfo objects that are sent to the client.
            result.actions = convertActions(readWorkflowConfig.getActions(), readWorkflowConfig.getInitialActionId());
            result.signaturePolicies = getSignaturePolicies(prototype);
            // States are sorted by their sort order before transitions are built, and the
            // transitions then point at these same WFStatusInfo objects.
            result.states = EnumerationDataProvider.sortBySortOrder(convertStates(statesByType, readWorkflowConfig.getInitialStatus()));
            result.transitions = convertTransitions(readWorkflowConfig.getTransitions(), result.actions, (List<WFStatusInfo>) result.states);
            result.functions = getFunctions(prototype);
            result.conditions = getConditions(prototype);
            // Each action's messages about conditions, functions and signature policies are
            // flattened into three lists for the designer to show.
            result.notRecognizedConditionsMessages = getAllNotRecognizedConditionsMessages(readWorkflowConfig.getActions());
            result.notRecognizedFunctionsMessages = getAllNotRecognizedFunctionsMessages(readWorkflowConfig.getActions());
            result.notRecognizedSignaturePolicyMesssages = getAllNotRecognizedSignaturePolicyMessages(readWorkflowConfig.getActions());
        } catch (VerificationException e) {
            throw new UserFriendlyRuntimeException(Localization.getString("administration.workflow.message.invalidConfiguration", new String[] { e.getMessage() }));
        }
        return result;
    }

    /**
     * Resolves typeId to the matching option of the prototype's "type" enumeration in this
     * context. When no option has that id, wrapOption builds one for it, so an unlisted type still
     * filters states. A null typeId gives null.
     */
    @Nullable
    private static IEnumOption getType(@NotNull String prototype, @Nullable String typeId, @NotNull IContextId contextId) {
        if (typeId == null) {
            return null;
        }
        IEnumeration types = dataService.getEnumerationForKey(prototype, "type", contextId);
        Iterator iter = types.getAllOptions().iterator();
        while (iter.hasNext()) {
            IEnumOption opt = (IEnumOption) iter.next();
            if (opt.getId().equals(typeId)) {
                return opt;
            }
        }
        return types.wrapOption(typeId);
    }

    /**
     * Returns the names of the workflow functions registered for the prototype. The default-locale
     * Collator sorts them by language rules rather than by raw character codes.
     */
    @NotNull
    private static ArrayList<String> getFunctions(@NotNull String prototype) {
        IContributionsManager contributionsManager = trackerService.getWorkflowManager().getContributionsManager();
        Map functions = contributionsManager.getFunctions(prototype);
        ArrayList<String> result = new ArrayList<String>();
        result.addAll(functions.keySet());
        Collections.sort(result, Collator.getInstance());
        return result;
    }

    /**
     * Same as getFunctions but for the registered condition names.
     */
    @NotNull
    private static ArrayList<String> getConditions(@NotNull String prototype) {
        IContributionsManager contributionsManager = trackerService.getWorkflowManager().getContributionsManager();
        Map conditions = contributionsManager.getConditions(prototype);
        ArrayList<String> result = new ArrayList<String>();
        result.addAll(conditions.keySet());
        Collections.sort(result, Collator.getInstance());
        return result;
    }

    /**
     * Lookup order: the exact type in the given context, then the type-less config in that
     * context. For a project scope it then tries the type in the global "default" context, then
     * the type-less global config, and finally an empty stub. For example, a project type "task"
     * with no config of its own, and no type-less project config, gets the global "task" config.
     * isExistingConfiguration reflects only the first, exact lookup.
     */
    @NotNull
    private static IWorkflowConfig getConfiguration(@NotNull final PortalSiteContext context, @NotNull final String prototype,
            @Nullable final String typeId, @NotNull IContextId contextId, @NotNull final WorkflowData data) throws VerificationException {
        IWorkflowConfig readWorkflowConfig = null;
        IWorkflowManager workflowManager = trackerService.getWorkflowManager();
        readWorkflowConfig = workflowManager.readWorkflowConfig(prototype, typeId, contextId);
        data.isExistingConfiguration = readWorkflowConfig != null;
        if (readWorkflowConfig == null) {
            // Built on every fallback, but used only in the project-scope branch.
            IContextId globalContextId = ContextId.getGlobalContextId("default");
            if (context.getScope().getProjectId() == null) {
                readWorkflowConfig = workflowManager.readWorkflowConfig(prototype, null, contextId);
            } else {
                readWorkflowConfig = workflowManager.readWorkflowConfig(prototype, null, contextId);
                if (readWorkflowConfig == null) {
                    readWorkflowConfig = workflowManager.readWorkflowConfig(prototype, typeId, globalContextId);
                    if (readWorkflowConfig == null) {
                        readWorkflowConfig = workflowManager.readWorkflowConfig(prototype, null, globalContextId);
                    }
                }
            }
        }
        if (readWorkflowConfig == null) {
            readWorkflowConfig = new IWorkflowConfig() {

                @NotNull
                public String getPrototype() {
                    return prototype;
                }

                @NotNull
                public IAction createAction(@NotNull String id, @NotNull String name) {
                    throw new UnsupportedOperationException();
                }

                @NotNull
                public IOperation createOperation(@NotNull String name, @NotNull Map<String, String> arguments) {
                    throw new UnsupportedOperationException();
                }

                @NotNull
                public ITransition createTransition(@NotNull String from, @NotNull String to, @NotNull String actionId) {
                    throw new UnsupportedOperationException();
                }

                @Nullable
                public IAction getAction(@NotNull String actionId) {
                    return null;
                }

                @NotNull
                public Collection<IAction> getActions() {
                    return new HashSet<IAction>();
                }

                @NotNull
                public Map<String, IAction> getActionsMap() {
                    return new HashMap<String, IAction>();
                }

                @Nullable
                public String getInitialActionId() {
                    return null;
                }

                @NotNull
                public String getInitialStatus() {
                    return "";
                }

                @NotNull
                public Set<ITransition> getTransitions() {
                    return new HashSet<ITransition>();
                }

                @NotNull
                public Document serializeToXML(@NotNull IContributionsManager contribs) throws VerificationException {
                    throw new UnsupportedOperationException();
                }

                public void setInitialActionId(@Nullable String actionId) {
                    // Do nothing.
                }

                public void setInitialStatus(@NotNull String status) {
                    // Do nothing.
                }

                public void verify(@NotNull IContributionsManager contribs) throws VerificationException {
                    // Do nothing.
                }

                @Nullable
                public IAction getTransitionAction(@Nullable String currentStatusId, @NotNull String targetStatusId) {
                    return null;
                }

            };
        }
        return readWorkflowConfig;
    }

    /**
     * Turns status options into WFStatusInfo, reading the "description", "iconURL" and "color"
     * properties and keeping the sequence number for the later sort. A state is flagged initial
     * when its id equals initialStatusId. A null list gives an empty result.
     */
    @NotNull
    private static ArrayList<WFStatusInfo> convertStates(@Nullable List statesByType, @NotNull String initialStatusId) {
        ArrayList<WFStatusInfo> result = new ArrayList<WFStatusInfo>();
        if (statesByType == null) {
            return result;
        }
        Iterator iter = statesByType.iterator();
        while (iter.hasNext()) {
            IStatusOpt opt = (IStatusOpt) iter.next();
            String description = (String) opt.getProperty("description");
            String iconUrl = (String) opt.getProperty("iconURL");
            String color = (String) opt.getProperty("color");
            boolean initial = opt.getId().equals(initialStatusId);
            WFStatusInfo stInfo = new WFStatusInfo(opt.getId(), opt.getName(), description, iconUrl, color, initial, opt.getSequenceNumber());
            result.add(stInfo);
        }

        return result;
    }

    /**
     * For each transition, the states are scanned linearly to find the from and to endpoints by
     * id, and the action is found in the action list. An id with no match leaves that part null;
     * for example, a transition from "open" to a "done" state that is missing for this type
     * becomes (openInfo, null, action). The cost is transitions times (states plus actions).
     */
    @NotNull
    private static ArrayList<WFTransitionInfo> convertTransitions(@NotNull Set<ITransition> transitions, @NotNull List<WFActionInfo> actions,
            @NotNull List<WFStatusInfo> states) {
        ArrayList<WFTransitionInfo> result = new ArrayList<WFTransitionInfo>();
        WFStatusInfo from;
        WFStatusInfo to;
        WFActionInfo action;
        WFTransitionInfo trInfo;
        for (ITransition transition : transitions) {
            from = null;
            to = null;
            // The loop does not stop at a match, so if two states shared an id, the later one
            // would win.
            for (WFStatusInfo element : states) {
                if (element.id.equals(transition.getFromState())) {
                    from = element;
                }
                if (element.id.equals(transition.getToState())) {
                    to = element;
                }
            }
            action = getAction(transition.getActionId(), actions);
            trInfo = new WFTransitionInfo(from, to, action);
            result.add(trInfo);
        }
        return result;
    }

    /**
     * Returns the first action whose id matches, or null.
     */
    @Nullable
    private static WFActionInfo getAction(@NotNull String actionId, @NotNull List<WFActionInfo> actions) {
        for (WFActionInfo action : actions) {
            if (action.id.equals(actionId)) {
                return action;
            }
        }
        return null;
    }

    /**
     * The action whose id equals initialActionId gets isInitial; a null initialActionId marks
     * none. Output order follows the collection's iteration order.
     */
    @NotNull
    private static ArrayList<WFActionInfo> convertActions(@NotNull Collection<IAction> actions, @Nullable String initialActionId) {
        ArrayList<WFActionInfo> result = new ArrayList<WFActionInfo>();
        for (IAction action : actions) {
            WFActionInfo acInfo = convertAction(action);
            if (initialActionId != null && initialActionId.equals(acInfo.id)) {
                acInfo.isInitial = true;
            }
            result.add(acInfo);
        }
        return result;
    }

    /**
     * Copies id, label, signature settings, roles, required and cleared fields, conditions and
     * functions into the builder. The three field collections are copied into new lists before
     * being handed over.
     */
    @NotNull
    private static WFActionInfo convertAction(@NotNull IAction action) {
        WFActionInfo.WFActionInfoBuilder builder = new WFActionInfo.WFActionInfoBuilder();
        builder.id(action.getId()).label(action.getName());

        builder.signatures(convertSignatures(action.getSignaturesConfiguration()));
        builder.roles(new ArrayList(action.getRoles()));
        builder.requiredFields(new ArrayList(action.getRequired()));
        builder.clearedFields(new ArrayList(action.getCleared()));

        builder.conditions(convertOperations(action.getConditions()));
        builder.functions(convertOperations(action.getFunctions()));

        return builder.build();
    }

    /**
     * A missing signature policy is carried over as null. The enabled flag and the auto-signature
     * settings are always copied.
     */
    private static WFActionSignatures convertSignatures(@NotNull IActionSignaturesConfiguration signatures) {
        WFActionSignatures signaturesInfo = new WFActionSignatures();
        signaturesInfo.setSignaturesEnabled(signatures.areSignaturesEnabled());

        IOperation signaturePolicy = signatures.getSignaturePolicy();
        signaturesInfo.setSignaturePolicy((signaturePolicy != null) ? convertOperation(signaturePolicy) : null);

        signaturesInfo.setAutoSignature(convertAutoSignature(signatures.getAutoSignatureConfiguration()));

        return signaturesInfo;
    }

    @NotNull
    private static WFAutoSignature convertAutoSignature(@NotNull IActionSignaturesConfiguration.IAutoSignatureConfiguration autoSignature) {
        WFAutoSignature wfAutoSignature = new WFAutoSignature();
        wfAutoSignature.setEnabled(autoSignature.isEnabled());
        wfAutoSignature.setSignerRole(autoSignature.getSignerRole());
        return wfAutoSignature;
    }

    /**
     * One WFOperation per registered signature-policy contribution, carrying its name, label and
     * description, in the map's iteration order.
     */
    @NotNull
    private static ArrayList<WFOperation> getSignaturePolicies(@NotNull String prototype) {
        Map<String, IContribution> contributionMap = trackerService.getWorkflowManager().getContributionsManager().getSignaturePolicies(prototype);
        ArrayList<WFOperation> signatures = new ArrayList<WFOperation>();
        for (Map.Entry<String, IContribution> entry : contributionMap.entrySet()) {
            IContribution contribution = entry.getValue();
            signatures.add(new WFOperation(contribution.getName(), contribution.getLabel(), contribution.getDescription()));
        }
        return signatures;
    }

    @NotNull
    private static ArrayList<WFOperationInfo> convertOperations(@NotNull Set<IOperation> conditions) {
        ArrayList<WFOperationInfo> result = new ArrayList<WFOperationInfo>();
        for (IOperation operation : conditions) {
            result.add(convertOperation(operation));
        }
        return result;
    }

    /**
     * The operation name passes through the legacy-name table, so old configurations show current
     * names in the designer.
     */
    @NotNull
    private static WFOperationInfo convertOperation(@NotNull IOperation operation) {
        return new WFOperationInfo(mapOldOperationName(operation.getName()), convertParams(operation.getParams()));
    }

    @NotNull
    private static ArrayList<String> getAllNotRecognizedConditionsMessages(@NotNull Collection<IAction> actions) {
        ArrayList<String> result = new ArrayList<String>();
        for (IAction action : actions) {
            result.addAll(action.getNotRecognizedConditionsMessages());
        }
        return result;
    }

    @NotNull
    private static ArrayList<String> getAllNotRecognizedFunctionsMessages(@NotNull Collection<IAction> actions) {
        ArrayList<String> result = new ArrayList<String>();
        for (IAction action : actions) {
            result.addAll(action.getNotRecognizedFunctionsMessages());
        }
        return result;
    }

    @NotNull
    private static ArrayList<String> getAllNotRecognizedSignaturePolicyMessages(@NotNull Collection<IAction> actions) {
        ArrayList<String> result = new ArrayList<String>();
        for (IAction action : actions) {
            String notRecognizedSignaturePolicyMessage = action.getNotRecognizedSignaturePolicyMessage();
            if (notRecognizedSignaturePolicyMessage != null) {
                result.add(notRecognizedSignaturePolicyMessage);
            }
        }
        return result;
    }

    /**
     * Maps legacy operation names, both fully qualified and short forms, to current names. Several
     * keys share a target; for example, both ClearAttribute forms map to "ClearField". The
     * double-brace initializer creates an anonymous HashMap subclass.
     */
    @NotNull
    private static final Map<String, String> oldNamesToNew = new HashMap<String, String>() {
        {
            // next are taken from Xray code
            put("com.cydevia.xray.workflow.condition.RoleCondition", "RoleCondition");
            put("com.cydevia.xray.workflow.condition.LinkedWorkitemsCondition", "LinkedWorkItemsStatus");
            put("LinkedWorkItemType", "LinkedWorkItem");
            put("com.cydevia.xray.workflow.condition.LinkedWorkItemTypeCondition", "LinkedWorkItem");
            put("com.cydevia.subterra.server.workflow.script.function.ClearAttribute", "ClearField");
            put("ClearAttribute", "ClearField");
            put("com.cydevia.xray.workflow.function.LinkedWorkitemsFunction", "LinkedWorkItemsStatusChange");
            put("FieldValueChange", "ChangeField");
            put("com.cydevia.xray.workflow.function.FieldValueChange", "ChangeField");
        }
    };

    /**
     * Names not in the table are returned unchanged: "RoleCondition" stays as it is, while
     * "FieldValueChange" becomes "ChangeField".
     */
    @NotNull
    private static String mapOldOperationName(@NotNull String name) {
        String newName = oldNamesToNew.get(name);
        return newName != null ? newName : name;
    }

    /**
     * One WFParamInfo per entry, in the order of the map's key set.
     */
    @NotNull
    private static ArrayList<WFParamInfo> convertParams(@NotNull Map<String, String> params) {
        ArrayList<WFParamInfo> result = new ArrayList<WFParamInfo>();
        for (String name : params.keySet()) {
            String value = params.get(name);
            result.add(new WFParamInfo(name, value));
        }
        return result;
    }

    /**
     * Starts a background job that refreshes signature states for the scope and optional document
     * type. A failure to start the job is logged and rethrown unchecked, so the caller sees it.
     */
    public static void refreshSignatureStates(@NotNull PortalSiteContext context, @Nullable String documentType) {
        IContextId contextId = PObjectDataProvider.scopeToContextId(context.getScope());
        try {
            SignatureStateRefresher refresher = new SignatureStateRefresher(schedulerService);
            refresher.startRefresh(contextId, documentType);
        } catch (GenericJobException e) {
            logger.error("Failed to start signature state refresh job", e);
            throw new RuntimeException("Failed to start signature state refresh job", e);
        }
    }
}
