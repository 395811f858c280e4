/*
 * Wraps a tracker work item as a planning activity. The main constructor copies the item's
 * estimates, due date, priority, severity, constraint dates and update time into final fields, so
 * most getters never reread the item. The owning Plan maps users, projects, time points and linked
 * work items to plan objects. The due date is inherited lazily from parent activities through a
 * cycle-guarded recursion that caches its result on each visited activity. Dependencies and
 * parents are built lazily from direct links whose role ids are in the configured roles, and
 * blacklistActivity prunes those cached collections.
 */
package com.cydevia.alm.tracker.internal.planning;

import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.model.ILinkRoleOpt;
import com.cydevia.alm.tracker.model.ILinkedWorkItemStruct;
import com.cydevia.alm.tracker.model.IPriorityOpt;
import com.cydevia.alm.tracker.model.ISeverityOpt;
import com.cydevia.alm.tracker.model.ITimePoint;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.core.util.DateUtils;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.logging.Logger;
import com.cydevia.core.util.types.DateOnly;
import com.cydevia.core.util.types.duration.DurationTime;
import com.cydevia.core.util.types.duration.DurationTimeFactory;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.subterra.base.SubterraURI;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Natural order is planned start, then planned finish, then higher priority first, then id.
 */
public class Activity implements IActivity, Comparable<Object> {
	
	private final Plan		plan;
	private final SubterraURI	uri;
	private final String		id;
	private final String		title;
	private final String		outlineNumber;
	private final DurationTime	initialEstimate;
	private final DurationTime 	remainingEstimate;
	private final String		projectId;
	private final DateOnly	dueDateOnly;
	private final float			priority;
	private final SubterraURI		timePointURI;
	private final String 		severityName;
	private final int			severityNum;
	private final Date startConstraintDate;
	private final Date finishConstraintDate;
	private final Date updated;
	
	private final String assigneeId;
	private final String virtualUserIdPrefix; //used only for virtual user;
	/**
	 * Allocation percentage; only values from 1 to 99 change the estimate returned by getEstimate.
	 */
	private final int percentualAssignment;
	
	private static ITrackerService getTrackerService() {
		return (ITrackerService) PlatformContext.getPlatform().lookupService(ITrackerService.class);
	}

	
	public Activity(IWorkItem cydeviaWorkItem, Plan plan, IUser assignee, String virtualUserIdPrefix, int percentualAssignment) {
		super();
		this.plan = plan;
		// A null assignee leaves assigneeId null, which makes getOwner fall back to the project
		// resource.
		this.assigneeId = assignee != null ? assignee.getId() : null;
		this.virtualUserIdPrefix = virtualUserIdPrefix;
		this.percentualAssignment = percentualAssignment;
		this.uri = cydeviaWorkItem.getUri();
		this.id = cydeviaWorkItem.getId();
		this.title = cydeviaWorkItem.getTitle();
		this.outlineNumber = cydeviaWorkItem.getOutlineNumber();
		this.initialEstimate = cydeviaWorkItem.getInitialEstimate();
		this.remainingEstimate = cydeviaWorkItem.getRemainingEstimate();
		this.projectId = cydeviaWorkItem.getProject().getId();
		this.dueDateOnly = cydeviaWorkItem.getDueDate();
		IPriorityOpt priority = cydeviaWorkItem.getPriority();
		// A missing priority becomes 0.001f, so in compareTo the activity ranks after any activity
		// with a larger priority value.
		this.priority = priority != null ? priority.getFloat() : 0.001f;
		ITimePoint timePoint = cydeviaWorkItem.getTimePoint();
		this.timePointURI = timePoint != null ? timePoint.getUri() : null;
		ISeverityOpt severityOpt = cydeviaWorkItem.getSeverity();
		this.severityName =severityOpt!=null?severityOpt.getName():"";
		// A missing severity gets sequence number 10 and an empty name.
		this.severityNum =severityOpt!=null?severityOpt.getSequenceNumber():10;
		// Start and finish constraints are read under the keys "start" and "end".
		this.startConstraintDate = cydeviaWorkItem.getPlaningConstraintDate("start");
		this.finishConstraintDate = cydeviaWorkItem.getPlaningConstraintDate("end");
		this.updated = cydeviaWorkItem.getUpdated();
		
	}
	
