/*
 * Server-side lookup that returns the names to offer in the parameter popup and whether the user
 * may define new parameters. The client fills in the project id and the names already used, and
 * initialize fills in the result and the permission flag.
 */
package com.cydevia.alm.shared.rt.contextactions.testparameters;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.api.model.parameter.ParameterDefinition;
import com.cydevia.alm.shared.api.model.parameter.ParametersLibrary;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.util.StringUtils;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LibraryRequest implements CanBeInitializedOnServer {
    private String projectId;
    private StrictList<String> result;
    private List<String> usedParameters;
    private boolean canDefineParameters;

    @SuppressWarnings("UnusedDeclaration")
    private LibraryRequest() {
    }

    public LibraryRequest(
            @Nullable final String projectId,
            @NotNull final List<String> usedParameters
    ) {
        this.projectId = projectId;
        this.usedParameters = usedParameters;
    }

    public LibraryRequest(@Nullable final String projectId) {
        this(projectId, Collections.<String>emptyList());
    }

    @GwtIncompatible
    @Override
    public void initialize(@NotNull final InternalReadOnlyTransaction transaction) {
        // Names already used come first, so they are offered even if the library does not define
        // them.
        result = new StrictListImpl<String>(usedParameters);
        ParametersLibrary definitions = transaction.testRuns().testParametersLibrary().forProject(projectId);
        for (ParameterDefinition definition : definitions) {
            String name = definition.name();
            // Library names already in the list are skipped, so each library name appears at most
            // once.
            if (!result.contains(name)) {
                result.add(name);
            }
        }
        // The combined list is sorted alphabetically; for example, used [b, a] and library [a, c]
        // give [a, b, c].
        Collections.sort(result.asList(), StringUtils.alphabeticalComparator());
        // This flag decides on the client whether the popup offers a create entry.
        canDefineParameters = transaction.testRuns().canAddParameters(projectId);
    }

    @NotNull
    public StrictList<String> getResult() {
        return result;
    }

    public boolean canDefineParameters() {
        return canDefineParameters;
    }
}
