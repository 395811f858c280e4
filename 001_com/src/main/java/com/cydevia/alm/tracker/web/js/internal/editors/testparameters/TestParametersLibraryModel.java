/*
 * Holds one project's test parameter library for the editor page. The server fills it through
 * initialize in a read-only transaction, and the client lazily builds a single editor from it.
 * Parameters are kept by name, and readOnly records whether the current user may manage the
 * library; each parameter also gets a copy of that flag. The discard and unsaved-change checks
 * forward to the editor, and a model whose editor was never built reports no changes.
 */
package com.cydevia.alm.tracker.web.js.internal.editors.testparameters;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.api.model.parameter.ParameterDefinition;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.tracker.web.js.internal.ModelContainer;
import com.cydevia.portal.shared.testparameters.JSTestParameter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TestParametersLibraryModel implements CanBeInitializedOnServer {
    @Nullable
    String projectId;
    @NotNull
    StrictList<JSTestParameter> parameters = new StrictListImpl<JSTestParameter>();
    private boolean readOnly;
    /**
     * Client-side only and transient, so it is not part of the serialized state; it is created on
     * the first getUiProxy call.
     */
    private transient TestParametersLibraryEditor editor;

    public TestParametersLibraryModel(@Nullable final String projectId) {
        this.projectId = projectId;
    }

    @SuppressWarnings("UnusedDeclaration")
    private TestParametersLibraryModel() {
    }

    @Override
    @GwtIncompatible
    public void initialize(@NotNull final InternalReadOnlyTransaction transaction) {
        // With a null or blank project id nothing is loaded and readOnly stays false.
        if (StringUtils.isEmptyTrimmed(projectId)) {
            return;
        }
        for (final ParameterDefinition parameter : transaction.testRuns().testParametersLibrary().forProject(projectId)) {
            parameters.add(new JSTestParameter(parameter.name(), null));
        }
        // The permission is read after the names are loaded so that the loop below can stamp every
        // parameter with the same flag.
        readOnly = !transaction.testRuns().canManageTestParametersLibrary().forProject(projectId);
        for (final JSTestParameter parameter : parameters) {
            parameter.setReadOnly(readOnly);
        }
    }

    @NotNull
    public SharedWidget<?> getUiProxy(@NotNull final ModelContainer<TestParametersLibraryModel> container) {
        // Repeated calls return the same panel, keeping any unsaved edits.
        if (editor == null) {
            editor = new TestParametersLibraryEditor(this, container);
        }
        return editor.mainPanel;
    }

    public boolean checkDiscardChanges() {
        if (editor != null && !editor.checkDiscardChanges()) {
            return false;
        }
        return true;
    }

    public boolean areThereUnsavedChanges() {
        if (editor != null && editor.areThereUnsavedChanges()) {
            return true;
        }
        return false;
    }

    public boolean isReadOnly() {
        return readOnly;
    }
}
