/*
 * Identifies a plan by an optional project id and a required id, plus the requested and actual
 * revisions held by the base class. From these it produces the loaded plan, paths, a scope or a
 * portal link. Both factories parse paths with WorkItemReference and keep only the project and id.
 * Loading goes through a read-only transaction's plan selector, and a revision change builds a new
 * reference rather than changing this one.
 */
package com.cydevia.alm.shared.api.model.plan;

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
import com.cydevia.alm.shared.api.utils.links.PlanLinkBuilder;
import com.cydevia.alm.shared.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PlanReference extends ModelObjectReferenceWithUpdatable<Plan, UpdatablePlan, PlanReference> implements HasId, HasProjectId, HasPortalLink, HasRelativePath {

	private static final long serialVersionUID = 1L;

	@NotNull
	public static PlanReference fromPath(@NotNull String path) {
		// Only projectId() and id() are carried over, so the result has no requested or actual
		// revision.
		WorkItemReference workItemReference = WorkItemReference.fromPath(path);
		return new PlanReference(workItemReference.projectId(), workItemReference.id());
	}

	@NotNull
	public static PlanReference fromRelativePath(@Nullable String projectId, @NotNull String path) {
		WorkItemReference workItemReference = WorkItemReference.fromRelativePath(projectId, path);
		return new PlanReference(workItemReference.projectId(), workItemReference.id());
	}

	/**
	 * Null means no project; toPath then writes a leading slash and toRelativePath never shortens
	 * the path.
	 */
	private String projectId;
	private String id;

	@SuppressWarnings("unused")
	private PlanReference() {
		// for serialization
	}

	public PlanReference(@Nullable String projectId, @NotNull String id, @Nullable String requestedRevision, @Nullable String actualRevision) {
		super(requestedRevision, actualRevision);
		// Checked before assignment, so equals can call id.equals without a null check.
		checkParameterNotEmpty(id, "id");
		this.projectId = projectId;
		this.id = id;
	}

	public PlanReference(@Nullable String projectId, @NotNull String id) {
		this(projectId, id, null, null);
	}

	@Override
	@NotNull
	public Plan getFromRevision(@NotNull ReadOnlyTransaction transaction, @Nullable String revision) {
		// Uses the revision argument, not requestedRevision(); the selector receives it unchanged,
		// null included.
		return transaction.plans().getBy().revision(revision).ids(projectId, id);
	}

	@NotNull
	@Override
	public PlanReference getCurrent() {
		return this.getWithRevision(null);
	}

	@NotNull
	@Override
	public PlanReference getWithRevision(@Nullable String requestedRevision) {
		// The actual revision is not carried over; only project, id and the new requested revision
		// are kept.
		return new PlanReference(projectId, id, requestedRevision, null);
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
		// Example: id "P1" with no project gives "/P1"; with project "Proj" it gives "Proj/P1".
		if (projectId == null) {
			return new StringBuilder().append('/').append(id).toString();
		}
		return new StringBuilder().append(projectId).append('/').append(id).toString();
	}

	@NotNull
	@Override
	public String toRelativePath(@Nullable String baseProjectId) {
		// With projectId "Proj", base "Proj" gives "P1"; any other base, null included, gives the
		// toPath() form.
		if ((projectId != null) && (projectId.equals(baseProjectId))) {
			return id;
		} else {
			return toPath();
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// Starting from super.hashCode() keeps the hash in line with equals, which also requires
		// super.equals to hold.
		int result = super.hashCode();
		result = prime * result + (projectId == null ? 0 : projectId.hashCode());
		result = prime * result + (id == null ? 0 : id.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// The superclass comparison runs first, so equal project and id are not enough on their
		// own.
		if (!super.equals(obj)) {
			return false;
		}
		if (obj instanceof PlanReference) {
			PlanReference other = (PlanReference) obj;
			// areEqual handles the nullable projectId; id is compared directly.
			if (!ObjectUtils.areEqual(this.projectId, other.projectId)) {
				return false;
			}
			if (!this.id.equals(other.id)) {
				return false;
			}
			return true;
		}
		return false;
	}

	@NotNull
	@Override
	public PlanLinkBuilder createLink(@NotNull SharedContext context) {
		// Uses the requested revision, so a reference from getCurrent() passes null.
		return context.createPortalLink().project(projectId).plan(id).revision(requestedRevision());
	}

	@NotNull
	@Override
	public PrototypeEnum prototype() {
		return PrototypeEnum.Plan;
	}

}
