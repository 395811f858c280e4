/*
 * Planning resource built by one of three factories: a project resource flagged as fake, a real
 * user keyed by local object name, or a virtual user carrying an id prefix.
 */
package com.cydevia.alm.tracker.internal.planning;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.projects.model.IUser;

public class PlanUser implements IResource
{
	private String id;
	private String name;
	private boolean isFake;
	private String virtualIdPrefix;
	
	private PlanUser(String id, String name, boolean isFake, String virtualIdPrefix)
	{
		this.id = id;
		this.name = name;
		this.isFake = isFake;
		this.virtualIdPrefix = virtualIdPrefix;
	}
	
	public static IResource createProjectResource(IProject project)
	{
		return new PlanUser(project.getId(), project.getName(), true, null);
	}

	public static IResource createUserResource(IUser user)
	{
		String id = user.getLocalId().getObjectName();
		return new PlanUser(id, getUserName(user), false, null);
	}
	
	public static IResource createVirtualUserResource(String id, String name, String virtualIdPrefix)
	{
		return new PlanUser(id, name, false, virtualIdPrefix);
	}
	
	public static String getUserName(IUser user)
	{
		// Unresolvable users, and users with a null or empty name, fall back to their local object
		// name.
		if(!user.isUnresolvable())
		{
			String name = user.getName();
			if(name != null && name.length() > 0)
				return name;
		}
		
		return user.getLocalId().getObjectName();
	}
	
	public String getName()
	{
		return name;
	}
	
	public String getId()
	{
		return id;
	}
	
	public boolean isFakeProjectUser()
	{
		return isFake;
	}
	
	public boolean isVirtualUser()
	{
		// A non-null prefix alone marks a virtual user.
		if(virtualIdPrefix != null)
			return true;
		else
			return false;
	}
	
	public String getVirtualId()
	{
		// For example prefix team and id 7 give team/7; with no prefix string concatenation yields
		// null/7.
		return virtualIdPrefix + "/" + id;
	}
	
	public boolean equals(Object obj)
	{
		if(obj instanceof IResource)
		{
			IResource resource = (IResource)obj;
			return resource.getVirtualId().equals(getVirtualId());
		}
		else
			return false;
	}
	
	public int hashCode()
	{
		return getVirtualId().hashCode();
	}
}
