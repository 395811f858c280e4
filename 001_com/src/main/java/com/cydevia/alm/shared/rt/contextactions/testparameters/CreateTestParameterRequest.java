/*
 * Carries a project id and a parameter name to the server, where persist adds the name to that
 * project's test parameter library.
 */
package com.cydevia.alm.shared.rt.contextactions.testparameters;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.CanBePersistedOnServer;
import com.cydevia.alm.shared.api.model.parameter.ParametersLibrary;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.transaction.internal.InternalWriteTransaction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CreateTestParameterRequest implements CanBePersistedOnServer {
    @Nullable
    private String projectId;
    private String parameterName;

    public CreateTestParameterRequest(@Nullable String projectId, @NotNull String parameterName) {
        this.projectId = projectId;
        this.parameterName = parameterName;
    }

    @SuppressWarnings("UnusedDeclaration")
    private CreateTestParameterRequest() {
    }

    @Override
    @GwtIncompatible
    public void persist(@NotNull final InternalWriteTransaction transaction) {
        // The write transaction is cast to the read-only interface to reach testRuns(); a null
        // projectId is passed on unchanged.
        ParametersLibrary library = ((InternalReadOnlyTransaction) transaction).testRuns().testParametersLibrary().forProject(projectId);

        // No duplicate check is made here before adding the name.
        library.add(parameterName);
    }

}
