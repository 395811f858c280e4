package com.cydevia.alm.tracker.internal.model.signatures;

import com.cydevia.alm.tracker.workflow.config.IAction;
import com.cydevia.alm.tracker.workflow.config.IActionSignaturesConfiguration;
import com.cydevia.alm.tracker.workflow.config.IOperation;
import com.cydevia.alm.tracker.workflow.config.ITransition;
import com.cydevia.alm.tracker.workflow.config.IWorkflowConfig;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.platform.jobs.GenericJobException;
import com.cydevia.platform.jobs.IJob;
import com.cydevia.platform.jobs.scheduler.IJobSchedulerService;
import com.cydevia.platform.jobs.scheduler.JobExecutionRequest;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.validation.constraints.NotNull;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * Recalculates signature states based on workflows configuration
 *
 */
public class SignatureStateRefresher {
    @NotNull
    private static final Logger logger = Logger.getLogger(SignatureStateRefresher.class);

    @NotNull
    private IJobSchedulerService schedulerService;
    
    public SignatureStateRefresher(@NotNull IJobSchedulerService schedulerService) {
        this.schedulerService = schedulerService;
    }
    
    /**
     * Start new job for refreshing signature statuses.
     * 
     * @param contextId    project or global scope of the refresh.
     * @param documentType document prototype name for optimization, null for refreshing all prototype types.
     * @return an instance of created job.
     * @throws GenericJobException if signature status refresh job failed to be scheduled
     */
    @NotNull
    public IJob startRefresh(@NotNull IContextId contextId,
                             @Nullable String documentType) throws GenericJobException {
        Map<String, Object> params = new HashMap<>();
        // Without a document type no query is added, so every document in the scope is refreshed.
        params.put("scope", contextId);
        if (documentType != null) {
            // The job reads this query and ANDs it with the project scope query.
            params.put(SignatureStatesRefreshJob.PARAM_QUERY, "type:" + documentType);
        }

        JobExecutionRequest request = new JobExecutionRequest(SignatureStatesRefreshJob.NAME, SignatureStatesRefreshJob.getJobLabel(), params);
        return schedulerService.scheduleImmediately(request);
    }
    
    /**
     * Start new job for refreshing signature statuses if the workflow configuration changed signature behavior.
     *
     * @param contextId     project or global scope of the refresh.
     * @param documentType  document prototype name for optimization, null for refreshing all prototype types.
     * @param oldConfig     original workflow configuration.
     * @param newConfig     new workflow configuration.
     * @return an instance of created job, or null if no refresh is needed.
     * @throws GenericJobException if signature status refresh job failed to be scheduled
     */
    @Nullable
    public IJob startRefreshIfNeeded(@NotNull IContextId contextId, @Nullable String documentType,
            @Nullable IWorkflowConfig oldConfig, @Nullable IWorkflowConfig newConfig) throws GenericJobException {
        if (isSignatureStateRefreshNeeded(oldConfig, newConfig)) {
            return startRefresh(contextId, documentType);
        }
        return null;
    }
    
    /**
     * Checks if signature state refresh if needed for given workflow configurations change.
     * For {@code null} configuration (when configuration is being created or deleted) it actually checks if any of the actions
     * use signatures.
     *  
     * @param configBefore  original workflow configuration.
     * @param configAfter   new workflow configuration.
     * 
     * @return              true if signature state refresh is needed, false otherwise.
     */
    private boolean isSignatureStateRefreshNeeded(@Nullable IWorkflowConfig configBefore, @Nullable IWorkflowConfig configAfter) {
        // The prototype comes from whichever config exists; only document ("Module") workflows
        // ever need a refresh.
        if (configBefore == null && configAfter == null) {
            return false;
        }

        String prototype = (configAfter != null) ? (configAfter.getPrototype()) : (configBefore.getPrototype());
        if ("Module".equals(prototype)) {
            // refresh only for signatures config change
            if (configBefore == null) {
                return usesSignatures(configAfter);
            } else if (configAfter == null) {
                return usesSignatures(configBefore);
            } else if (isSignaturesConfigurationChanged(configBefore, configAfter)) {
                return true;
            }
        }
        return false;
    }
    
