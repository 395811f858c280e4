package com.cydevia.alm.shared.api.model.rp;

/**
 * Right to create rich pages within one scope.
 */
public interface RichPagesInScopePermissions
{

	boolean create();
}
