/*
 * Supplies planning settings from the planning.config repository configuration, read for a
 * project's context or, without a project, for the root project group of the default repository.
 * Most getters reread their element on each call and fall back to a fixed default when the
 * configuration, element or text is absent. Working time definitions are cached per resource in
 * static maps, built from the planning manager's working calendar or a shared hour-based default,
 * until clearCache runs. Repository, project and tracker services are looked up once when the
 * class loads.
 */
package com.cydevia.alm.tracker.internal.planning;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.projects.model.IProjectGroup;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.calendar.IWorkingCalendar;
import com.cydevia.core.util.types.ThreadSafeDateFormatWrapper;
import com.cydevia.core.util.types.duration.DurationTime;
import com.cydevia.core.util.types.duration.DurationTimeFactory;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.location.ILocation;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PlanningConfig implements IPlanningEngineConfig
{
	private static final IRepositoryConfigService repositoryConfigService = (IRepositoryConfigService) PlatformContext.getPlatform().lookupService(IRepositoryConfigService.class);
	private static IProjectService projectService = (IProjectService)PlatformContext.getPlatform().lookupService(IProjectService.class);
	private static IRepositoryService repositoryService = (IRepositoryService)PlatformContext.getPlatform().lookupService(IRepositoryService.class);
	private static ITrackerService trackerService = (ITrackerService)PlatformContext.getPlatform().lookupService(ITrackerService.class);
	
	private static final String DEPENDENCY_ROLES_ELEMENT = "dependency-roles";
	private static final String DEPENDENCY_ROLE_ELEMENT = "role";
	private static final String DEFAULT_ESTIMATE_ELEMENT = "default-estimate";
	private static final String PARENT_ROLES_ELEMENT = "parent-roles";
	private static final String PARENT_ROLE_ELEMENT = "role";
	private static final String WORKITEMS_QUERY_ELEMENT = "workitems-query";
	private static final String WTD_MORNING_START_ELEMENT = "morning-start";
	private static final String DUE_DATE_PLANNING = "due-date-planning";
	private static final String WORKITEM_SPLITTING = "workitem-splitting";
	private static final String CURRENT_TIME_ACCURACY_ELEMENT = "current-time-accuracy";
	
	/**
	 * 9 h in milliseconds, 32,400,000, used when morning-start is unset or parses to 0.
	 */
	private long DEFAULT_MORNING_START = 9 * 60 * 60 * 1000L;
	
	/**
	 * Shared instance; the caches below are static, so every instance sees the same ones.
	 */
	private static PlanningConfig instance = new PlanningConfig();
	
	
	
	public static PlanningConfig getDefault()
	{
		return instance;
	}
	
	/**
	 * Built lazily from morning and night start for the first resource without a calendar, then
	 * shared by all such resources.
	 */
	private static IWorkingTimeDefinition defaultWorkingTimeDefinition = null;
	/**
	 * Keyed by resource, so lookups rely on the resource's equals and hashCode.
	 */
	private static Map resourceToDefinition = new HashMap();
	
	private static String getUserIdForPlanningManager(IResource resource)
	{
		// Fake project resources are looked up under a fixed marker id instead of their project
		// id.
		if(resource.isFakeProjectUser())
			return "#FAKE_PROJECT_USER_FROM_PLANNING#";
		else
			return resource.getId();
	}
	
	public IWorkingTimeDefinition getWorkingTimeDefinition(IResource resource)
	{
		// On a cache miss the calendar is fetched once and the resulting definition,
		// calendar-based or default, is stored, so later calls for an equal resource skip the
		// planning manager.
		IWorkingTimeDefinition wtd = (IWorkingTimeDefinition)resourceToDefinition.get(resource);
		if(wtd == null)
		{
			IWorkingCalendar calendar = trackerService.getPlanningManager().getWorkingCalendarForUser(getUserIdForPlanningManager(resource), true);
			if(calendar != null)
			{
				wtd = new CalendarWorkingTimeDefinition(calendar, this);
			}
			else
			{
				if(defaultWorkingTimeDefinition == null)
				{
					defaultWorkingTimeDefinition = new DefaultHourWorkingTimeDefinition(getMorningStart(), getNightStart());
				}
				wtd = defaultWorkingTimeDefinition;
			}
			resourceToDefinition.put(resource, wtd);
		}
		return wtd;
	}
	
	public void clearCache()
	{
		// Resetting both makes changed calendars or morning start take effect on the next lookup.
		defaultWorkingTimeDefinition = null;
		resourceToDefinition.clear();
	}
	
	
	/**
	 * One day length in milliseconds.<br/>
	 * User is allowed to work from morning to night (start to end of his/her working time)
	 */
	public long getOneDayLength()
	{
		return DurationTime.getMillisPerDay();
	}
	
	public long getTimeAccuracy()
	{
		String accuracyStr = null;
		Element config = getConfigurationELement(null);
		if(config != null) {
			Element element = DOMHelper.getContainedElement(config, CURRENT_TIME_ACCURACY_ELEMENT);
			if(element != null)
			{
				accuracyStr = DOMHelper.getContainedText(element);		
			}
		}
		// Default accuracy when none is configured; the text is parsed by the time-accuracy
		// duration factory and its length returned in milliseconds.
		if(accuracyStr == null) {
			accuracyStr = "30 min";
		}
			
		DurationTime timeAccuracy = DurationTimeFactory.timeAccuracy().parseDuration(accuracyStr);
		return timeAccuracy.getLength();
	}

	
	/**
	 * Reads the project's default-estimate text; 1d applies when the configuration, element or
	 * text is missing.
	 */
	public String getDefaultEstimate(IProject project)
	{
		Element config = getConfigurationELement(project);
		if(config != null)
		{
			Element element = DOMHelper.getContainedElement(config, DEFAULT_ESTIMATE_ELEMENT);
			if(element != null)
			{
				String value = DOMHelper.getContainedText(element);		
				if(value!=null)
					return value;
			}
		}
		return "1d";
	}
	
	/**
	 * Role names come from role children of dependency-roles, skipping blank ones. Once a role
	 * list is obtained it is returned even if empty, so depends_on applies only when the
	 * configuration, element or list is missing.
	 */
	public Collection getDependencyRoles(IProject project)
	{
		Element config = getConfigurationELement(project);
		Collection roleStrings = new ArrayList();
		if(config != null)
		{
			Element element = DOMHelper.getContainedElement(config, DEPENDENCY_ROLES_ELEMENT);
			if(element != null)
			{
				List roles = DOMHelper.getContainedElements(element, DEPENDENCY_ROLE_ELEMENT);
				if(roles != null)
				{
					Iterator iter = roles.iterator();
					while (iter.hasNext())
					{
						Element roleEl = (Element) iter.next();
						String role = DOMHelper.getContainedText(roleEl);		
						if (role != null && !role.trim().equals(""))
							roleStrings.add(role);
					}
					return roleStrings;
				}
			}
		}
		return Collections.singleton("depends_on");
	}
	
	/**
	 * Same pattern as getDependencyRoles for parent-roles, with implements as the default, keyed
	 * by context id so callers without a project can use it.
	 */
	public Collection getParentRoles(IContextId contextId)
	{
		Element config = getCfgElement(contextId);
		Collection roleStrings = new ArrayList();
		if(config != null)
		{
			Element element = DOMHelper.getContainedElement(config, PARENT_ROLES_ELEMENT);
			if(element != null)
			{
				List roles = DOMHelper.getContainedElements(element, PARENT_ROLE_ELEMENT);
				if(roles != null)
				{
					Iterator iter = roles.iterator();
					while (iter.hasNext())
					{
						Element roleEl = (Element) iter.next();
						String role = DOMHelper.getContainedText(roleEl);		
						if (role != null && !role.trim().equals(""))
							roleStrings.add(role);
					}
					return roleStrings;
				}
			}
		}
		return Collections.singleton("implements");
		
	}
	public Collection getParentRoles(IProject project)
	{
		return getParentRoles(getContextId(project));
	}
	
	public String getWorkItemsQuery(IProject project)
	{
		Element config = getConfigurationELement(project);
		if(config != null) 
		{
			Element element = DOMHelper.getContainedElement(config, WORKITEMS_QUERY_ELEMENT);
			if(element != null)
			{
				String value = DOMHelper.getContainedText(element);		
				if(value!=null)
					return value;
			}
		}
		// Used when the project configures no workitems-query text.
		return "*:* AND NOT HAS_VALUE:resolution";
	}
	
	/**
	 * Time-of-day pattern used by parseTime.
	 */
	private DateFormat dateTimeFormat = new ThreadSafeDateFormatWrapper( new java.text.SimpleDateFormat( "HH:mm" ) );
	private static final String PLANNING_CONFIG_ID = "planning.config";

	/**
	 * Converts configured time text to milliseconds. Text without a hyphen is read as a plain
	 * millisecond count, e.g. 32400000 for 9 h; text with one goes through the HH:mm format. Null,
	 * blank or unparsable text gives 0, which callers treat as unset.
	 */
	private long parseTime(String text)
	{
		if (text != null && !text.trim().equals("")) {
			if (text.indexOf("-")==-1)
				try {
					return Long.valueOf(text).longValue();
				} catch (NumberFormatException e) {
					return 0;
				}
			else
				try {
					return dateTimeFormat.parse(text).getTime();
				} catch (ParseException e) {
					return 0;
				}
		}
		return 0;
	}
	
	/**
	 * Time settings are read from the root configuration only, never from a project context.
	 */
	private long getTime(String key) {
		Element config = getConfigurationELement(null);
		if(config != null)
		{
			Element element = DOMHelper.getContainedElement(config, key);
			if(element != null)
			{
				String timeStr =DOMHelper.getContainedText(element);
				return parseTime(timeStr);
			}
		}
		return 0;
	}
	
	/**
	 * Time of the start of the day, e.g. start of working times. 
	 */
	public long getMorningStart()
	{
		long time = getTime(WTD_MORNING_START_ELEMENT);
		return (time!=0) ? time:DEFAULT_MORNING_START;
	}
	
	public static int getHoursPerDay() {
		// Whole hours, e.g. 28,800,000 ms per day gives 8; any fraction is truncated.
		return (int)(DurationTime.getMillisPerDay()/3600000L);
	}
	
	public long getNightStart()
	{
		// Night start is morning start plus one working day, e.g. 9 h plus 8 h gives 17 h when a
		// day is 8 h long.
		return getMorningStart()+getOneDayLength();
	}

	public boolean isDueDatePlanning()
	{
		Element config = getConfigurationELement(null);
		if(config != null) 
		{
			Element element = DOMHelper.getContainedElement(config, DUE_DATE_PLANNING);
			if (element != null)
			{
				// Boolean.valueOf is true only for text equal to true ignoring case; any other
				// text gives false.
				String value = DOMHelper.getContainedText(element).trim();		
				return Boolean.valueOf(value).booleanValue();
			}
		}
		return false;
	}
	
	public boolean isSplitting(IProject context)
	{
		Element config = getConfigurationELement(context);
		if(config != null) 
		{
			Element element = DOMHelper.getContainedElement(config, WORKITEM_SPLITTING);
			if (element != null)
			{
				String value = DOMHelper.getContainedText(element).trim();		
				return Boolean.valueOf(value).booleanValue();
			}
		}
		// Splitting is on unless the configuration sets it otherwise.
		return true;
	}

	private static Element getCfgElement(IContextId contextId) {
		try
		{
			// Any failure reading the configuration is rethrown unchecked; a missing document
			// yields null, which callers treat as no configuration.
			Document cfgDoc = (Document)repositoryConfigService.getReadConfiguration(PLANNING_CONFIG_ID, contextId).getData();
		
			return (cfgDoc != null )? cfgDoc.getDocumentElement():null;
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
		
	}
	
	private static Element getConfigurationELement(IProject project)
	{
		return getCfgElement(getContextId(project));
	}
	
	private static IContextId getContextId(IProject project)
	{
		// Without a project, settings come from the root project group of the default repository.
		if(project != null)
			return project.getContextId();
		else
		{
			ILocation rootLocation = repositoryService.getRepository("default").getRootLocation();
			IProjectGroup group = projectService.getProjectGroupAtLocation(rootLocation);
			return group.getContextId();
		}
	}

}