    private boolean usesSignatures(@NotNull IWorkflowConfig config) {
        for (IAction action : config.getActions()) {
            if (action.getSignaturesConfiguration().areSignaturesEnabled()) {
                return true;
            }
        }
        return false;
    }

    private boolean isSignaturesConfigurationChanged(@NotNull IWorkflowConfig configBefore, @NotNull IWorkflowConfig configAfter) {
        // Actions are compared per from/to state pair rather than by action id, so moving a
        // signing action to a new transition also counts as a change.
        Map<TransitionKey, IAction> beforeTransitions = createTransitionsMap(configBefore);
        Map<TransitionKey, IAction> afterTransitions = createTransitionsMap(configAfter);
    
        Set<TransitionKey> keys = new HashSet<>();
        keys.addAll(beforeTransitions.keySet());
        keys.addAll(afterTransitions.keySet());
        
        for (TransitionKey key : keys) {
            IAction beforeAction = beforeTransitions.get(key);
            IAction afterAction = afterTransitions.get(key);
            if (isActionSignaturesConfigurationChanged(beforeAction, afterAction)) {
                if (isActionSignaturesConfigurationChanged(beforeAction, afterAction)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * The result is true when signatures are switched on or off, or when both sides have them
     * enabled and the policy names differ, with a null policy as its own value. A transition found
     * on one side only matters if its action has signatures enabled.
     */
    private boolean isActionSignaturesConfigurationChanged(@Nullable IAction before, @Nullable IAction after) {
        if (before != null && after != null) {
            IActionSignaturesConfiguration beforeCfg = before.getSignaturesConfiguration();
            IActionSignaturesConfiguration afterCfg = after.getSignaturesConfiguration();
            if (beforeCfg.areSignaturesEnabled() != afterCfg.areSignaturesEnabled()) {
                return true;
            } else if (beforeCfg.areSignaturesEnabled() && afterCfg.areSignaturesEnabled()) {
                IOperation beforePolicy = beforeCfg.getSignaturePolicy();
                IOperation afterPolicy = afterCfg.getSignaturePolicy();
                String beforeId = (beforePolicy != null) ? beforePolicy.getName() : null;
                String afterId = (afterPolicy != null) ? afterPolicy.getName() : null;
                return !ObjectUtils.equalsWithNull(beforeId, afterId);
            }
        } else if (before != null && after == null) {
            return before.getSignaturesConfiguration().areSignaturesEnabled();
        } else if (before == null && after != null) {
            return after.getSignaturesConfiguration().areSignaturesEnabled();
        }
        
        return false;
    }

    @NotNull
    private Map<TransitionKey, IAction> createTransitionsMap(@NotNull IWorkflowConfig config) {
        Map<TransitionKey, IAction> map = new HashMap<>();
        for (ITransition transition : config.getTransitions()) {
            String actionId = transition.getActionId();
            // getAction may return null for an unknown id; a later transition with the same
            // from/to pair replaces the earlier one.
            map.put(TransitionKey.createKey(transition), config.getAction(actionId));
        }
        return map;
    }

    /**
     * Map key for a transition's from/to pair; equals and hashCode use both states, so ("a","b")
     * and ("b","a") are different keys.
     */
    private static class TransitionKey {
        @NotNull
        public String fromState;
        @NotNull
        public String toState;

        private TransitionKey(@NotNull String fromState, @NotNull String toState) {
            this.fromState = fromState;
            this.toState = toState;
        }

        @NotNull
        public static TransitionKey createKey(@NotNull ITransition transition) {
            return new TransitionKey(transition.getFromState(), transition.getToState());
        }

        @Override
        public int hashCode() {
            return fromState.hashCode() * 2 + toState.hashCode();
        }

        @Override
        public boolean equals(Object that) {
            if (!(that instanceof TransitionKey)) {
                return false;
            }
            TransitionKey key2 = (TransitionKey)that;
            if (fromState.equals(key2.fromState) && toState.equals(key2.toState)) {
                 return true;
            }
            return false;
        }
    }
    
}
