/*
 * Scope identified by a project id alone. Its group path and DS path are always null, and both
 * folder checks return false.
 */
package com.cydevia.portal.internal.shared.navigation;

import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.reina.web.shared.JSSharedUtil;

@SuppressWarnings("serial")
public class ProjectScope implements IScope {

    protected String projectId;
    protected boolean idDSPathScope = false;
    
    public ProjectScope() {
    }	
    
	public ProjectScope(String projectId) {
		super();
		this.projectId = projectId;
	}

	public String getProjectGroupPath() {
        return null;
    }

    @Override
	public boolean equals(Object obj) {
        // A DSPathScope instance never equals a ProjectScope, even with the same project id.
        // Otherwise only the project id is compared, which matches hashCode.
        if (obj instanceof ProjectScope && !(obj instanceof DSPathScope)) {
            ProjectScope other = (ProjectScope)obj;
            return JSSharedUtil.areEqual(projectId, other.projectId );
        }
        return false;
    }

    @Override
    public int hashCode() {
        return projectId == null ? 0 : projectId.hashCode();
    }

    public String getProjectId() {
        return projectId;
    }

    public String getDSPath() {
        return null;
    }

	@Override
	public String toString() {
		return "ProjectScope " + projectId;
	}

    public boolean isDSFolder() {
        return false;
    }

    public boolean isSourceCodeFolder() {
        return false;
    }

}
