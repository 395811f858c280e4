/*
 * Serializable reference to a revision, identified by repository name and id. A null or blank
 * repository name becomes the default repository. Default revisions use the bare id as their path
 * and can produce a portal link; other repositories use repositoryName/id and throw when asked for
 * a link. It resolves to a Revision through the read-only transaction's revision selector.
 */
package com.cydevia.alm.shared.api.model.revision;

import com.cydevia.alm.shared.api.SharedContext;
import com.cydevia.alm.shared.api.model.HasId;
import com.cydevia.alm.shared.api.model.ModelEntityReferenceBase;
import com.cydevia.alm.shared.api.transaction.ReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.links.HasPortalLink;
import com.cydevia.alm.shared.api.utils.links.PortalLink;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.StringUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class RevisionReference extends ModelEntityReferenceBase<Revision, RevisionReference>
        implements HasPortalLink, HasId {
    private static final long serialVersionUID = 1L;

    /**
     * Name stored in place of a null or blank repository name; isDefaultRepository, and through it
     * toPath and createLink, compare against it.
     */
    public static String DEFAULT_REPOSITORY_NAME = "default";

    private String repositoryName; // never empty
    private String id;

    @SuppressWarnings("unused")
    private RevisionReference() {
    }

    public RevisionReference(@Nullable String repositoryName, @NotNull String id) {
        checkParameterNotEmpty(id, "id");
        // Blank names such as "  " become the default, but a non-blank name is stored untrimmed,
        // so " svn" and "svn" give unequal references.
        this.repositoryName = repositoryName == null || StringUtils.isEmptyTrimmed(repositoryName)
                ? DEFAULT_REPOSITORY_NAME : repositoryName;
        this.id = id;
    }

    @Override
    @NotNull
    public Revision get(@NotNull ReadOnlyTransaction transaction) {
        // Passes this whole reference to the selector instead of splitting out the repository and
        // the id.
        return transaction.revisions().getBy().reference(this);
    }

    @Override
    @NotNull
    public String id() {
        return id;
    }

    @NotNull
    public String repositoryName() {
        return repositoryName;
    }

    public boolean isDefaultRepository() {
        // Exact, case-sensitive match, so "Default" counts as a separate repository.
        return DEFAULT_REPOSITORY_NAME.equals(repositoryName);
    }

    @Override
    public int hashCode() {
        // The hash covers the repository name and the id, the same two values that equals
        // compares.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((repositoryName == null) ? 0 : repositoryName.hashCode());
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // Unlike ProjectReference, no superclass state takes part in equality, and anything that
        // is not a RevisionReference, including null, compares unequal.
        if (obj instanceof RevisionReference) {
            RevisionReference that = (RevisionReference) obj;
            if (ObjectUtils.areEqual(this.id, that.id) && ObjectUtils.areEqual(this.repositoryName, that.repositoryName)) {
                return true;
            }
        }
        return false;
    }

    @NotNull
    @Override
    public String toPath() {
        // For repository "svn" and id "42" this gives "svn/42"; in the default repository it gives
        // just "42".
        return isDefaultRepository() ? id : (repositoryName + "/" + id);
    }

    @NotNull
    @Override
    public PortalLink createLink(@NotNull SharedContext context) {
        // Portal links exist only for default-repository revisions; any other repository throws
        // IllegalStateException.
        if (!isDefaultRepository()) {
            throw new IllegalStateException("This method works only for default repository revisions");
        }
        return context.createPortalLink().repository().revisionView(id);
    }

}
