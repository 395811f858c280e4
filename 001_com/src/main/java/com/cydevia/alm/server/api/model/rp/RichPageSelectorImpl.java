/*
 * Builds a rich page reference in one of three ways: from a project, space and page name, from a
 * page path, or from a legacy IRichPage. The result goes to the inherited reference method,
 * stamped with the selector's revision. The project stored by project is read only by
 * spaceAndName, so it has to be set before that call.
 */
package com.cydevia.alm.server.api.model.rp;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.server.api.model.ModelObjectSelectorImpl;
import com.cydevia.alm.shared.api.model.rp.RichPageReference;
import com.cydevia.alm.shared.api.model.rp.RichPageSelector;
import com.cydevia.alm.shared.api.model.space.SpaceReference;
import com.cydevia.alm.tracker.model.IRichPage;
import com.cydevia.platform.persistence.model.IPObject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class RichPageSelectorImpl<T>
		extends ModelObjectSelectorImpl<T, RichPageSelector<T>, RichPageReference> implements RichPageSelector<T> {

	private String projectId;

	@Override
	@NotNull
	public final RichPageSelector<T> project(@Nullable String projectId) {
		checkFinished();
		this.projectId = projectId;
		return this;
	}

	@Override
	@NotNull
	public final T path(@NotNull String pagePath) {
		RichPageReference ref = RichPageReference.fromPath(pagePath);
		// Only the space and name are kept from the parsed path; the revision comes from this
		// selector and the last constructor argument is null.
		return reference(new RichPageReference(ref.spaceReference(), ref.name(), revision, null));
	}

	@Override
	@NotNull
	public final T spaceAndName(@Nullable String spacePath, @NotNull String pageName) {
		return spaceReferenceAndName(new SpaceReference(this.projectId, spacePath), pageName);
	}

	@Override
	@NotNull
	public T spaceReferenceAndName(@NotNull SpaceReference space, @NotNull String pageName) {
		checkFinished();
		// Checked explicitly so a null name fails here with IllegalArgumentException instead of
		// inside the reference.
		if (pageName == null) {
			throw new IllegalArgumentException("'pageName' is null");
		}
		finished = true;
		return reference(new RichPageReference(space, pageName, revision, null));
	}

	@SuppressWarnings("unchecked")
	@NotNull
	@Override
	@GwtIncompatible
	public T oldApiObject(@NotNull IPObject object) {
		// Objects that are not IRichPage fail this cast with ClassCastException; the chain then
		// sets revision, project, and space plus name, in the order spaceAndName needs.
		IRichPage richPage = (IRichPage) object;
		return (T) ((RichPageSelector<?>)
				revision(richPage.getRevision()))
				.project(richPage.getProjectId())
				.spaceAndName(richPage.getSpaceId(), richPage.getPageName());
	}

}
