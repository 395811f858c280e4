/*
 * Clears the FactBaseRepository cache on this node. When the ClusterService reports a cluster, it
 * also publishes a CLEAR_CACHES message, and every node subscribed to it clears its own cache.
 * Each construction subscribes in cluster mode and becomes the instance that getInstance returns.
 */
package com.cydevia.alm.builder.internal;

import com.cydevia.cluster.ClusterService;
import com.cydevia.cluster.messages.ClusterMessage;
import com.cydevia.cluster.messages.ClusterMessageSubscriber;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.qcentre.factbase.serialization.FactBaseRepository;

import org.jetbrains.annotations.NotNull;

public class FactBaseRepositoryInitializer {
	public static String CLEAR_CACHES = "fbrClearCaches";

	private static FactBaseRepositoryInitializer instance;

	private ClusterService clusterService;

	public FactBaseRepositoryInitializer() {
		this((ClusterService) PlatformContext.getPlatform().lookupService(ClusterService.class));
	}

	public FactBaseRepositoryInitializer(ClusterService clusterService) {
		this.clusterService = clusterService;
		if (clusterService.isCluster()) {
			clusterService.messages().subscribe(CLEAR_CACHES, new ClusterMessageSubscriber<Boolean>() {
				@Override
				public void receiveMessage(@NotNull ClusterMessage<Boolean> message) {
					FactBaseRepository.clearCache();
				}
			});
		}
		instance = this;
	}

	/**
	 * Creates an instance from the platform's ClusterService only when none has been constructed
	 * yet.
	 */
	public static FactBaseRepositoryInitializer getInstance() {
		if (instance == null) {
			instance = new FactBaseRepositoryInitializer();
		}
		return instance;
	}

	private void notifyNodes() {
		if (clusterService.isCluster()) {
			clusterService.messages().publishMessage(CLEAR_CACHES, true);
		}
	}

	/**
	 * The local cache is cleared before the message is published. The payload true is not read by
	 * the subscriber.
	 */
	public void clearCache() {
		FactBaseRepository.clearCache();
		if (clusterService.isCluster()) {
			notifyNodes();
		}
	}

}