	/**
	 * Lightweight instance: with est set only the remaining estimate is kept and uri is null, so
	 * equals, hashCode and getCydeviaWorkItem cannot be used on it; otherwise only uri is kept.
	 * The assignee is keyed by object identity, not user id.
	 */
	public Activity(IWorkItem cydeviaWorkItem, IUser assignee, int percentualAssignment, boolean est) {
		this.uri = est ? null : cydeviaWorkItem.getUri();
		this.remainingEstimate = est ? cydeviaWorkItem.getRemainingEstimate() : null;
		this.assigneeId = String.valueOf(System.identityHashCode(assignee));
		this.percentualAssignment = percentualAssignment;

		this.plan = null;
		this.virtualUserIdPrefix = null;
		this.id = null;
		this.title = null;
		this.outlineNumber = null;
		this.initialEstimate = null;
		this.projectId = null;
		this.dueDateOnly = null;
		// Same fallbacks for priority and severity as the main constructor uses for a work item
		// that lacks them.
		this.priority = 0.001f;
		this.timePointURI = null;
		this.severityName = "";
		this.severityNum =10;
		this.startConstraintDate = null;
		this.finishConstraintDate = null;
		this.updated = null;
	}


	/**
	 * Prefixes the outline number when present. Outline "1.2" with title "Design" gives "1.2
	 * Design", a null title gives "1.2 ", and both null give "".
	 */
	public String getName() {
		String name = this.title;
		if (name == null) {
			name = "";
		}
		String on = this.outlineNumber;
		if (on != null) {
			name = on + " " + name;
		}
		return name;
	}
	
	public String getId() {
		return this.id;
	}
	
	
	private ITrackerProject getTrackerProject() {
		return getTrackerService().getTrackerProject(this.projectId);
	}
	
	/**
	 * Falls back from the remaining estimate to the initial estimate, then to the project default
	 * from PlanningConfig.
	 */
	public String getDisplayEstimate() {
		DurationTime estimate = remainingEstimate;
		if (estimate == null) {
			estimate = this.initialEstimate;
		}
		if (estimate == null) {
			return PlanningConfig.getDefault().getDefaultEstimate(getTrackerProject());
		}
		return estimate.toString();
	}
	
	/**
	 * The estimate is reparsed from its display text and converted with the given day length. At
	 * 50% assignment, a length of 8 becomes 8*100/50 = 16, and integer division truncates. A
	 * percentage of 0, 100 or more leaves the value unchanged.
	 */
	public long getEstimate(long oneDayLength) {
		final DurationTime  dt = DurationTimeFactory.durationTime().parseDuration(getDisplayEstimate());
		long value = dt.getLength(oneDayLength);
		if(percentualAssignment>0 && percentualAssignment<100){
			value = value*100/percentualAssignment;
		}
		return value;
	}


	/**
	 * Zero means "no due date". The flag separates a cached zero from a value not yet computed.
	 */
	private long dueDate = 0; // cache for inherited due date
	private  boolean dueDateCalculated = false; 
	
	/**
	 * The first call runs the recursion, which also caches a value on every not-yet-computed
	 * ancestor it reaches.
	 */
	public long getDueDate() {
		if(!dueDateCalculated){
			//unfortunately real due date is calculated lazily and recursively
			calculateInheritedDueDate(this, new HashSet<IActivity>());
		}
		return dueDate;
	}
	
	/**
	 * An explicit due date wins; the time point's date is used only when the due date is absent or
	 * zero.
	 */
	private long getRawDueDate() {
		long dueDate = 0;
		DateOnly dd = this.dueDateOnly;
		if (dd != null) {
			dueDate = dd.getDate().getTime();
		}
		if (dueDate == 0) {
			IPlanTimePoint tp = getTimePoint();
			if (tp != null) {
				dueDate = tp.getDate();
			}
		}
		return dueDate;
	}

	
	private  void setDueDate(long value) {
		this.dueDateCalculated = true;
		this.dueDate = value;
	}
	
