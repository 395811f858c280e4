/*
 * Builds Scope values that wrap the older navigation scopes: global, a project by id, or a scope
 * parsed from a path string. Blank or missing input falls back to global() in both project and
 * fromPath.
 */
package com.cydevia.alm.shared.api.impl;

import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.ScopeFactory;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.portal.internal.shared.navigation.ProjectGroupScope;
import com.cydevia.portal.internal.shared.navigation.ProjectScope;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ScopeFactoryImpl implements ScopeFactory {
	public ScopeFactoryImpl() {
		super();
	}
	
	@Override
	public @NotNull Scope global() {
		// Global is a project-group scope with an empty group path, which ScopeImpl.isGlobal
		// reports as global.
		return new ScopeImpl(new ProjectGroupScope(""));
	}

	@Override
	public @NotNull Scope project(@Nullable String projectId) {
		if ((projectId == null) || StringUtils.isEmptyTrimmed(projectId)) {
			return this.global();
		} else {
			return new ScopeImpl(new ProjectScope(projectId));
		}
	}
	
	@Override
	public @NotNull Scope fromPath(@Nullable String path) {
		if ((StringUtils.isEmptyTrimmed(path)) || (null == path)) {
			return this.global();
		} else if (path.startsWith("/")) {
			if ("/".equals(path)) {
				return this.global();
			} else {
				// path is a project group path
				return new ScopeImpl(new ProjectGroupScope(path));
			}
		} else {
			// must be project-id
			return this.project(path);
		}
	}
}
