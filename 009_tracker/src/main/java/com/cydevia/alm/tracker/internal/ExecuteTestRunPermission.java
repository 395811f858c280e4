/*
 * Permission for executing test runs. Its one parent is the TestRun modify permission, which is
 * built through the platform security service on the first getParentPermissions call and then
 * cached. The constructor that takes a name accepts only the execute permission name and throws
 * IllegalArgumentException for any other.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.security.IPermission;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.platform.security.Permission;

import org.jetbrains.annotations.NotNull;

public class ExecuteTestRunPermission extends Permission {

	@NotNull
	private static final String PERM = "com.cydevia.testing.TestRun.execute";
	private IPermission[] parentPermissions;

	/**
	 * The name is checked after super because Java requires the superclass constructor call to
	 * come first.
	 */
	public ExecuteTestRunPermission(@NotNull String name) {
		super(name);
		if (!ExecuteTestRunPermission.PERM.equals(name)) {
			throw new IllegalArgumentException("Unknown permission: " + name);
		}
	}

	public ExecuteTestRunPermission() {
		super(ExecuteTestRunPermission.PERM);
	}

	@NotNull
	public IPermission[] getParentPermissions() {
		if (parentPermissions == null) {
			parentPermissions = new IPermission[] { createModifyTestRunPermission() };
		}
		return parentPermissions;
	}

	@NotNull 
    private IPermission createModifyTestRunPermission(){
    	ISecurityService ss = (ISecurityService) PlatformContext.getPlatform().lookupService(ISecurityService.class);
    	// Gives "com.cydevia.persistence.object.TestRun.modify".
    	String modifyPermissionName = String.format("com.cydevia.persistence.object.%s.modify", "TestRun");
    	return ss.constructPermission(modifyPermissionName);
    }

}
