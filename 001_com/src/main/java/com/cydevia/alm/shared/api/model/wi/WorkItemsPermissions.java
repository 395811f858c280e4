/*
 * A global modify check, plus per-scope creation permissions reached through a scope selector.
 */
package com.cydevia.alm.shared.api.model.wi;

import com.cydevia.alm.shared.api.ScopeSelector;

import org.jetbrains.annotations.NotNull;

public interface WorkItemsPermissions
{

	@NotNull
	ScopeSelector<WorkItemsInScopePermissions> inScope();

	boolean modify();

}
