package com.cydevia.alm.shared.api.model.rp;

import com.cydevia.alm.shared.api.ScopeSelector;

import org.jetbrains.annotations.NotNull;

/**
 * Permissions for rich pages: whether widgets may be modified, and permissions narrowed to a
 * scope.
 */
public interface RichPagesPermissions
{

	boolean modifyWidgets();

	@NotNull
	ScopeSelector<RichPagesInScopePermissions> inScope();
}
