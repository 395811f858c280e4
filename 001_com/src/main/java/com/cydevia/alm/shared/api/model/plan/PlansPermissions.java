/*
 * Permission entry that picks a scope and yields plan permissions for it.
 */
package com.cydevia.alm.shared.api.model.plan;

import com.cydevia.alm.shared.api.ScopeSelector;

import org.jetbrains.annotations.NotNull;

public interface PlansPermissions {

	@NotNull
	ScopeSelector<PlansInScopePermissions> inScope();
}
