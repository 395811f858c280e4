/*
 * Declares two lookups for resource traceability: a project's configuration, which may be null,
 * and a server object that is never null.
 */
package com.cydevia.alm.server.resourcetraceability;

import com.cydevia.platform.repository.external.internal.rt.RtCydeviaConfiguration;
import com.cydevia.rt.communication.RtServer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface RtService {

	@Nullable
	RtCydeviaConfiguration configuration(@NotNull String projectId);

	@NotNull
	RtServer server();

}
