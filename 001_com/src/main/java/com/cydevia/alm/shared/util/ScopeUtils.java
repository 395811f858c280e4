/*
 * Classifies a scope by reading the IScope held by ScopeImpl. A set project group path means a
 * group scope. An empty group path means a repository scope, and no group path means a project
 * scope.
 */
package com.cydevia.alm.shared.util;

import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.impl.ScopeImpl;
import com.cydevia.portal.shared.navigation.IScope;

import org.jetbrains.annotations.NotNull;

public class ScopeUtils {
	private ScopeUtils() {
		throw new AssertionError();
	}
	
	@NotNull
	public static String getProjectOrGroupScopeInString(@NotNull Scope scope) {
		// The cast requires every Scope passed here to be a ScopeImpl; any other implementation
		// throws ClassCastException.
		IScope oldScope = ((ScopeImpl)scope).getOldScope();
		if (oldScope.getProjectGroupPath() != null) {
			return "group/" + oldScope.getProjectGroupPath();
		} else {
			return "project/" + oldScope.getProjectId();
		}
	}
	
	public static boolean isProjectScope(@NotNull Scope scope) {
		IScope oldScope = ((ScopeImpl)scope).getOldScope();
		
		// A scope with neither a group path nor a project id is treated as invalid and fails with
		// IllegalStateException instead of returning false.
		if (oldScope.getProjectGroupPath() == null) {
			if (oldScope.getProjectId() == null) {
				throw new IllegalStateException("Project graoup path and project id are null");
			}
			return true;
		} else {
			return false;
		}
	}
	
	public static boolean isGroupScope(@NotNull Scope scope) {
		IScope oldScope = ((ScopeImpl)scope).getOldScope();
		
		if (oldScope.getProjectGroupPath() != null) {
			return true;
		} else {
			return false;
		}
	}
	
	public static boolean isRepositoryScope(@NotNull Scope scope) {
		IScope oldScope = ((ScopeImpl)scope).getOldScope();
		
		String path = oldScope.getProjectGroupPath();
		
		// The group check runs first, so path is known to be non-null when isEmpty is called.
		if (isGroupScope(scope)) {
			return path.isEmpty();
		} else {
			return false;
		}
	}
}