	/**
	 * Calculate due date based on due date and time point of the work item and due date of all parents work item.
	 * 
	 * @param activity activity for which due date is calculated
	 * @param traversed activities already visited, used to detect cycles
	 * @return due date for the activity
	 */
	private static long calculateInheritedDueDate(Activity activity, Set<IActivity> traversed) {
		// A revisited activity returns 0, which callers treat as "no date", so a link cycle adds
		// nothing to the minimum.
		if (traversed.contains(activity)) {
			return 0; // cycle detected
		}
		
		traversed.add(activity);
		long dueDate = activity.getRawDueDate();
		// Inheritance runs only without an own date: the earliest non-zero parent date is taken.
		// Parents at 100, 50 and 0 give 50.
		if (dueDate == 0) {
			dueDate = Long.MAX_VALUE;
			
			Collection<IActivity> parents = activity.getParentActivities();
			for (Iterator<IActivity> iter = parents.iterator(); iter.hasNext();) {
				// The cast assumes the plan returns Activity instances for parent links.
				Activity parent = (Activity)iter.next();
				long parentDueDate = 0;
				// An already cached parent is reused rather than recomputed.
				if (parent.dueDateCalculated) {
					parentDueDate = parent.getDueDate();
				} else {
					parentDueDate = calculateInheritedDueDate(parent, traversed);
				}
				
				if (parentDueDate != 0) {
					if (parentDueDate < dueDate) {
						dueDate = parentDueDate;
					}
				}
			}
			
			// The MAX_VALUE sentinel means no parent had a date, so it maps back to 0.
			if (dueDate == Long.MAX_VALUE) {
				dueDate = 0;
			}
		}
		
		// Only the first computed value is stored, so a value cached earlier during recursion is
		// kept.
		if (!activity.dueDateCalculated) {
			activity.setDueDate(dueDate);
		}
		
		return dueDate;
	}	
	
	public float getPriority() {
		return this.priority;
	}
	
	public IResource getOwner() {
		if (this.assigneeId == null) {
			// Unassigned activities belong to the project-level resource.
			return this.plan.getProjectResource(getTrackerProject());
		}
		return this.plan.getResource(getTrackerService().getProjectsService().getUser(this.assigneeId),this.virtualUserIdPrefix);
	}
	
	public IPlanTimePoint getTimePoint() {
		ITimePoint tp = this.timePointURI != null ? (ITimePoint)getTrackerService().getDataService().getInstance(this.timePointURI) : null;
		// An unresolvable time point is treated as no time point.
		if (tp == null || tp.isUnresolvable()) {
			return null;
		}
		return plan.getPlanTimePoint(tp);
	}	
	
	public IPlanProject getProject() {
		ITrackerProject project = getTrackerProject();
		if (project == null) {
			return null;
		}
		return plan.getPlanProject(project);
	}
	
