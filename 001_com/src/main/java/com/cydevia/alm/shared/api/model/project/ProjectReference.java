/*
 * Serializable reference to a project by its id, with optional requested and actual revisions held
 * by the superclass. It resolves to a Project through a read-only transaction's project selector,
 * builds a scope and a portal link from the id, and uses the id as its path. Equality and hashing
 * combine the superclass state with the id.
 */
package com.cydevia.alm.shared.api.model.project;

import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.SharedContext;
import com.cydevia.alm.shared.api.impl.ScopeFactoryImpl;
import com.cydevia.alm.shared.api.model.HasId;
import com.cydevia.alm.shared.api.model.ModelObjectReferenceWithUpdatable;
import com.cydevia.alm.shared.api.model.PrototypeEnum;
import com.cydevia.alm.shared.api.transaction.ReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.links.HasPortalLink;
import com.cydevia.alm.shared.api.utils.links.PortalLink;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ProjectReference extends ModelObjectReferenceWithUpdatable<Project, UpdatableProject, ProjectReference>
        implements HasPortalLink, HasId {
    private static final long serialVersionUID = 1L;

    /**
     * Trims surrounding whitespace, so " alpha " and "alpha" give equal references; the trimmed
     * value then goes through the constructor's id check.
     */
    @NotNull
    public static ProjectReference fromPath(@NotNull String path) {
        return new ProjectReference(path.trim());
    }

    private String id;

    /**
     * Checks the id with checkParameterNotEmpty before storing it; both revisions go to the
     * superclass as given.
     */
    public ProjectReference(@NotNull String id, @Nullable String requestedRevision, @Nullable String actualRevision) {
        super(requestedRevision, actualRevision);
        checkParameterNotEmpty(id, "id");
        this.id = id;
    }

    public ProjectReference(@NotNull String id) {
        this(id, null, null);
    }

    /**
     * Private and never called in code, so only reflection can reach it, and id stays unset.
     */
    @SuppressWarnings("unused")
    private ProjectReference() {
    }

    @Override
    @NotNull
    public Project getFromRevision(@NotNull ReadOnlyTransaction transaction, @Nullable String revision) {
        // Selects by the given revision first and then by id; a null revision goes to the selector
        // unchanged.
        return transaction.projects().getBy().revision(revision).id(id);
    }

    @Override
    @NotNull
    public ProjectReference getCurrent() {
        // Clears both revisions and keeps the same id.
        return getWithRevision(null);
    }

    @Override
    @NotNull
    public ProjectReference getWithRevision(@Nullable String requestedRevision) {
        // Keeps the id and the requested revision, but always sets the actual revision to null.
        return new ProjectReference(id, requestedRevision, null);
    }

    @Override
    public @NotNull Scope scope() {
        // Creates a new ScopeFactoryImpl on each call and scopes it to this project id.
        return new ScopeFactoryImpl().project(id);
    }

    @Override
    @NotNull
    public String id() {
        return id;
    }

    @Override
    @NotNull
    public String toPath() {
        // The path is the bare id, so fromPath(toPath()) gives back an equal reference when the id
        // has no surrounding whitespace.
        return id;
    }

    @Override
    public int hashCode() {
        // Computes 31 * super.hashCode() + id.hashCode(), so both parts that equals compares feed
        // the hash.
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Superclass state has to match as well as the id; if it differs, the id is never
        // compared.
        if (!super.equals(obj)) {
            return false;
        }
        if (obj instanceof ProjectReference) {
            ProjectReference other = (ProjectReference) obj;
            return id.equals(other.id);
        } else {
            return false;
        }
    }

    @NotNull
    @Override
    public PortalLink createLink(@NotNull SharedContext context) {
        // Links to the project's portal home page by id; the revisions play no part.
        return context.createPortalLink().project(id).home();
    }

    @Override
    public @NotNull PrototypeEnum prototype() {
        return PrototypeEnum.Project;
    }

}
