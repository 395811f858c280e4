/*
 * Identifies a work item by project id and item id, optionally pinned to a revision, and parses or
 * prints the "project/id" path form. Static factories accept absolute paths or paths relative to a
 * base project. Instance methods look the item up in a read-only transaction, build a portal link
 * and derive references to other revisions. Equality and hashing combine the inherited revision
 * state with both ids.
 */
package com.cydevia.alm.shared.api.model.wi;

import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.SharedContext;
import com.cydevia.alm.shared.api.impl.ScopeFactoryImpl;
import com.cydevia.alm.shared.api.model.HasId;
import com.cydevia.alm.shared.api.model.HasProjectId;
import com.cydevia.alm.shared.api.model.HasRelativePath;
import com.cydevia.alm.shared.api.model.ModelObjectReferenceWithUpdatable;
import com.cydevia.alm.shared.api.model.PrototypeEnum;
import com.cydevia.alm.shared.api.transaction.ReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.links.HasPortalLink;
import com.cydevia.alm.shared.api.utils.links.WorkItemLinkBuilder;
import com.cydevia.alm.shared.util.StringUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class WorkItemReference
	extends
	ModelObjectReferenceWithUpdatable<WorkItem, UpdatableWorkItem, WorkItemReference>
	implements
	HasId,
	HasProjectId,
	HasPortalLink,
	HasRelativePath
{

	private static final long serialVersionUID = 1L;

	private String projectId;

	private String id;

	@NotNull
	public static WorkItemReference fromPath(@NotNull final String path)
	{
		// Trims, then splits at the first slash; a missing slash (-1), a leading slash (0) or a
		// trailing slash all throw, so both parts are non-empty. Example: " proj/WI-1 " gives
		// project proj and id WI-1, and "proj/a/b" gives id a/b.
		final String trimmedPath = path.trim();
		final int slashPos = trimmedPath.indexOf('/');
		if (slashPos <= 0 || slashPos + 1 == trimmedPath.length())
		{
			throw new IllegalArgumentException("path must contain '/' character and it must not be the first or last character");
		}
		return new WorkItemReference
		(
			trimmedPath.substring(0, slashPos),
			trimmedPath.substring(slashPos + 1)
		);
	}

	@NotNull
	public static WorkItemReference fromRelativePath(@Nullable final String baseProjectId, @NotNull final String relativePath)
	{
		// A null or blank base project falls back to the absolute form, so the path must then
		// include a project.
		if (baseProjectId == null || StringUtils.isEmptyTrimmed(baseProjectId))
		{
			return fromPath(relativePath);
		}
		final String trimmedRelativePath = relativePath.trim();
		final int slashPos = trimmedRelativePath.indexOf('/');
		// With no slash the whole trimmed text is the id in the base project: base proj and "WI-1"
		// give proj/WI-1; a leading slash also lands here and stays in the id.
		if (slashPos <= 0)
		{
			return new WorkItemReference(baseProjectId, trimmedRelativePath);
		}
		// Text before the slash overrides the base project: base proj and "other/WI-2" give
		// other/WI-2.
		final String specifiedProjectId = trimmedRelativePath.substring(0, slashPos);
		return new WorkItemReference(specifiedProjectId, trimmedRelativePath.substring(slashPos + 1, trimmedRelativePath.length()));
	}

	@SuppressWarnings("unused")
	private WorkItemReference()
	{
	}

	/**
	 * Revision values go to the superclass first; both ids are then checked as non-empty before
	 * they are stored.
	 */
	public WorkItemReference(@NotNull String projectId, @NotNull String id, @Nullable String requestedRevision, @Nullable String actualRevision)
	{
		super(requestedRevision, actualRevision);
		checkParameterNotEmpty(projectId, "projectId");
		checkParameterNotEmpty(id, "id");
		this.projectId = projectId;
		this.id = id;
	}

	public WorkItemReference(@NotNull String projectId, @NotNull String id)
	{
		this(projectId, id, null, null);
	}

	@NotNull
	@Override
	public String projectId()
	{
		return this.projectId;
	}

	@NotNull
	@Override
	public String id()
	{
		return this.id;
	}

	@NotNull
	@Override
	public String toPath()
	{
		// Inverse of fromPath when the ids have no surrounding whitespace: proj and WI-1 print as
		// proj/WI-1, and an id such as a/b survives because fromPath splits at the first slash.
		return this.projectId + '/' + this.id;
	}

	@NotNull
	@Override
	public String toRelativePath(@Nullable final String baseProjectId)
	{
		return toRelativePathImpl(baseProjectId, this.projectId, this.id);
	}

	@NotNull
	@Override
	public Scope scope()
	{
		// Builds a new project scope on every call.
		return new ScopeFactoryImpl().project(this.projectId);
	}

	@NotNull
	@Override
	public WorkItem getFromRevision(@NotNull ReadOnlyTransaction tx, @Nullable String revision)
	{
		// Looks the item up at the given revision argument, not at this reference's own requested
		// revision.
		return tx.workItems().getBy().revision(revision).ids(this.projectId, this.id);
	}

	@NotNull
	@Override
	public WorkItemReference getCurrent()
	{
		// Drops any revision pin by asking for a null revision.
		return getWithRevision(null);
	}

	@NotNull
	@Override
	public WorkItemReference getWithRevision(@Nullable String revision)
	{
		// Returns a new reference with the requested revision set and the actual revision reset to
		// null rather than copied.
		return new WorkItemReference(this.projectId, this.id, revision, null);
	}

	@NotNull
	@Override
	public WorkItemLinkBuilder createLink(@NotNull SharedContext sharedContext)
	{
		// The link carries the requested revision, so a reference pinned to a revision links to
		// that revision.
		return
			sharedContext
				.createPortalLink()
				.project(projectId())
				.workItem(id())
				.revision(requestedRevision());
	}

	@Override
	public int hashCode()
	{
		// Starts from the superclass hash so the revision state, which equals also checks through
		// super.equals, feeds into the hash along with both ids.
		int result = super.hashCode();
		result = 31 * result + this.projectId.hashCode();
		result = 31 * result + this.id.hashCode();
		return result;
	}

	@Override
	public boolean equals(@Nullable Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		// The superclass comparison must pass first; only then are project id and id compared.
		if (super.equals(obj) == false)
		{
			return false;
		}
		if (obj instanceof WorkItemReference)
		{
			WorkItemReference other = (WorkItemReference) obj;
			if (this.projectId.equals(other.projectId) && this.id.equals(other.id))
			{
				return true;
			}
		}
		return false;
	}

	@NotNull
	@Override
	public PrototypeEnum prototype()
	{
		return PrototypeEnum.WorkItem;
	}

}
