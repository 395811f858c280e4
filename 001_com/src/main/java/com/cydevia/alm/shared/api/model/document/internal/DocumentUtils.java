/*
 * Converts between the older scope form, which locates a document by project id and DS path, and a
 * DocumentReference built from project id, space path and document name.
 */
package com.cydevia.alm.shared.api.model.document.internal;

import com.cydevia.alm.shared.api.model.document.DocumentReference;
import com.cydevia.alm.shared.api.model.space.SpaceReference;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.portal.internal.shared.navigation.DSPathScope;
import com.cydevia.portal.internal.shared.navigation.Portal;
import com.cydevia.portal.internal.shared.navigation.WikiNavigationHelper;
import com.cydevia.portal.shared.navigation.IScope;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DocumentUtils {

	@Deprecated
	@NotNull
	public static DocumentReference referenceFromOldScope(@NotNull final IScope oldScope, @Nullable final String revision) {
		// A blank or whitespace-only project id is rejected before the path is parsed.
		if (StringUtils.isEmptyTrimmed(oldScope.getProjectId())) {
			throw new IllegalArgumentException("scope.getProjectId() is null or empty.");
		}
		final String dsPath = oldScope.getDSPath();
		final String spacePath = WikiNavigationHelper.getSpaceIdFromDSPath(dsPath);
		final String name = Portal.getModuleIdFromDSPath(dsPath);
		// Both the space and the document name must come out of the DS path non-blank; otherwise
		// the scope is rejected.
		if (StringUtils.isEmptyTrimmed(spacePath) || StringUtils.isEmptyTrimmed(name)) {
			throw new IllegalArgumentException("scope.getDSPath() is not valid.");
		}
		// The given revision is kept; the fourth argument is passed as null.
		return new DocumentReference(new SpaceReference(oldScope.getProjectId(), spacePath), name, revision, null);
	}

	@Deprecated
	@NotNull
	public static IScope referenceToOldScope(@NotNull final DocumentReference docRef) {
		final SpaceReference spaceRef = docRef.spaceReference();
		// This direction ignores any revision on the reference and passes the two false flags to
		// the scope as given.
		return new DSPathScope(spaceRef.projectId(), WikiNavigationHelper.getNewModuleDsPath(spaceRef.spacePath(), docRef.name()), false, false);
	}

}
