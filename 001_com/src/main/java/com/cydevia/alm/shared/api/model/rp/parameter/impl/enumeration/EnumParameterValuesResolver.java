/*
 * Turns the option ids stored in an enum parameter into EnumOption objects through a read-only
 * transaction. resolve() skips blank ids and resolves the others in order. A phantom option from a
 * reference with no project id is looked up again in each project visible to the user within the
 * reference's scope, and the first non-phantom match wins. The visible project ids are fetched
 * once per resolver and reused.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl.enumeration;

import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.model.eo.EnumOption;
import com.cydevia.alm.shared.api.model.eo.EnumerationReference;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.util.StringUtils;

import org.jetbrains.annotations.NotNull;

public class EnumParameterValuesResolver {
    @NotNull
    private final EnumParameterImpl parameter;
    @NotNull
    private final InternalReadOnlyTransaction transaction;

    private Iterable<String> projectIds;

    public EnumParameterValuesResolver(@NotNull EnumParameterImpl parameter, @NotNull InternalReadOnlyTransaction transaction) {
        this.parameter = parameter;
        this.transaction = transaction;
    }

    /**
     * Returns an empty list when values is null. Blank ids are dropped, so the result can be
     * shorter than values, but unresolved ids still yield their phantom option.
     */
    @NotNull
    public StrictList<EnumOption> resolve() {
        StrictList<EnumOption> result = new StrictListImpl<>();
        if (parameter.values != null) {
            for (String enumOptionId : parameter.values) {
                if (StringUtils.isEmptyTrimmed(enumOptionId)) {
                    continue;
                }
                result.add(resolveOption(enumOptionId));
            }
        }

        return result;
    }

    @NotNull
    private EnumOption resolveOption(@NotNull String enumOptionId) {
        EnumOption option = parameter.enumerationReference.get(transaction).byId(enumOptionId);

        if (option.isPhantom() && parameter.enumerationReference.projectId() == null) {
            for (String projectId : getProjectIds()) {
                Scope projectScope = transaction.context().createScope().project(projectId);
                EnumerationReference referenceForScope = parameter.enumerationReference.createReferenceForScope(projectScope);
                EnumOption projectOption = referenceForScope.get(transaction).byId(enumOptionId);
                if (!projectOption.isPhantom()) {
                    return projectOption;
                }
            }
        }
        
        return option;
    }

    @NotNull
    private Iterable<String> getProjectIds() {
        if (projectIds == null) {
            projectIds = transaction.projects().getProjectIdsVisibleToUserIn(parameter.enumerationReference.scope());
        }
        return projectIds;
    }
}
