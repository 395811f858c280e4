/*
 * Implements the lookup by fetching the project service and the repository configuration service
 * from the platform on every call. It reads the project's "resourceTraceability" configuration in
 * that project's context, and gets the server from a static accessor.
 */
package com.cydevia.alm.server.resourcetraceability;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.repository.config.IConfig;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.platform.repository.external.internal.rt.RtCydeviaConfiguration;
import com.cydevia.rt.communication.RtServer;
import com.cydevia.rt.communication.RtServerAccessor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RtServiceImpl implements RtService {

	@Nullable
	@Override
	public RtCydeviaConfiguration configuration(@NotNull String projectId) {
		// Services are looked up on each call rather than kept in fields, so the class holds no
		// state of its own.
		IProjectService ps = (IProjectService) PlatformContext.getPlatform().lookupService(IProjectService.class);
		IRepositoryConfigService rcs = (IRepositoryConfigService) PlatformContext.getPlatform().lookupService(IRepositoryConfigService.class);

		// The project id is resolved to its context id first, so the configuration read is the one
		// seen from that project's context.
		IConfig config = rcs.getReadConfiguration("resourceTraceability", ps.getProject(projectId).getContextId());

		// The cast assumes the "resourceTraceability" configuration always holds
		// RtCydeviaConfiguration data.
		return (RtCydeviaConfiguration) config.getData();
	}

	@NotNull
	@Override
	public RtServer server() {
		return RtServerAccessor.get();
	}

}
