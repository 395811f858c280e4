/*
 * Registry of workflow contributions, kept per kind in two-level maps keyed by prototype and then
 * by contribution name. Each registered holder goes into one combined index, which createObject
 * and the isDefined and isNotRecognized checks use. Only non-hidden holders also go into the
 * per-kind index behind the getConditions, getFunctions, getValidators and getSignaturePolicies
 * listings. A lookup tries the exact prototype first and then the generic bucket, whose key is
 * null. Registration checks each holder for a duplicate, for a working no-argument constructor and
 * for the right interface. The List setters only log problems, while the Map setters and the add
 * methods throw.
 */
package com.cydevia.alm.tracker.internal.workflow;

import com.cydevia.alm.tracker.spi.workflow.signatures.NotRecognizedSignaturePolicy;
import com.cydevia.alm.tracker.workflow.ICondition;
import com.cydevia.alm.tracker.workflow.IContributionsManager;
import com.cydevia.alm.tracker.workflow.IFunction;
import com.cydevia.alm.tracker.workflow.ISignaturePolicy;
import com.cydevia.alm.tracker.workflow.IValidator;
import com.cydevia.alm.tracker.workflow.config.IContribution;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Workflow contributions manager.
 */
public class ContributionsManager implements IContributionsManager {

    @NotNull
    private static final Logger log = Logger.getLogger(ContributionsManager.class);

    /**
     * @see #isConditionDefined(String)
     */
    @NotNull
    private final Contributions contributions = new Contributions();

    /**
     * @see #getConditions()
     */
    @NotNull
    private final Contributions conditions = new Contributions();
    /**
     * @see #getFunctions()
     */
    @NotNull
    private final Contributions functions = new Contributions();
    /**
     * @see #getValidators()
     */
    @NotNull
    private final Contributions validators = new Contributions();
    /**
     * @see #getSignaturePolicies(String)
     */
    @NotNull
    private final Contributions signaturePolicies = new Contributions();

    /**
     * HashMap accepts a null key, which serves as the bucket for contributions whose prototype is
     * null.
     */
    private static class Contributions {
        /**
         * Keys are prototypes, values are maps(keys are contribution names, values are ContributionHolders)
         */
        @NotNull
        private Map<String, Map<String, ContributionHolder>> contributions = new HashMap<String, Map<String, ContributionHolder>>();

        /**
         * A second add with the same prototype and name replaces the earlier holder.
         */
        public void add(@NotNull String contributionName, @NotNull ContributionHolder holder) {
            String prototype = holder.getPrototype();
            Map<String, ContributionHolder> prototypeMap = contributions.get(prototype);
            if (prototypeMap == null) {
                prototypeMap = new HashMap<String, ContributionHolder>();
                contributions.put(prototype, prototypeMap);
            }
            prototypeMap.put(contributionName, holder);
        }

        public boolean contains(@Nullable String prototype, @NotNull String name) {
            if (get(prototype, name) != null) {
                return true;
            }
            return false;
        }

        @Nullable
        public ContributionHolder get(@Nullable String prototype, @NotNull String name) {
            ContributionHolder contribution = null;
            Map<String, ContributionHolder> prototypeContributions = contributions.get(prototype);
            contribution = get(prototypeContributions, name);
            if (contribution == null) {
                if (prototype != null) {
                    prototypeContributions = contributions.get(null);
                    contribution = get(prototypeContributions, name);
                }
            }
            return contribution;
        }

        @NotNull
        public Map<String, IContribution> getAll(@NotNull String prototype) {
            Map<String, IContribution> res = new HashMap<String, IContribution>();
            Map<String, ContributionHolder> general = contributions.get(null);
            Map<String, ContributionHolder> particular = contributions.get(prototype);
            if (general != null) {
                res.putAll(general);
            }
            if (particular != null) {
                res.putAll(particular);
            }
            return Collections.unmodifiableMap(res);
        }

        private static ContributionHolder get(@Nullable Map<String, ContributionHolder> map, @Nullable Object key) {
            return map != null ? map.get(key) : null;
        }
    }

    @NotNull
    @Override
    public Object createObject(@NotNull String prototype, @Nullable String className)
            throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        if (className == null) {
            throw new IllegalArgumentException("className is null");
        }
        ContributionHolder holder = contributions.get(prototype, className);
        if (holder == null) {
            throw new ClassNotFoundException("There is no contribution with name " + className + " for prototype " + logProto(prototype));
        }

