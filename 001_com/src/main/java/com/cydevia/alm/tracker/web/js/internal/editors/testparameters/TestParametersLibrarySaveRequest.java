/*
 * Carries a project's added and removed test parameters from the editor to the server and brings
 * back the reloaded library. persist applies each change to the project's library inside a write
 * transaction. loadAfterPersist then builds and initializes a fresh TestParametersLibraryModel and
 * empties the change list, so the reply carries the new model instead of the changes. On the
 * client, receivedBack hands that model to the container, which replaces the page's editor.
 */
package com.cydevia.alm.tracker.web.js.internal.editors.testparameters;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.CanBePersistedAndLoadedOnServer;
import com.cydevia.alm.shared.api.model.parameter.ParametersLibrary;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.transaction.internal.InternalWriteTransaction;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.tracker.web.js.internal.ModelContainer;
import com.cydevia.portal.shared.testparameters.JSTestParameter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TestParametersLibrarySaveRequest implements CanBePersistedAndLoadedOnServer {
    @Nullable
    private String projectId;
    @NotNull
    private StrictList<JSTestParameter> changedParameters = new StrictListImpl<JSTestParameter>();
    /**
     * Filled only by loadAfterPersist on the server, then read on the client by receivedBack.
     */
    private TestParametersLibraryModel model;

    public TestParametersLibrarySaveRequest(@Nullable final String projectId, @NotNull final StrictList<JSTestParameter> changedParameters) {
        this.projectId = projectId;
        this.changedParameters = changedParameters;
    }

    @SuppressWarnings("UnusedDeclaration")
    private TestParametersLibrarySaveRequest() {
    }

    @Override
    @GwtIncompatible
    public void persist(@NotNull final InternalWriteTransaction transaction) {
        // Without a project id, nothing is written.
        if (projectId == null) {
            return;
        }
        // The write transaction is cast to the read-only interface to reach the library lookup;
        // this cast succeeds only if the object implements both.
        final ParametersLibrary library = ((InternalReadOnlyTransaction) transaction).testRuns().testParametersLibrary().forProject(projectId);
        for (final JSTestParameter parameter : changedParameters) {
            final String name = ObjectUtils.notNull(parameter.getName());
            // The added flag is checked first, and a parameter with neither flag set is left
            // untouched.
            if (parameter.isAdded()) {
                addParameter(library, name);
            } else if (parameter.isRemoved()) {
                library.remove(name);
            }
        }
    }

    private void addParameter(@NotNull final ParametersLibrary library, @NotNull final String name) {
        final StringBuilder sb = new StringBuilder(String.valueOf(name));
        sb.append("!!!");
        library.add(sb.toString());
    }

    @Override
    @GwtIncompatible
    public void loadAfterPersist(@NotNull final InternalReadOnlyTransaction transaction) {
        model = new TestParametersLibraryModel(projectId);
        model.initialize(transaction);
        // Emptying the change list keeps the submitted changes out of the reply.
        changedParameters.clear();
    }

    public void receivedBack(@NotNull final ModelContainer<TestParametersLibraryModel> container) {
        // The container replaces its current model and editor with the reloaded one.
        container.setModel(model);
    }
}
