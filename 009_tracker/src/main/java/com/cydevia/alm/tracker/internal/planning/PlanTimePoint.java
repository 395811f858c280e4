/*
 * Adapts a tracker time point to the planning view: an id built from context and object name, a
 * display name that falls back to that id, and dates as epoch milliseconds with 0 when unset.
 */
package com.cydevia.alm.tracker.internal.planning;

import com.cydevia.alm.tracker.model.ITimePoint;
import com.cydevia.core.util.types.DateOnly;

public class PlanTimePoint implements IPlanTimePoint
{
	private final ITimePoint cydeviaTP;
	private final Plan plan;
	
	public PlanTimePoint(ITimePoint cydeviaTP, Plan plan)
	{
		this.cydeviaTP = cydeviaTP;
		this.plan = plan;
	}
	
	public String getName()
	{
		// Unresolvable time points and those with a null or empty name show their id instead.
		if(cydeviaTP.isUnresolvable())
			return getId();
		
		String name = cydeviaTP.getName();
		if(name == null || name.length() == 0)
			return getId();
		
		return name;
	}
	
	public String getId()
	{
		// For example context name ctx and object name m1 give ctx-timepoint-m1; a null context
		// name leaves -timepoint-m1.
		return getTimePointsGroupEntityId() + "-timepoint-" + cydeviaTP.getLocalId().getObjectName();
	}
	
	private String getTimePointsGroupEntityId()
	{
		String contextName = cydeviaTP.getContextId().getContextName();
		return contextName != null ? contextName : "";
	}
	
	public ITimePoint getCydeviaTimePoint()
	{
		return cydeviaTP;
	}
	
	public IPlanProject getProject()
	{
		return plan.getPlanProject(cydeviaTP.getProject());
	}
	
	public long getDate()
	{
		DateOnly dateOnly = cydeviaTP.getTime();
		// 0 is returned when no time is set, and the serializer skips such points.
		if(dateOnly != null)
			return dateOnly.getDate().getTime();
		else
			return 0;
	}

	public long getEarliestPlannedStart()
	{
		DateOnly dateOnly = cydeviaTP.getEarliestPlannedStart();
		if(dateOnly != null)
			return dateOnly.getDate().getTime();
		else
			return 0;
	}

}