	/**
	 * The value is a millisecond offset from midnight, split into hour, minute, second and
	 * millisecond fields. For example, 1500 sets second 1 and millisecond 500, and 0 sets
	 * midnight.
	 */
	private void setTime(Calendar calendar, long value) {
		int hour = (int)(value / 0x36ee80L);
		value %= 0x36ee80L;
		int minute = (int)(value / 0xea60L);
		value %= 0xea60L;
		int second = (int)(value / 1000L);
		int millisecond = (int)(value % 1000L);
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, second);
		calendar.set(Calendar.MILLISECOND, millisecond);
	}	

	private long plannedStart;
	private long plannedFinish;
	
	/**
	 * A start placed exactly at the configured morning-start offset is reported as midnight of
	 * that day. With morning start at 8:00, a start at 08:00 returns 00:00, while 08:30 is
	 * returned unchanged.
	 */
	public long getPlannedStart() {
		// back hack to compensate activity shift from morning to night. Let us reset time to zero for such activities to be sure...
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(plannedStart);
		setTime(calendar, 0l);
		// Offset of plannedStart from local midnight of its own day.
		long test = plannedStart - calendar.getTimeInMillis();
		if (test == PlanningConfig.getDefault().getMorningStart()) {
			calendar.setTimeInMillis(plannedStart);
			setTime(calendar, 0l);
			return calendar.getTimeInMillis();
		}

		return plannedStart;
	}

	public void setPlannedStart(long newValue) {
		this.plannedStart = newValue;		
	}

	/**
	 * A finish exactly at the night-start offset is reported as the next midnight. With night
	 * start at 17:00, a finish at 17:00 returns 00:00 of the following day.
	 */
	public long getPlannedFinish() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(plannedFinish);
		setTime(calendar, 0l);
		long test = plannedFinish - calendar.getTimeInMillis();
		if (test == PlanningConfig.getDefault().getNightStart()) {
			calendar.setTimeInMillis(plannedFinish);
			setTime(calendar, 0l);
			calendar.add(Calendar.DATE, 1);
			return calendar.getTimeInMillis();
		}

		return plannedFinish;
	}

	public void setPlannedFinish(long newValue) {
		this.plannedFinish = newValue;		
	}

	public String getSeverity() {
		return this.severityName;
	}

	/**
	 * Zero means no start constraint. A constraint in the owner's non-working time is moved
	 * forward to the end of that non-working period.
	 */
	public long getStartDate() {
		Date value = this.startConstraintDate;
		if(value!=null){
			long time = value.getTime();
			IWorkingTimeDefinition wtd = PlanningConfig.getDefault().getWorkingTimeDefinition(getOwner());
			if(wtd.inVacancy(time)){
				time = WorkingTimeUtils.getInstance().shiftToPeriodEnd(time,wtd);
			}
			return time;
		}
		return 0;
	}


	/**
	 * A date-only finish constraint covers that whole day, so it moves to the next midnight. If
	 * that lands in non-working time, it is shifted back to the start of the non-working period.
	 */
	public long getFinishDate() {
		Date endDate = this.finishConstraintDate;
		if(endDate!=null){
			long endTime = endDate.getTime();
			if(DateUtils.isDateOnly(endDate)){
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(endDate);
				calendar.add(Calendar.DATE, 1);
				endTime = calendar.getTimeInMillis();
			}
			IWorkingTimeDefinition wtd = PlanningConfig.getDefault().getWorkingTimeDefinition(getOwner());
			if(wtd.inVacancy(endTime)){
				endTime = WorkingTimeUtils.getInstance().shiftToPeriodStart(endTime,wtd);
			}
			return endTime;
		}
		return 0;
	}

	public boolean isSplitable() {
		return PlanningConfig.getDefault().isSplitting(getTrackerProject());
	}
	
	
	private Collection<IActivity> dependencies = null;
		
	/**
	 * Built once from the direct links whose role id is a configured dependency role. The plan's
	 * activities for each linked item are added, then the list is cached for later calls.
	 */
	public Collection getDependencies() {
		if (this.dependencies == null) {
			Collection dependencyRoles = PlanningConfig.getDefault().getDependencyRoles(getTrackerProject());
	        Collection linkedItems = getCydeviaWorkItem().getLinkedWorkItemsStructsDirect();
	        this.dependencies = new ArrayList<IActivity>();
	        if (linkedItems != null) {
	        	for (Iterator iter = linkedItems.iterator(); iter.hasNext();) {
	        		ILinkedWorkItemStruct link = (ILinkedWorkItemStruct)iter.next();
	        		ILinkRoleOpt role = link.getLinkRole();
	        		if (role != null && dependencyRoles.contains(role.getId())) {
	        			IWorkItem wi = link.getLinkedItem();
	        			if (wi != null) {
	        				List activities = this.plan.getActivities(wi);
	        				if (activities != null) {
	        					this.dependencies.addAll(activities);
	        				}
	        			}
	        		}
	        	}
	        }
			
		}
		return this.dependencies;		
	}
	

	private Collection<IActivity> subactivities = new LinkedList<IActivity>();
	
	protected void addSubactivity(IActivity activity) {
		subactivities.add(activity);
	}
	
	public Collection getSubactivities() {
		return subactivities;
	}	
	
	private Collection<IActivity> parents = null;
	
	/**
	 * A link that throws is logged and skipped, so one bad link does not stop the rest. The
	 * possibly partial list is still cached.
	 */
	public synchronized Collection getParentActivities() {
		if (this.parents == null) {
			this.parents = new LinkedList<IActivity>(); 
			Collection parentRoles = PlanningConfig.getDefault().getParentRoles(getTrackerProject());
	        Collection linkedItems = getCydeviaWorkItem().getLinkedWorkItemsStructsDirect();
	        if (linkedItems != null) {
	        	for (Iterator iter = linkedItems.iterator(); iter.hasNext();) {
	        		ILinkedWorkItemStruct link = (ILinkedWorkItemStruct)iter.next();
	        		try {
		        		ILinkRoleOpt role = link.getLinkRole();
		        		if (role != null && parentRoles.contains(role.getId())) {
		        			IWorkItem wi = link.getLinkedItem();
		        			if (wi != null) {
		        				List activities = this.plan.getActivities(wi);
		        				if (activities != null) {
		        					this.parents.addAll(activities);
		        				}
		        			}
		        		}
	        		}
	        		catch (Exception e) {
						Logger.getLogger(this).warn("Problem occurred while reading link from work item: "+this.id, e);
					}
	        	}
	        	
	        }
			
		}
		return this.parents;		
	}
	
	public IWorkItem getCydeviaWorkItem() {
		// Needs a non-null uri; the lightweight constructor leaves it null when est is true.
		return (IWorkItem) getTrackerService().getDataService().getInstance(this.uri);
	}

	public int getSeverityNum() {
		return this.severityNum;
	}


	public long getUpdated() {
		Date value = this.updated;
		if(value!=null){
			return value.getTime();
		}
		return 0;
	}

	
	/**
	 * With equal start and finish, priorities 2.0 and 1.0 order the 2.0 activity first (-1). A
	 * null id sorts before any non-null id. A non-IActivity argument compares as equal (0).
	 */
	public int compareTo(Object obj) {
		if (obj instanceof IActivity) {
			IActivity activity = (IActivity)obj;
			if (this.getPlannedStart() > activity.getPlannedStart()) {
				return 1;
			}
			else if (this.getPlannedStart() < activity.getPlannedStart()) {
				return -1;
			}
			if (this.getPlannedFinish() > activity.getPlannedFinish()) {
				return 1;
			}
			else if (this.getPlannedFinish() < activity.getPlannedFinish()) {
				return -1;
			}
			
			int pdiff = Float.compare(this.getPriority(), activity.getPriority());
			if (pdiff > 0) {
				return -1;
			}
			if (pdiff < 0) {
				return 1;
			}
			
			String thisId = this.getId();
			String otherId = activity.getId();
			if (thisId == null) {
				return otherId == null ? 0 : -1;
			}
			if (otherId == null) {
				return 1;
			}
			return thisId.compareTo(otherId);
		}
		
		return 0;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		
		if (!(obj instanceof Activity)) {
			return false;
		}
		
		Activity other = (Activity)obj;
		// Equal when uri and assignee id match, so one work item assigned to two users yields two
		// distinct activities.
		if (this.uri.equals(other.uri) && ObjectUtils.equalsWithNull(this.assigneeId, other.assigneeId)) {
			return true;
		}		
		return false;
	}
	
	@Override
	public int hashCode() {
		// Hashes only the uri; this stays consistent with equals because equal activities share a
		// uri.
		return this.uri.hashCode();
	}
	
	@Override
	public String toString() {
		return "Activity[id="+this.getId()+", name="+this.getName()+"]";
	}
	
	/**
	 * The three getters run first so the lazy collections exist; the removals then change the
	 * cached collections later calls return.
	 */
	public void blacklistActivity(IActivity activity){
		getDependencies();
		getParentActivities();
		getSubactivities();
		
		this.dependencies.remove(activity);
		this.parents.remove(activity);
		this.subactivities.remove(activity);
	}


}
