/*
 * Keeps the build registry on cluster nodes in step: local changes to build objects go out as
 * messages on the "builds" topic, and messages from other nodes are applied to the local
 * persistence module. activate must run first. It fetches the object resolver and, only when the
 * node is part of a cluster, subscribes and sets the active flag, so on a single node every
 * publish call does nothing. A thread-local marker is set while an incoming message is applied,
 * and it stops publish calls on that same thread from sending the change back out.
 */
package com.cydevia.alm.builder.internal.persistence;

import com.cydevia.alm.builder.internal.MasterBuildJobUnitFactory;
import com.cydevia.cluster.ClusterService;
import com.cydevia.cluster.messages.ClusterMessage;
import com.cydevia.cluster.messages.ClusterMessageService;
import com.cydevia.cluster.messages.ClusterMessageSubscriber;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.base.location.ILocation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class ClusterBuildsHandler implements ClusterMessageSubscriber<ClusterBuildsHandler.BuildMessageData>
	{
	/**
	 * Kind of change carried by a message; the receiving side only tells REMOVED apart from the
	 * rest.
	 */
	public enum BuildMessageType {CREATED, MODIFIED, REMOVED};
	
	private static final Logger log = Logger.getLogger(ClusterBuildsHandler.class);
	private static final String TOPIC_BUILDS = "builds";
	
	private final BuilderPersistenceModule persistenceModule;
	private final ClusterService clusterService;
	private ClusterMessageService messageService;
	private IObjectResolver objectResolver;
	/**
	 * Stays false until activate finds a cluster; publishMessage checks it, so messageService is
	 * never used while it is still null.
	 */
	private boolean active = false;

	public ClusterBuildsHandler(BuilderPersistenceModule persistenceModule, ClusterService clusterService) {
		this.persistenceModule = persistenceModule;
		this.clusterService = clusterService;
	}

	public void activate() {
		objectResolver = (IObjectResolver) PlatformContext.getPlatform().lookupService(IObjectResolver.class);
		if (clusterService.isCluster()) {
				active = true;
				messageService = clusterService.messages();
				messageService.subscribe(TOPIC_BUILDS, this);
		}
	}

	public void publishObjectsCreated(Collection uris, String revision) {
		publishMessage(BuildMessageType.CREATED, uris, revision);
	}

	public void publishObjectsModified(Collection uris, String revision) {
		publishMessage(BuildMessageType.MODIFIED, uris, revision);
	}

	public void publishObjectsRemoved(Collection uris, String revision) {
		publishMessage(BuildMessageType.REMOVED, uris, revision);
	}
	
	private void publishMessage(BuildMessageType type, Collection uris, String revision) {
		// Returns early on a non-cluster node, and also while this thread is applying a received
		// message, so a change that came from another node is not published again.
		if(!active || isReceivingMessage()) return;
		// Copies the input so that non-build entries can be dropped without touching the caller's
		// collection. Example: three URIs of which one is a Build sends a message with one URI;
		// with no builds among them nothing is sent.
		Collection<SubterraURI> buildUris = new ArrayList<>(uris);
		for (Iterator<SubterraURI> iterator = buildUris.iterator(); iterator.hasNext();) {
			SubterraURI uri = iterator.next();
			if(!isBuild(uri)) {
				iterator.remove();
			}
		}
		if(!buildUris.isEmpty()) {
			messageService.publishMessage(TOPIC_BUILDS, new BuildMessageData(type, buildUris, revision));
		}
	}

	/**
	 * A URI counts only if its object's prototype is "Build" and MasterBuildJobUnitFactory does
	 * not mark it as a calculation.
	 */
	private boolean isBuild(SubterraURI uri) {
		IObjectId objectId = objectResolver.getObjectIdForSubterraURI(uri);
		return isBuild(objectId) && !MasterBuildJobUnitFactory.isCalculation(objectId);
	}

	/**
	 * The receiving side uses only this prototype check, without the calculation test.
	 */
	private boolean isBuild(IObjectId objectId) {
		return "Build".equals(objectId.getLocalId().getPrototypeName());
	}

	@Override
	public void receiveMessage(@NotNull ClusterMessage<BuildMessageData> message) {
		// The marker is set before any work and cleared in finally, so an early return or an
		// exception still leaves the thread unmarked.
		setReceivingMessage(true);
		try {
			BuildMessageData data = message.getData();
			if(data == null || data.getUris() == null) {
				return;
			}
			Collection<SubterraURI> uris = data.getUris();
			BuildMessageType type = data.getType();
			// Any type other than REMOVED, null included, reloads the builds rather than removing
			// them.
			updateBuildRegistry(uris, type == BuildMessageType.REMOVED, data.getRevision());
		} finally {
			setReceivingMessage(false);
		}
	}
	
	/**
	 * Holds a non-null marker only while receiveMessage runs on this thread; remove() drops the
	 * entry rather than keeping a null value.
	 */
	private final ThreadLocal<Object> receivingMessage = new ThreadLocal<>();
	private void setReceivingMessage(boolean receiving) {
		if(receiving) {
			receivingMessage.set(new Object());
		} else {
			receivingMessage.remove();
		}
	}
	private boolean isReceivingMessage() {
		if(receivingMessage.get() != null) {
			return true;
		}
		return false;
	}

	/**
	 * Each URI is handled on its own: non-builds are skipped, and a failure on one is logged
	 * without stopping the rest. Removal passes the revision and a false flag to the module.
	 * Otherwise the build is reloaded from the location the BIR reports, and a missing location is
	 * logged instead.
	 */
	private void updateBuildRegistry(Collection<SubterraURI> uris, boolean removed, String revision) {
		for (SubterraURI uri : uris) {
			IObjectId objectId = objectResolver.getObjectIdForSubterraURI(uri);
			if(isBuild(objectId)) {
				try {
					if(removed) {
						persistenceModule.removeBuildDataObject(uri, revision, false);
					} else {
						ILocation birLocation = persistenceModule.getBIR().getBuildLocation(objectId);
						if(birLocation != null) {
							persistenceModule.loadBuild(birLocation, revision);
						} else {
							log.error("Failed to update build registry after external change - build folder not found: " + uri);
						}
					}
				} catch (Exception e) {
					log.error("Failed to update build registry after external change: " + uri, e);
				}
			}
		}
	}
	
	/**
	 * Serializable payload sent between nodes; it keeps the collection it is given without copying
	 * it.
	 */
	public static class BuildMessageData implements Serializable {
		private static final long serialVersionUID = -1178581113211002853L;

		private final BuildMessageType type;
		private final Collection<SubterraURI> uris;
		private final String revision;
		
		public BuildMessageData(BuildMessageType type, Collection<SubterraURI> uris, String revision) {
			this.type = type;
			this.uris = uris;
			this.revision = revision;
		}
		
		public BuildMessageType getType() {
			return type;
		}
		
		public Collection<SubterraURI> getUris() {
			return uris;
		}

		public String getRevision() {
			return revision;
		}
		
		@Override
		public String toString() {
			// Type, URI list and revision, separated by ':' and '%'.
			return "BuildMessageData[" + type + ":" + uris + "%" + revision + "]";
		}
	}
}
