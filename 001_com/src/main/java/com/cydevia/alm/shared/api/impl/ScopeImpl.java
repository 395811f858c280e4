/*
 * Adapts an older IScope to the Scope API by holding it and delegating equality, hashing, text,
 * project id and context-id lookup to it. path() pairs with ScopeFactoryImpl.fromPath: group
 * scopes print with a leading slash, project scopes as the bare id, and the global scope as "/".
 */
package com.cydevia.alm.shared.api.impl;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.portal.server.PObjectDataProvider;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.subterra.base.data.identification.IContextId;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ScopeImpl implements Scope {

	/**
	 * The wrapped scope; every method here reads it, so it must be non-null.
	 */
	private IScope oldScope;
	
	@SuppressWarnings("unused")
	private ScopeImpl() {}
	
	public ScopeImpl(@NotNull IScope oldScope) {
		this.oldScope = oldScope;
	}
		
	public @NotNull IScope getOldScope() {
		return this.oldScope;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof ScopeImpl) {
			ScopeImpl other = (ScopeImpl) obj;
			// Two wrappers are equal exactly when their wrapped scopes are equal, keeping hashCode
			// consistent.
			return ObjectUtils.areEqual(this.oldScope, other.oldScope);
		} else {
			return false;
		}
	}
	
	@Override
	public int hashCode() {
		return this.oldScope.hashCode();
	}
	
	@Override
	public String toString() {
		return this.oldScope.toString();
	}
	
	@Override
	public @Nullable String projectId() {
		return this.oldScope.getProjectId();
	}
	
	@GwtIncompatible
	public @NotNull IContextId toContextId() {
		return PObjectDataProvider.scopeToContextId(this.oldScope);
	}
	
	@Override
	public @NotNull String path() {
		String projectGroupPath = this.oldScope.getProjectGroupPath();
		// The group path takes precedence; a missing slash is added, so "a/b" yields "/a/b".
		if (!StringUtils.isEmptyTrimmed(projectGroupPath)) {
			return projectGroupPath.startsWith("/") ? projectGroupPath : "/" + projectGroupPath;
		}
		// A scope with a DS path but no group path has no path form here, so this throws.
		if (!StringUtils.isEmptyTrimmed(this.oldScope.getDSPath())) {
			throw new UnsupportedOperationException("getting path of project document/page scope is not supported yet");
		}
		String projectId = this.projectId();
		return (projectId != null) ? projectId : "/";
	}
	
	@Override
	public boolean isGlobal() {
		// Global means no project id and a group path that is blank or exactly "/".
		if ((projectId() != null) || ((!StringUtils.isEmptyTrimmed(this.oldScope.getProjectGroupPath())) && (!"/".equals(this.oldScope.getProjectGroupPath())))) {
			return false;
		} else {
			return true;
		}
	}
			
}
