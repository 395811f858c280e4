/*
 * Identifies a test run by an optional project id, a required id and optional requested and actual
 * revisions, and converts that identity to and from path strings. Paths have the form project/id,
 * or /id when there is no project. A relative path drops the project when it matches a base
 * project. The reference becomes a TestRun only through a ReadOnlyTransaction.
 */
package com.cydevia.alm.shared.api.model.tr;

import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.SharedContext;
import com.cydevia.alm.shared.api.impl.ScopeFactoryImpl;
import com.cydevia.alm.shared.api.model.HasId;
import com.cydevia.alm.shared.api.model.HasProjectId;
import com.cydevia.alm.shared.api.model.HasRelativePath;
import com.cydevia.alm.shared.api.model.ModelObjectReferenceWithUpdatable;
import com.cydevia.alm.shared.api.model.PrototypeEnum;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.transaction.ReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.links.HasPortalLink;
import com.cydevia.alm.shared.api.utils.links.TestRunLinkBuilder;
import com.cydevia.alm.shared.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TestRunReference extends ModelObjectReferenceWithUpdatable<TestRun, UpdatableTestRun, TestRunReference> implements HasId, HasProjectId, HasPortalLink, HasRelativePath {
    private static final long serialVersionUID = 1L;

    private String projectId;
    private String id;

    /**
     * Splits at the first slash: "proj/TR-1" gives project "proj" and id "TR-1", and "a/b/c" gives
     * project "a" and id "b/c". With no slash, or a slash at position 0, the whole trimmed text
     * becomes the id and the project stays null, so "/TR-1" keeps its slash.
     */
    @NotNull
    public static TestRunReference fromPath(@NotNull String path) {
        path = path.trim();
        int index = path.indexOf('/');
        if(index <= 0) {
            return new TestRunReference(null, path);
        }

        return new TestRunReference(path.substring(0, index), path.substring(index + 1));
    }

    /**
     * Parsing is delegated to WorkItemReference, and only its project and id are kept, so the
     * result has no revisions.
     */
    @NotNull
    public static TestRunReference fromRelativePath(@Nullable String baseProjectId, @NotNull String path) {
        WorkItemReference reference = WorkItemReference.fromRelativePath(baseProjectId, path);
        return new TestRunReference(reference.projectId(), reference.id());
    }

    /**
     * id is passed to checkParameterNotEmpty before any field is set; projectId and both revisions
     * may be null.
     */
    public TestRunReference(@Nullable String projectId, @NotNull String id, @Nullable String requestedRevision, @Nullable String actualRevision) {
        super(requestedRevision, actualRevision);
        checkParameterNotEmpty(id, "id"); // NON-NLS
        this.projectId = projectId;
        this.id = id;
    }

    public TestRunReference(@Nullable String projectId, @NotNull String id) {
        this(projectId, id, null, null);
    }

    /**
     * Has no caller in this code, and it leaves projectId and id null without the id check.
     */
    @SuppressWarnings("unused")
    private TestRunReference() {        
    }
    
    /**
     * The lookup uses the revision argument, not this reference's own requested revision.
     */
    @Override
    @NotNull
    public TestRun getFromRevision(@NotNull ReadOnlyTransaction tx, @Nullable String revision) {
        return tx.testRuns().getBy().revision(revision).ids(this.projectId, this.id);
    }

    @Override
    @NotNull
    public TestRunReference getCurrent() {
        return getWithRevision(null);
    }

    /**
     * Keeps the project and id, sets the requested revision and always clears the actual one;
     * getCurrent passes null here.
     */
    @Override
    @NotNull
    public TestRunReference getWithRevision(@Nullable String revision) {
        return new TestRunReference(this.projectId, this.id, revision, null);
    }

    @Override
    @NotNull
    public Scope scope() {
        return new ScopeFactoryImpl().project(projectId);
    }

    @Override
    @NotNull
    public String id() {
        return id;
    }

    /**
     * Example: no project gives "/TR-1"; project "proj" gives "proj/TR-1".
     */
    @Override
    @NotNull
    public String toPath() {
        if(projectId == null) {
            return new StringBuilder().append('/').append(id).toString();
        }
        return new StringBuilder().append(projectId).append('/').append(id).toString();
    }

    /**
     * With projectId "proj", base "proj" gives "TR-1", while base "other" or null gives
     * "proj/TR-1". A null projectId always yields the full path.
     */
    @Override
    @NotNull
    public String toRelativePath(@Nullable String baseProjectId) {
        if(projectId != null && projectId.equals(baseProjectId)) {
            return id;
        }

        return toPath();
    }

    /**
     * Mixes the superclass hash with projectId and id, which matches equals, since equals also
     * requires super.equals to agree.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((projectId == null) ? 0 : projectId.hashCode());
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    /**
     * The superclass check runs first, so equal project and id are not enough on their own.
     * projectId may be null and is compared through ObjectUtils.areEqual.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }
        if (obj instanceof TestRunReference) {
            TestRunReference other = (TestRunReference)obj;
            if(ObjectUtils.areEqual(projectId, other.projectId) && id.equals(other.id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The link carries only the requested revision, not the actual one.
     */
    @Override
    @NotNull
    public TestRunLinkBuilder createLink(@NotNull SharedContext context) {
        return context.createPortalLink().project(projectId).testRun(id).revision(requestedRevision());
    }

    @Override
    @NotNull
    public PrototypeEnum prototype() {
        return PrototypeEnum.TestRun;
    }

}
