/*
 * Derived state of a plan for display and calculation: lifecycle checks, the unit and date helpers
 * used with the ideal progress factor for a given date, the status name, portal links, and the
 * work items that can be resolved.
 */
package com.cydevia.alm.shared.api.model.plan;

import com.cydevia.alm.shared.api.model.wi.WorkItem;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;
import com.cydevia.alm.shared.api.utils.links.PortalLink;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PlanUtils {

	public boolean wasStarted();

	public boolean isFinished();

	@Nullable
	public Plan getFinishedPlan();

	public boolean areValuesInHours();

	@NotNull
	public Date currentDate();

	public float idealProgressFactor(@NotNull Date date);

	@NotNull
	public String statusName();

	@NotNull
	PortalLink getPrioritizationLink();

	@NotNull
	PortalLink getOpenInTableLink();

	public boolean isRichPagePlan();

	@NotNull
	IterableWithSize<WorkItem> getResolvableItems();
}
