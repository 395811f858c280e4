package com.cydevia.alm.shared.api.model.build;

import com.cydevia.alm.shared.api.SharedContext;
import com.cydevia.alm.shared.api.model.HasId;
import com.cydevia.alm.shared.api.model.HasProjectId;
import com.cydevia.alm.shared.api.model.ModelEntityReferenceBase;
import com.cydevia.alm.shared.api.transaction.ReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.links.HasPortalLink;
import com.cydevia.alm.shared.api.utils.links.PortalLink;
import com.cydevia.alm.shared.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reference to a build by project and id; the path is "projectId/id".
 */
public final class BuildReference extends ModelEntityReferenceBase<Build, BuildReference> implements HasId, HasProjectId, HasPortalLink {

    private static final long serialVersionUID = 1L;

    private String projectId;
    private String id;

    /**
     * Not called in the shown code; it leaves both ids null, and hashCode needs them set.
     */
    @SuppressWarnings("unused")
    private BuildReference() {
    }

    public BuildReference(@NotNull String projectId, @NotNull String id) {
        // Both ids are checked before anything is stored.
        checkParameterNotEmpty(projectId, "projectId");
        checkParameterNotEmpty(id, "id");
        this.projectId = projectId;
        this.id = id;
    }

    @Override
    @NotNull
    public Build get(@NotNull ReadOnlyTransaction transaction) {
        return transaction.builds().getBy().reference(this);
    }

    @NotNull
    @Override
    public String projectId() {
        return projectId;
    }

    @NotNull
    @Override
    public String id() {
        return id;
    }

    @NotNull
    @Override
    public String toPath() {
        // For example, project "demo" and id "b7" give "demo/b7".
        return projectId + '/' + id;
    }

    @NotNull
    @Override
    public PortalLink createLink(@NotNull SharedContext context) {
        // Links to this build's page within its project on the portal.
        return context.createPortalLink().project(this.projectId).build(this.id);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields equals compares, so equal references hash alike.
        return 31 * projectId.hashCode() + id.hashCode();
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        // instanceof is enough here because the class is final.
        if (obj instanceof BuildReference) {
            BuildReference that = (BuildReference) obj;
            return ObjectUtils.areEqual(this.projectId, that.projectId) && ObjectUtils.areEqual(this.id, that.id);
        }
        return false;
    }
}