        return holder.getClazz().newInstance();
    }

    private String logProto(@Nullable String prototype) {
        return prototype != null ? prototype : "<any>";
    }

    /**
     * Logging mode: invalid entries are reported and still registered, so loading continues.
     */
    public void setConditionsList(@NotNull Collection<ContributionHolder> newConditions) {
        setConditions(newConditions, false);
    }

    /**
     * Only the map's values are used; each holder's own name is the key, whatever key the map
     * used.
     */
    public void setConditions(@NotNull Map conditionsMap) {
        setConditions(conditionsMap.values(), true);
    }

    /**
     * Registration in the combined index happens before the per-kind index is filled. If a check
     * throws, holders added in earlier iterations stay in the combined index, but none of this
     * batch reaches the per-kind listing.
     */
    private void setConditions(@NotNull Collection<ContributionHolder> collection, boolean throwExceptionOnError) {
        addContributions(collection,ICondition.class,throwExceptionOnError);
        for (ContributionHolder holder : collection) {
        if (!holder.isHidden()) {
                conditions.add(holder.getName(), holder);
            }
        }
    }

    public void setFunctionsList(@NotNull Collection<ContributionHolder> newFunctions) {
        setFunctions(newFunctions, false);
    }

    public void setFunctions(@NotNull Map functionsMap) {
        setFunctions(functionsMap.values(), true);
    }

    private void setFunctions(@NotNull Collection<ContributionHolder> collection, boolean throwExceptionOnError) {
        addContributions(collection,IFunction.class,throwExceptionOnError);
        for (ContributionHolder holder : collection) {
            if (!holder.isHidden()) {
                functions.add(holder.getName(), holder);
            }
        }
    }

    public void setValidatorsList(@NotNull Collection<ContributionHolder> newValidators) {
        setValidators(newValidators, false);
    }
    
    public void setValidators(@NotNull Map validatorsMap) {
        setValidators(validatorsMap.values(), true); 
    }

    private void setValidators(@NotNull Collection<ContributionHolder> collection, boolean throwExceptionOnError) {
        addContributions(collection,IValidator.class,throwExceptionOnError);
        for (ContributionHolder holder : collection) {
            if (!holder.isHidden()) {
                validators.add(holder.getName(), holder);
            }
        }
    }

    public void setSignaturePoliciesList(@NotNull Collection<ContributionHolder> newSignaturePolicies) {
        setSignaturePolicies(newSignaturePolicies, false);
    }
    
    public void setSignaturePolicies(@NotNull Map signaturePoliciesMap) {
        setSignaturePolicies(signaturePoliciesMap.values(), true);    
    }

    private void setSignaturePolicies(@NotNull Collection<ContributionHolder> collection, boolean throwExceptionOnError) {
        addContributions(collection,ISignaturePolicy.class,throwExceptionOnError);
        for (ContributionHolder holder: collection) {
                if (!holder.isHidden()) {
            signaturePolicies.add(holder.getName(), holder);
            }
        }
    }

    /**
     * The duplicate check looks only in the holder's exact prototype bucket, so a name that
     * already exists in the generic bucket is not flagged. When errors are only logged, the holder
     * is still added and a duplicate replaces the earlier one. A trial instantiation checks that
     * the class can be created before it is registered.
     */
    private void addContributions(@NotNull Collection<ContributionHolder> newContribs, @NotNull Class superType, boolean throwExceptionOnError) {
        for (ContributionHolder newContrib:newContribs) {
            if (Contributions.get(contributions.contributions.get(newContrib.getPrototype()), newContrib.getName()) != null) {
                String ex = String.format("Duplicate contribution with name %s", newContrib.getName());
                handleError(ex, throwExceptionOnError);
            }
            try {
                newContrib.getClazz().newInstance();
            } catch (Exception e) {
                String ex = String.format("Unable to instantiate contribution %s; %s", newContrib.getName(), e.getMessage());
                handleError(e, ex, throwExceptionOnError);
            }
            if (!superType.isAssignableFrom(newContrib.getClazz())) {
                String ex = String.format("Contribution %s does not implement interface %s", newContrib.getName(), superType.toString());
                handleError(ex, throwExceptionOnError);
            }
            contributions.add(newContrib.getName(), newContrib);
        }
    }

    /**
     * In throwing mode the original exception is not attached. Its message is already part of the
     * text built by the caller.
     */
    private void handleError(@NotNull Exception throwable, @NotNull String message, boolean throwExceptionOnError) {
        if (throwExceptionOnError) {
            throw new  IllegalArgumentException(message);
        } else {
            log.error(message, throwable);
        }   
    }
    
    private void handleError(@NotNull String message, boolean throwExceptionOnError) {
        if (throwExceptionOnError) {
            throw new  IllegalArgumentException(message);
        } else {
            log.error(message);
        }   
        
    }

    @Override
    public boolean isConditionDefined(@NotNull String protoType, @NotNull String name) {
        try {
            Object object = createObject(protoType, name);
            return (object instanceof ICondition);
        } catch (ClassNotFoundException ex) {
            return false;
        } catch (InstantiationException ex) {
            return false;
        } catch (IllegalAccessException ex) {
            return false;
        }
    }

    @Override
    public boolean isFunctionDefined(@NotNull String protoType,  @NotNull String name) {
        try {
            Object object = createObject(protoType, name);
            return (object instanceof IFunction);
        } catch (ClassNotFoundException ex) {
            return false;
        } catch (InstantiationException ex) {
            return false;
        } catch (IllegalAccessException ex) {
            return false;
        }
    }

    @Override
    public boolean isValidatorDefined(@NotNull String protoType, @NotNull String name) {
        try {
            Object object = createObject(protoType, name);
            return (object instanceof IValidator);
        } catch (ClassNotFoundException ex) {
            return false;
        } catch (InstantiationException ex) {
            return false;
        } catch (IllegalAccessException ex) {
            return false;
        }
    }

    @Override
    public boolean isSignaturePolicyDefined(@NotNull String prototype, @NotNull String name) {
        try {
            Object object = createObject(prototype, name);
            return (object instanceof ISignaturePolicy);
        } catch (ClassNotFoundException ex) {
            return false;
        } catch (InstantiationException ex) {
            return false;
        } catch (IllegalAccessException ex) {
            return false;
        }
    }
    
    /**
     * Deprecated overloads use the "WorkItem" prototype, the same default that ContributionHolder
     * gives new holders.
     */
    @Override
    @Deprecated
    public boolean isConditionDefined(@NotNull String name) {
        return this.isConditionDefined("WorkItem", name);
    }

    @Override
    @Deprecated
    public boolean isFunctionDefined(@NotNull String name) {
        return this.isFunctionDefined("WorkItem", name);
    }

    @Override
    @Deprecated
    public boolean isValidatorDefined(@NotNull String name) {
        return this.isValidatorDefined("WorkItem", name);
    }

    @Override
    public boolean isNotRecognizedCondition(@NotNull String prototype, @NotNull String name) {
        ContributionHolder holder = contributions.get(prototype, name);
        if (holder == null) {
            return false;
        }
        try {
            return holder.getClazz().newInstance() instanceof NotRecognizedCondition;
        } catch (Exception ex) {
            return false;
        }
    }

    @Override
    public boolean isNotRecognizedFunction(@NotNull String prototype, @NotNull String name) {
        ContributionHolder holder = contributions.get(prototype, name);
        if (holder == null) {
            return false;
        }
        try {
            return holder.getClazz().newInstance() instanceof NotRecognizedFunction;
        } catch (Exception ex) {
            return false;
        }
    }

    @Override
    public boolean isNotRecognizedSignaturePolicy(@NotNull String prototype, @NotNull String name) {
        ContributionHolder holder = contributions.get(prototype, name);
        if (holder == null) {
            return false;
        }
        try {
            return holder.getClazz().newInstance() instanceof NotRecognizedSignaturePolicy;
        } catch (Exception ex) {
            return false;
        }
    }
    
    @Override
    @Deprecated
    public boolean isNotRecognizedCondition(@NotNull String name) {
        return this.isNotRecognizedCondition("WorkItem", name);
    }

    @Override
    @Deprecated
    public boolean isNotRecognizedFunction(@NotNull String name) {
        return this.isNotRecognizedFunction("WorkItem", name);
    }

    @Override
    @NotNull
    public Map<String, IContribution> getConditions(@NotNull String prototype) {
        return Collections.unmodifiableMap(conditions.getAll(prototype));
    }

    @Override
    @NotNull
    public Map<String, IContribution> getFunctions(@NotNull String prototype) {
        return Collections.unmodifiableMap(functions.getAll(prototype));
    }

    @Override
    @NotNull
    public Map<String, IContribution> getValidators(@NotNull String prototype) {
        return Collections.unmodifiableMap(validators.getAll(prototype));
    }

    @Override
    @NotNull
    public Map<String, IContribution> getSignaturePolicies(@NotNull String prototype) {
        return Collections.unmodifiableMap(signaturePolicies.getAll(prototype));
    }
    
    @Override
    @Deprecated
    public Map getConditions() {
        return this.getConditions("WorkItem");
    }

    @Override
    @Deprecated
    public Map getFunctions() {
        return this.getFunctions("WorkItem");
    }

    @Override
    @Deprecated
    public Map getValidators() {
        return this.getValidators("WorkItem");
    }

    /**
     * Goes through the Map setter, so an invalid entry throws instead of being logged.
     */
    @Override
    public void addConditions(@NotNull Map map) {
        setConditions(map);
    }

    @Override
    public void addFunctions(@NotNull Map map) {
        setFunctions(map);
    }

    @Override
    public void addSignaturePolicies(@NotNull Map<String, ContributionHolder> map) {
        setSignaturePolicies(map);
    }
    
    
}
