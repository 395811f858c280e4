package com.cydevia.alm.shared.api.model.wiki;

import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.SharedContext;
import com.cydevia.alm.shared.api.impl.ScopeFactoryImpl;
import com.cydevia.alm.shared.api.model.HasProjectId;
import com.cydevia.alm.shared.api.model.ModelObjectReferenceWithUpdatable;
import com.cydevia.alm.shared.api.model.PrototypeEnum;
import com.cydevia.alm.shared.api.model.space.HasNameAndSpaceReference;
import com.cydevia.alm.shared.api.model.space.SpaceReference;
import com.cydevia.alm.shared.api.transaction.ReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.links.HasPortalLink;
import com.cydevia.alm.shared.api.utils.links.WikiPageLinkBuilder;
import com.cydevia.alm.shared.api.utils.links.PortalLinkBuilder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reference to a wiki page: its space and its name in that space, with the requested and actual
 * revision. The path is the space path followed by '/' and the name, e.g. "project/space/name".
 */
public final class WikiPageReference
	extends
	ModelObjectReferenceWithUpdatable<WikiPage, UpdatableWikiPage, WikiPageReference>
	implements
	HasNameAndSpaceReference,
	HasProjectId,
	HasPortalLink
{
	private static final long serialVersionUID = 1L;

	/**
	 * Name of the page shown as a space's home page.
	 */
	public static final String HOME_PAGE_NAME = "Home";

	/**
	 * Both are set by the public constructors; only the private no-argument one leaves them null.
	 */
	private SpaceReference spaceReference;
	private String name;

	/**
	 * Reads a path made by {@link #toPath()}: the part after the last '/' is the name, the part
	 * before it the space path.
	 */
	@NotNull
	public static WikiPageReference fromPath(@NotNull final String path)
	{
		final String trimmedPath = path.trim();
		final int slashPos = trimmedPath.lastIndexOf('/');
		// Rejects a path with no '/' (index -1), one starting with '/' or one ending with '/', so
		// the space path and the name are never empty. E.g. "proj/space/Page" gives the space path
		// "proj/space" and the name "Page".
		if (slashPos <= 0 || slashPos + 1 == trimmedPath.length())
		{
			throw new IllegalArgumentException("path must contain '/' character and it must not be the first or last character");
		}
		return new WikiPageReference(SpaceReference.fromPath(trimmedPath.substring(0, slashPos)), trimmedPath.substring(slashPos + 1));
	}

	/**
	 * Reads a path made by {@link #toSpaceRelativePath(SpaceReference)}: a bare name lies in the
	 * base space, anything with a '/' is a full path.
	 */
	@NotNull
	public static WikiPageReference fromSpaceRelativePath(@Nullable final SpaceReference baseSpaceReference, @NotNull final String relativePath)
	{
		final String trimmedRelativePath = relativePath.trim();
		// Without a base space, or with any '/' in the text, the text must be a full path as
		// fromPath reads it.
		if (baseSpaceReference == null || trimmedRelativePath.indexOf('/') >= 0)
		{
			return fromPath(trimmedRelativePath);
		}
		return new WikiPageReference(baseSpaceReference, trimmedRelativePath);
	}

	@SuppressWarnings("unused")
	private WikiPageReference()
	{
	}

	public WikiPageReference(@NotNull SpaceReference spaceReference, @NotNull String name, @Nullable String requestedRevision, @Nullable String actualRevision)
	{
		super(requestedRevision, actualRevision);
		checkParameterNotEmpty(name, "name");
		this.spaceReference = spaceReference;
		// The name is stored trimmed, so " Home " counts as the home page and equals a reference
		// named "Home".
		this.name = name.trim();
	}

	public WikiPageReference(@NotNull SpaceReference spaceReference, @NotNull String name)
	{
		this(spaceReference, name, null, null);
	}

	@NotNull
	@Override
	public String name()
	{
		return this.name;
	}

	/**
	 * Whether this is the home page of its space, the page named "Home".
	 */
	public boolean isSpaceHomePage()
	{
		return HOME_PAGE_NAME.equals(this.name);
	}

	/**
	 * Whether this is the home page of a project: the home page of its default space.
	 */
	public boolean isProjectHomePage()
	{
		// Project and repository home pages differ only in whether the space belongs to a project.
		return isSpaceHomePage() && projectId() != null && this.spaceReference.isDefault();
	}

	/**
	 * Whether this is the home page of the repository: the home page of the default space outside
	 * any project.
	 */
	public boolean isRepositoryHomePage()
	{
		return isSpaceHomePage() && projectId() == null && this.spaceReference.isDefault();
	}

	@NotNull
	@Override
	public SpaceReference spaceReference()
	{
		return this.spaceReference;
	}

	@Nullable
	@Override
	public String projectId()
	{
		return this.spaceReference.projectId();
	}

	@NotNull
	@Override
	public String toPath()
	{
		// Revisions are not part of the path.
		return this.spaceReference.toPath() + '/' + this.name;
	}

	@NotNull
	@Override
	public String toSpaceRelativePath(@Nullable SpaceReference baseSpaceReference)
	{
		// Gives the bare name only when the space equals the base, so fromSpaceRelativePath with
		// the same base reads it back.
		return this.spaceReference.equals(baseSpaceReference) ? this.name : toPath();
	}

	@NotNull
	@Override
	public String toRelativePath(@Nullable String baseProjectId)
	{
		String projectId = projectId();
		// Within the same project the project part is left out; for other projects and repository
		// pages the full path is used.
		if (projectId != null && projectId.equals(baseProjectId))
		{
			return this.spaceReference.spacePath() + '/' + this.name;
		}
		return toPath();
	}

	@NotNull
	@Override
	public Scope scope()
	{
		return new ScopeFactoryImpl().project(projectId());
	}

	@NotNull
	@Override
	public WikiPage getFromRevision(@NotNull ReadOnlyTransaction tx, @Nullable String revision)
	{
		return tx.wikiPages().getBy().revision(revision).spaceReferenceAndName(this.spaceReference, this.name);
	}

	@NotNull
	@Override
	public WikiPageReference getCurrent()
	{
		return getWithRevision(null);
	}

	@NotNull
	@Override
	public WikiPageReference getWithRevision(@Nullable String revision)
	{
		// Only the requested revision is set; the actual revision is dropped.
		return new WikiPageReference(this.spaceReference, this.name, revision, null);
	}

	@NotNull
	@Override
	public WikiPageLinkBuilder createLink(@NotNull SharedContext sharedContext)
	{
		PortalLinkBuilder builder = sharedContext.createPortalLink();
		String projectId = projectId();
		// Pages outside any project are linked in the repository; the link carries only the
		// requested revision.
		if (projectId == null)
		{
			return builder.repository().wikiPage(this.spaceReference.spacePath(), this.name).revision(requestedRevision());
		}
		return builder.project(projectId).wikiPage(this.spaceReference.spacePath(), this.name).revision(requestedRevision());
	}

	@Override
	public int hashCode()
	{
		// Combines the base class hash with the space and the name, matching equals, which also
		// asks the base class first.
		int result = super.hashCode();
		result = 31 * result + this.spaceReference.hashCode();
		result = 31 * result + this.name.hashCode();
		return result;
	}

	@Override
	public boolean equals(@Nullable Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (super.equals(obj) == false)
		{
			return false;
		}
		if (obj instanceof WikiPageReference)
		{
			WikiPageReference other = (WikiPageReference) obj;
			return this.spaceReference.equals(other.spaceReference) && this.name.equals(other.name);
		}
		return false;
	}

	@NotNull
	@Override
	public PrototypeEnum prototype()
	{
		return PrototypeEnum.WikiPage;
	}
}
