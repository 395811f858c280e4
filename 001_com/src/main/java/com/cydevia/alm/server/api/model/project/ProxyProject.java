/*
 * Adapts an old-API IProject to the Project and UpdatableProject interfaces inside a read-only
 * transaction. The fields holder is built once per instance and shares the wrapped project and the
 * transaction; label and rendering read through it. Most public methods check that the transaction
 * has not finished before touching the wrapped object. Equality and hashing go to the wrapped
 * IProject, so two proxies of the same project object compare equal.
 */
package com.cydevia.alm.server.api.model.project;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.server.api.model.PObjectRevisionHandler;
import com.cydevia.alm.server.api.model.ProxyModelObject;
import com.cydevia.alm.shared.api.model.project.Project;
import com.cydevia.alm.shared.api.model.project.ProjectReference;
import com.cydevia.alm.shared.api.model.project.ProjectRenderer;
import com.cydevia.alm.shared.api.model.project.UpdatableProject;
import com.cydevia.alm.shared.api.model.project.UpdatableProjectFields;
import com.cydevia.alm.shared.api.model.project.internal.InternalProject;
import com.cydevia.alm.shared.api.transaction.WriteTransaction;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.util.StringUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProxyProject extends ProxyModelObject<Project, ProjectReference, IProject> implements InternalProject, UpdatableProject {
    @NotNull
    private final ProxyProjectFields fields;

    public ProxyProject(@NotNull IProject project, @NotNull InternalReadOnlyTransaction transaction) {
        super(project, transaction);
        // The fields holder receives this proxy, and its name field renders through this project's
        // render().
        this.fields = new ProxyProjectFields(this, transaction);
    }

    @Override
    @NotNull
    protected Project createModelObject(@NotNull IProject project) {
        return new ProxyProject(project, transaction);
    }

    @Override
    @NotNull
    protected ProjectReference getReferenceImpl() {
        // This reference carries both the requested and the actual revision from the revision
        // handler, whereas getReferenceToCurrent leaves both null.
        PObjectRevisionHandler revisionHandler = new PObjectRevisionHandler(object, transaction.context());
        return new ProjectReference(object.getId(), revisionHandler.getRequestedRevision(), revisionHandler.getActualRevision());
    }

    @Override
    @NotNull
    public ProjectReference getReferenceToCurrent() {
        transaction.checkNotFinished();
        return new ProjectReference(object.getId(), null, null);
    }

    @Override
    @NotNull
    public UpdatableProject getUpdatable(@NotNull WriteTransaction transaction) {
        // Returns this same proxy, since it already implements UpdatableProject; the check uses
        // the proxy's own transaction.
        this.transaction.checkNotFinished();
        return this;
    }

    @Override
    @NotNull
    public UpdatableProjectFields fields() {
        transaction.checkNotFinished();
        return fields;
    }

    @Override
    @NotNull
    public String label() {
        transaction.checkNotFinished();
        String name = fields().name().getIfCan();
        // A name that is empty after trimming, such as "  ", is replaced by the project id.
        if (!StringUtils.isEmptyTrimmed(name)) {
            return name;
        }
        return getReferenceToCurrent().id();
    }

    @Override
    public void save() {
        transaction.checkNotFinished();
        object.save();
    }

    @Override
    public int hashCode() {
        // Hashing the wrapped object keeps hashCode consistent with equals below.
        return object.hashCode();
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (!(obj instanceof ProxyProject)) {
            return false;
        }
        return object.equals(((ProxyProject) obj).object);
    }

    @Override
    public String toString() {
        // Goes through getReferenceToCurrent, so toString also checks that the transaction is
        // open.
        return "Project: " + getReferenceToCurrent().toPath();
    }

    @Override
    @NotNull
    public ProjectRenderer render() {
        transaction.checkNotFinished();
        return new ProjectRendererImpl(transaction.context(), this);
    }

    @Override
    @NotNull
    public String locationPath() {
        transaction.checkNotFinished();
        return object.getLocation().getLocationPath();
    }
}
