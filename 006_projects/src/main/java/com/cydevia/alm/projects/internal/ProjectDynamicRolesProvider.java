/*
 * Adds the lead dynamic role for a user on a project when that user is the project's lead; the
 * object passed in must be a project, since it is cast without a check.
 */
package com.cydevia.alm.projects.internal;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.spi.IDynamicRolesProvider;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class ProjectDynamicRolesProvider implements IDynamicRolesProvider
{
	private final static String ROLE_LEAD = "lead";
	
	public void fillDynamicRoles(@NotNull Set<String> roles, @NotNull String userName, @NotNull IPObject pobject) {
		IProject project = (IProject)pobject;
		IUser projectLead = project.getLead();
		// A project with no lead grants this role to nobody.
		if (projectLead != null && userName.equals(projectLead.getId()))	{
			roles.add(ROLE_LEAD);
		}
	}
}
