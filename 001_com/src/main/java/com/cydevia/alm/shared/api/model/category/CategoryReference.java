/*
 * Identifies a category by project id and category id, with optional requested and actual
 * revisions kept by the superclass. Both path factories parse through WorkItemReference, so
 * category paths share the work item path format. getFromRevision resolves the reference by asking
 * the transaction's category selector for the given revision and the two ids. getCurrent and
 * getWithRevision build new references rather than changing this one. Equality and hash code
 * combine the superclass state with both ids.
 */
package com.cydevia.alm.shared.api.model.category;

import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.impl.ScopeFactoryImpl;
import com.cydevia.alm.shared.api.model.HasId;
import com.cydevia.alm.shared.api.model.HasProjectId;
import com.cydevia.alm.shared.api.model.HasRelativePath;
import com.cydevia.alm.shared.api.model.ModelObjectReferenceWithUpdatable;
import com.cydevia.alm.shared.api.model.PrototypeEnum;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.transaction.ReadOnlyTransaction;
import com.cydevia.alm.shared.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CategoryReference
        extends ModelObjectReferenceWithUpdatable<Category, UpdatableCategory, CategoryReference>
        implements HasId, HasProjectId, HasRelativePath {

    private static final long serialVersionUID = 1;

    /**
     * Keeps only the project id and id of the parsed work item path, so the result has no
     * requested or actual revision.
     */
    @NotNull
    public static CategoryReference fromPath(@NotNull final String path) {
        final WorkItemReference workItemReference = WorkItemReference.fromPath(path);
        return new CategoryReference(workItemReference.projectId(), workItemReference.id());
    }

    @NotNull
    public static CategoryReference fromRelativePath(@Nullable final String baseProjectId, @NotNull final String path) {
        final WorkItemReference workItemReference = WorkItemReference.fromRelativePath(baseProjectId, path);
        return new CategoryReference(workItemReference.projectId(), workItemReference.id());
    }

    private String projectId;
    private String id;

    public CategoryReference(
            @NotNull final String projectId,
            @NotNull final String id,
            @Nullable final String requestedRevision,
            @Nullable final String actualRevision) {
        // The revision pair goes to the superclass as given; checkParameterNotEmpty then rejects
        // an empty projectId or id before either is stored.
        super(requestedRevision, actualRevision);
        checkParameterNotEmpty(projectId, "projectId");
        checkParameterNotEmpty(id, "id");
        this.projectId = projectId;
        this.id = id;
    }

    public CategoryReference(@NotNull final String projectId, @NotNull final String id) {
        this(projectId, id, null, null);
    }

    @SuppressWarnings("unused")
    private CategoryReference() {
        super();
    }

    @Override
    @NotNull
    public Category getFromRevision(@NotNull final ReadOnlyTransaction transaction, @Nullable final String revision) {
        return transaction.categories().getBy().revision(revision).ids(projectId, id);
    }

    @Override
    @NotNull
    public CategoryReference getCurrent() {
        return getWithRevision(null);
    }

    @Override
    @NotNull
    public CategoryReference getWithRevision(@Nullable final String requestedRevision) {
        // The actual revision is always passed as null. For example, calling it with "5" on a
        // reference whose actual revision is "7" yields requested revision "5" and no actual
        // revision; getCurrent passes null for both.
        return new CategoryReference(projectId, id, requestedRevision, null);
    }

    @NotNull
    @Override
    public String projectId() {
        return projectId;
    }

    @NotNull
    @Override
    public Scope scope() {
        return new ScopeFactoryImpl().project(projectId);
    }

    @NotNull
    @Override
    public String id() {
        return id;
    }

    @NotNull
    @Override
    public String toPath() {
        // For project "demo" and id "C1" this builds "demo/C1".
        return new StringBuilder(String.valueOf(projectId)).append('/').append(id).toString();
    }

    @NotNull
    @Override
    public String toRelativePath(@Nullable final String baseProjectId) {
        return toRelativePathImpl(baseProjectId, projectId, id);
    }

    @Override
    public int hashCode() {
        // Starts from the superclass hash, then folds in projectId and then id with multiplier 31,
        // counting a null as 0.
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + (projectId == null ? 0 : projectId.hashCode());
        result = prime * result + (id == null ? 0 : id.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        // Superclass equality must hold first; only then are the project ids and the ids compared.
        if (!super.equals(obj)) {
            return false;
        }
        if (obj instanceof CategoryReference) {
            final CategoryReference other = (CategoryReference)obj;
            return ObjectUtils.areEqual(projectId, other.projectId) && id.equals(other.id);
        }
        return false;
    }

    @NotNull
    @Override
    public PrototypeEnum prototype() {
        return PrototypeEnum.Category;
    }

}
