/*
 * Answers whether plans may be created within one selected scope.
 */
package com.cydevia.alm.shared.api.model.plan;

public interface PlansInScopePermissions {

	public boolean create();
}
