/*
 * Writes a plan into a DOM document as one schedule-chart root holding, in order, resources,
 * projects, time-points and work-items sections. Each section walks one collection of the plan and
 * emits one child element per entry, with dates written to the minute and empty values left out.
 * Resource ids are built by one helper for both resource elements and each work item's resource
 * attribute, so the two sections link up. Work items also read type, status, estimates, time
 * spent, author and a severity colour from the tracker work item behind each activity.
 */
package com.cydevia.alm.tracker.internal.planning;

import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.model.IPriorityOpt;
import com.cydevia.alm.tracker.model.ISeverityOpt;
import com.cydevia.alm.tracker.model.IStatusOpt;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.alm.tracker.model.ITypeOpt;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.core.util.RangeColorer;
import com.cydevia.core.util.types.ThreadSafeDateFormatWrapper;
import com.cydevia.core.util.types.duration.DurationTime;
import com.cydevia.usdp.persistence.document.impl.DocumentsImplUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PlanSerializer implements IPlanSerializer
{
	/**
	 * Prefixes keep ids of the three resource kinds apart in one namespace; getExtendedResourceId
	 * chooses among them.
	 */
	private static final String REAL_USER_PREFIX = "user-real-";
	private static final String VIRTUAL_USER_PREFIX = "user-virtual-";
	private static final String PROJECT_PREFIX = "project-";
	
	public void serializePlan(IPlan plan, Document document)
	{
		// Boolean.getBoolean reads a JVM system property and is true only when it is set to true,
		// ignoring case; this flag and the hours per day are read once and used for every work
		// item's estimate.
		boolean useDecimalHoursDurationFormat = Boolean.getBoolean("useDecimalHoursDurationFormat");
		Integer dayHours = PlanningConfig.getHoursPerDay();
		
		Element top = document.createElement("schedule-chart");
		setAttribute("start", top, formatDate(plan.getPlannedStart()));
		setAttribute("end", top, formatDate(plan.getPlannedFinish()));
		
		document.appendChild(top);
		
		{
			Element resourcesEl = document.createElement("resources");
			top.appendChild(resourcesEl);
			Iterator iter = plan.getResources().iterator();
			while(iter.hasNext())
			{
				IResource resource = (IResource)iter.next();
				Element resourceEl = document.createElement("resource");
				setAttribute("id", resourceEl, getExtendedResourceId(resource));
				setAttribute("label", resourceEl, resource.getName());
				// The url attribute carries the raw resource id, while id carries the prefixed
				// form that work items refer to.
				setAttribute("url", resourceEl, resource.getId());
				if(resource.isFakeProjectUser())
				{
					setAttribute("notAssigned", resourceEl, Boolean.TRUE.toString());
				}
				resourcesEl.appendChild(resourceEl);
			}
		}
		
		{
			Element projectsEl = document.createElement("projects");
			top.appendChild(projectsEl);
			Iterator iter = plan.getProjects().iterator();
			while(iter.hasNext())
			{
				IPlanProject planProject = (IPlanProject)iter.next();
				Element projectEl = document.createElement("project");
				setAttribute("id", projectEl, planProject.getId());
				setAttribute("label", projectEl, planProject.getName());
				projectsEl.appendChild(projectEl);
			}
		}
		
		{
			Element timePointsEl = document.createElement("time-points");
			top.appendChild(timePointsEl);
			Iterator iter = plan.getTimePoints().iterator();
			while(iter.hasNext())
			{
				IPlanTimePoint planTimePoint = (IPlanTimePoint)iter.next();
				long time = planTimePoint.getDate();
				// A time point whose date is 0 has no date, and it is left out entirely rather
				// than written without one.
				if(time == 0)
					continue;
				
				Element timePointEl = document.createElement("time-point");
				setAttribute("id", timePointEl, planTimePoint.getId());
				setAttribute("label", timePointEl, planTimePoint.getName());
				setAttribute("date", timePointEl, formatDate(planTimePoint.getDate()));
				timePointsEl.appendChild(timePointEl);
			}
		}
		
		{
			String url = "";
			Element workItemsEl = document.createElement("work-items");
			top.appendChild(workItemsEl);
			
			// Sorting a copy leaves the plan's own collection untouched; the order is the
			// activities' natural ordering.
			List activitites = new ArrayList(plan.getActivities());
			Collections.sort(activitites);
			Iterator iter = activitites.iterator();
			while(iter.hasNext())
			{
				final IActivity workItem = (IActivity)iter.next();
				Element workItemEl;
				// Activities with subactivities are written under the tag _work-item instead of
				// work-item.
				if (!workItem.getSubactivities().isEmpty()) {
					workItemEl = document.createElement("_work-item");
				} else {
					workItemEl = document.createElement("work-item");
				}
				setAttribute("id", workItemEl, workItem.getId());
				setAttribute("label", workItemEl, workItem.getName());
				setAttribute("project", workItemEl, workItem.getProject().getId());
				setAttribute("resource", workItemEl, getExtendedResourceId(workItem.getOwner()));
				setAttribute("severity", workItemEl, workItem.getSeverity());
				setAttribute("priority", workItemEl, workItem.getPriority() + "");
				setAttribute("start", workItemEl, formatDate(workItem.getPlannedStart()));
				setAttribute("end", workItemEl, formatDate(workItem.getPlannedFinish()));
				// A due date of 0 means none, so the due attribute is omitted.
				if(workItem.getDueDate() != 0L)
					setAttribute("due", workItemEl, formatDate(workItem.getDueDate()));
				if(workItem.getTimePoint() != null)
					setAttribute("time-point", workItemEl, workItem.getTimePoint().getId());
				// With url empty the value is projectId-id; for example project P and work item 12
				// give P-12.
				setAttribute("url", workItemEl, url + workItem.getProject().getId() + "-" + workItem.getId());
				
				// The cast requires each activity to be an Activity; the tracker work item it
				// wraps supplies the attributes below.
				IWorkItem wi = ((Activity)workItem).getCydeviaWorkItem();
				
				ITypeOpt type = wi.getType();
				if(type != null)
					setAttribute("type", workItemEl, type.getName());
				
				IStatusOpt status = wi.getStatus();
				if(status != null)
					setAttribute("status", workItemEl, status.getName());
				
				IPriorityOpt priority = wi.getPriority();
				if(priority != null)
					setAttribute("priorityLabel", workItemEl, priority.getName());
				
				serializeEstimate(workItem, workItemEl, wi, useDecimalHoursDurationFormat, dayHours);
				
				DurationTime tSpent = wi.getTimeSpent();
				if(tSpent != null)
					setAttribute("timeSpent", workItemEl, tSpent.toString());
				
				IUser author = wi.getAuthor();
				if(author != null)
				{
					setAttribute("author", workItemEl, PlanUser.getUserName(author));
				}
				
				int max_sev = getMaxSeverity(wi.getProject());
				
				// Colour index: with five severity options max_sev is 4, so sequence 0 gives 4-0+1
				// = 5 and sequence 4 gives 1. Lower sequence numbers therefore map to the top of
				// the range, and without a severity the index stays 2.
				int num = 2;
				
				ISeverityOpt severity = wi.getSeverity();
				if(severity != null)
					num = max_sev - severity.getSequenceNumber()+1;
				setAttribute("color", workItemEl, RangeColorer.getInstance().getRangeColor(num, max_sev));
					
				workItemsEl.appendChild(workItemEl);
				// Called last, after every read from wi for this element.
				wi.forget();
			}
		}
	}

	/**
	 * Writes remainingEstimate by falling back from the remaining estimate to the initial one and
	 * then to the activity's display estimate, which is wrapped as default (...). In decimal-hours
	 * mode either value goes through convertDuration with the hours-per-day figure.
	 */
	private void serializeEstimate(final IActivity workItem,
			Element workItemEl, IWorkItem wi, boolean useDecimalHoursDurationFormat, Integer dayHours)
	{
		DurationTime rEstimate = wi.getRemainingEstimate();
		String estimate = null;
		if(rEstimate == null)
		{
			rEstimate = wi.getInitialEstimate();
		}
		if (useDecimalHoursDurationFormat) {
			if (rEstimate == null) {
				DurationTime defaultEst = DurationTime.fromString(workItem.getDisplayEstimate());
				estimate = "default (" + DocumentsImplUtils.convertDuration(defaultEst, dayHours, null) + ")";
			} else {
				estimate = DocumentsImplUtils.convertDuration(rEstimate, dayHours, null);
			}
		} else {
			if(rEstimate == null)
				estimate = "default (" + workItem.getDisplayEstimate() + ")";
			else
				estimate = rEstimate.toString();
		}
		setAttribute("remainingEstimate", workItemEl, estimate);
	}
	
	/**
	 * The fake-project check runs first, so a resource flagged both fake and virtual gets the
	 * project- prefix.
	 */
	private String getExtendedResourceId(IResource resource)
	{
		if(resource.isFakeProjectUser())
		{
			return PROJECT_PREFIX + resource.getId();
		}
		else if(resource.isVirtualUser())
		{
			return VIRTUAL_USER_PREFIX + resource.getVirtualId();
		}
		else
			return REAL_USER_PREFIX + resource.getId();
	}
	
	/**
	 * Highest severity index is the option count minus one, e.g. 5 options give 4; 5 is used when
	 * the project has no options.
	 */
	private int getMaxSeverity(ITrackerProject project)
	{
		Collection severityOptions = project.getSeverityEnum().getAllOptions();
		if(severityOptions != null && severityOptions.size() > 0)
		{
			return severityOptions.size() - 1;
		}
		else
			return 5;
	}
	
	/**
	 * Pattern stops at minutes, so seconds and milliseconds are dropped on output.
	 */
	private DateFormat dateTimeFormat = new ThreadSafeDateFormatWrapper( new java.text.SimpleDateFormat( "yyyy-MM-dd HH:mm" ) );

	private String formatDate(long millis)
	{
		// 0 stands for no date; the empty string then makes setAttribute skip the attribute.
		if(millis == 0L)
			return "";
		return dateTimeFormat.format(new Date(millis));
	}
	
	private void setAttribute(String id, Element el, String value)
	{
		// Null or empty values never create an attribute, so absent data leaves no attribute in
		// the XML.
		if(value != null && value.length() > 0)
			el.setAttribute(id, value);
	}
}
