/*
 * Identifies a time point by scope and id, with an optional requested and actual revision held by
 * the base class. The static parsers turn text into a scope and an id, toPath and toRelativePath
 * turn them back, and getFromRevision resolves the reference through a read-only transaction.
 * getCurrent and getWithRevision make copies that keep scope and id but replace the revisions.
 */
package com.cydevia.alm.shared.api.model.tp;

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

public final class TimePointReference extends ModelObjectReferenceWithUpdatable<TimePoint, UpdatableTimePoint, TimePointReference>
        implements HasId, HasProjectId, HasRelativePath {

    private static final long serialVersionUID = 1L;

    /**
     * Splits on the last slash. "tp" and "/tp" both give the global scope with id "tp", "a/b/tp"
     * gives the scope parsed from "a/b" with id "tp", and any path ending in a slash, "/" alone
     * included, is rejected.
     */
    @NotNull
    public static TimePointReference fromPath(@NotNull String path) {
        path = path.trim();

        final ScopeFactoryImpl scopeFactory = new ScopeFactoryImpl();
        int slashPos = path.lastIndexOf('/');
        if (slashPos < 0) {
            return new TimePointReference(scopeFactory.global(), path, null, null);
        } else if (slashPos + 1 == path.length()) {
            throw new IllegalArgumentException("Illegal path: " + path);
        } else if (slashPos == 0) {
            return new TimePointReference(scopeFactory.global(), path.substring(1), null, null);
        } else {
            return new TimePointReference(scopeFactory.fromPath(path.substring(0, slashPos)), path.substring(slashPos + 1));
        }
    }

    /**
     * Parsing is delegated to WorkItemReference.fromRelativePath. Only its project id and id are
     * kept, so the result always has a project scope and no revisions.
     */
    @NotNull
    public static TimePointReference fromRelativePath(@Nullable String baseProjectId, @NotNull String path) {
        WorkItemReference wir = WorkItemReference.fromRelativePath(baseProjectId, path);
        return new TimePointReference(new ScopeFactoryImpl().project(wir.projectId()), wir.id());
    }

    private Scope scope;
    private String id;

    /**
     * The id check runs before any field is set. The scope is stored as given.
     */
    public TimePointReference(@NotNull Scope scope, @NotNull String id, @Nullable String requestedRevision, @Nullable String actualRevision) {
        super(requestedRevision, actualRevision);
        checkParameterNotEmpty(id, "id");
        this.scope = scope;
        this.id = id;
    }

    public TimePointReference(@NotNull Scope scope, @NotNull String id) {
        this(scope, id, null, null);
    }

    @SuppressWarnings("unused")
    private TimePointReference() {
        super();
    }

    @Override
    @NotNull
    public TimePoint getFromRevision(@NotNull ReadOnlyTransaction transaction, @Nullable String revision) {
        return transaction.timePoints().getBy().revision(revision).scope(scope).id(id);
    }

    @Override
    @NotNull
    public TimePointReference getCurrent() {
        return getWithRevision(null);
    }

    /**
     * The actual revision is cleared: getWithRevision("r1") yields requested r1 and actual null,
     * and getCurrent yields null for both.
     */
    @Override
    @NotNull
    public TimePointReference getWithRevision(@Nullable String revision) {
        return new TimePointReference(scope, id, revision, null);
    }

    @Override
    @NotNull
    public Scope scope() {
        return scope;
    }

    @Override
    @NotNull
    public String id() {
        return id;
    }

    /**
     * A separator is added only when the scope path has no trailing slash, so scope path "p" and
     * id "tp" give "p/tp", and a path already ending in "/" gets no second slash.
     */
    @NotNull
    @Override
    public String toPath() {
        String projectScopePath = scope.path();
        if (!projectScopePath.endsWith("/")) {
            projectScopePath += "/";
        }
        return projectScopePath + id;
    }

    /**
     * Returns the bare id when this reference's project id is non-null and equals baseProjectId. A
     * null base or a different project gives the full path instead.
     */
    @NotNull
    @Override
    public String toRelativePath(@Nullable String baseProjectId) {
        String projectId = projectId();
        if (projectId != null && projectId.equals(baseProjectId)) {
            return id;
        } else {
            return toPath();
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + (scope == null ? 0 : scope.hashCode());
        result = prime * result + (id == null ? 0 : id.hashCode());
        return result;
    }

    /**
     * Base-class equality is checked first. Then scope is compared with nulls allowed and id
     * directly, the same fields that hashCode mixes in.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }
        if (!(obj instanceof TimePointReference)) {
            return false;
        }
        TimePointReference other = (TimePointReference) obj;
        if (ObjectUtils.areEqual(scope, other.scope) && id.equals(other.id)) {
            return true;
        }
        return false;
    }

    @NotNull
    @Override
    public PrototypeEnum prototype() {
        return PrototypeEnum.TimePoint;
    }

}
