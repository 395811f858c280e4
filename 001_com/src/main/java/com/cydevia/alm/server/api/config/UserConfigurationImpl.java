/*
 * Entry point to one user's configuration, which gives a work-items view bound to the same user
 * id.
 */
package com.cydevia.alm.server.api.config;

import com.cydevia.alm.shared.api.config.internal.UserConfiguration;
import com.cydevia.alm.shared.api.config.internal.WorkItemsUserConfiguration;

import org.jetbrains.annotations.NotNull;

public class UserConfigurationImpl implements UserConfiguration {
	@NotNull
	private final String userId;

	public UserConfigurationImpl(@NotNull String userId) {
		this.userId = userId;
	}

	@NotNull
	@Override
	public WorkItemsUserConfiguration workitems() {
		return new WorkItemsUserConfigurationImpl(userId);
	}
}
