/*
 * Abstracts what building a table of contents needs from its surroundings: numbering settings,
 * labels, icons, link target ids and localization, per kind of part.
 */
package com.cydevia.alm.shared.rt.parts.impl.readonly.toc;

import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.dle.parts.impl.workitem.WorkItemOrHeadingPartBase;
import com.cydevia.alm.shared.rpe.parts.impl.RpeHeadingPart;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface TocContext {

	boolean isRecalculationRequired();

	boolean isOutlineNumbersEnabled();

	@Nullable
	String getOutlinePrefix();

	/**
	 * The overloads per part type let one interface serve both editors, and an implementation may
	 * support only some of them.
	 */
	@Nullable
	String getLabel(@NotNull RpeHeadingPart part);

	@Nullable
	String getLabel(@NotNull WorkItemOrHeadingPartBase part);

	@Nullable
	String getLabel(@NotNull WorkItemReference reference);

	@Nullable
	String getIcon(@NotNull WorkItemOrHeadingPartBase part);

	@NotNull
	SharedLocalization localization();

	@NotNull
	String getIdForLinkTarget(@NotNull RpeHeadingPart part);

	@NotNull
	String getIdForLinkTarget(@NotNull WorkItemOrHeadingPartBase part);
}
