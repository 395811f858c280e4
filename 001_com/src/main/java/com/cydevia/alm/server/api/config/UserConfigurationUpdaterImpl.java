/*
 * Entry point for changing one user's configuration, which gives a work-items updater bound to the
 * same user id.
 */
package com.cydevia.alm.server.api.config;

import com.cydevia.alm.shared.api.config.internal.UserConfigurationUpdater;
import com.cydevia.alm.shared.api.config.internal.WorkItemsUserConfigurationUpdater;

import org.jetbrains.annotations.NotNull;

public class UserConfigurationUpdaterImpl implements UserConfigurationUpdater {
	@NotNull
	private final String userId;

	public UserConfigurationUpdaterImpl(@NotNull String userId) {
		this.userId = userId;
	}

	@NotNull
	@Override
	public WorkItemsUserConfigurationUpdater workitems() {
		return new WorkItemsUserConfigurationUpdaterImpl(userId);
	}
}
