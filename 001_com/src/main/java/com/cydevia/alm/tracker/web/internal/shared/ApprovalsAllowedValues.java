/*
 * Holds the allowed values for approvals: the status options returned by get and a separate set of
 * allowed users. Equality needs the exact same class and compares both parts with
 * JSSharedUtil.areEqual. isLazyLoaded always reports false, so the values count as fully present.
 */
package com.cydevia.alm.tracker.web.internal.shared;

import com.cydevia.portal.shared.IAllowedValues;
import com.cydevia.reina.web.shared.IJSUIValue;
import com.cydevia.reina.web.shared.JSSharedUtil;

import java.util.ArrayList;

public class ApprovalsAllowedValues implements IAllowedValues {

	private ArrayList<IJSUIValue> statusOptions;
	private IAllowedValues users;

	/**
	 * Leaves both fields null.
	 */
	public ApprovalsAllowedValues() {
	}

	public ApprovalsAllowedValues(ArrayList<IJSUIValue> statusOptions, IAllowedValues users) {
		this.statusOptions = statusOptions;
		this.users = users;
	}

	@Override
	public ArrayList<IJSUIValue> get() {
		return statusOptions;
	}

	public IAllowedValues getUsers() {
		return users;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		ApprovalsAllowedValues that = (ApprovalsAllowedValues) obj;
		return JSSharedUtil.areEqual(this.statusOptions, that.statusOptions)
				&& JSSharedUtil.areEqual(this.users, that.users);
	}

	@Override
	public boolean isLazyLoaded() {
		return false;
	}
}
