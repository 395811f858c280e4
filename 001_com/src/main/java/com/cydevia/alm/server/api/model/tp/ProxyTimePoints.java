/*
 * Entry point for looking up time points within a transaction. getBy returns a selector whose
 * terminal reference step resolves the scope to a context id, asks the tracker's time point
 * manager when the context service knows that context, and otherwise loads the object through the
 * data service by a cross-context object id. Each result is wrapped in a ProxyTimePoint bound to
 * this collection's transaction. The tracker and context services are looked up once, when the
 * class is loaded, and shared by all instances.
 */
package com.cydevia.alm.server.api.model.tp;

import com.cydevia.alm.server.api.model.ProxyModelObjectsBase;
import com.cydevia.alm.shared.api.impl.ScopeImpl;
import com.cydevia.alm.shared.api.model.PrototypeEnum;
import com.cydevia.alm.shared.api.model.tp.TimePoint;
import com.cydevia.alm.shared.api.model.tp.TimePointReference;
import com.cydevia.alm.shared.api.model.tp.TimePointSelector;
import com.cydevia.alm.shared.api.model.tp.TimePoints;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.tracker.ITimePointsManager;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.model.ITimePoint;
import com.cydevia.platform.context.IContext;
import com.cydevia.platform.context.IContextService;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.LocalId;
import com.cydevia.subterra.base.data.identification.ObjectId;

import org.jetbrains.annotations.NotNull;

public class ProxyTimePoints
		extends
		ProxyModelObjectsBase<TimePoint, TimePointReference> implements TimePoints {
	@NotNull
	private final InternalReadOnlyTransaction transaction;
	/**
	 * Static lookups happen at class load, so the platform must already be running when this class
	 * is first used.
	 */
	private static ITrackerService trackerService = (ITrackerService) PlatformContext.getPlatform().lookupService(ITrackerService.class);
	private static IContextService contextService = (IContextService) PlatformContext.getPlatform().lookupService(IContextService.class);

	public ProxyTimePoints(@NotNull InternalReadOnlyTransaction transaction) {
		this.transaction = transaction;
	}

	@NotNull
	@Override
	public PrototypeEnum prototype() {
		return PrototypeEnum.TimePoint;
	}

	@NotNull
	@Override
	public String getOldApiPrototype() {
		// Matches the "TimePoint" prefix used to build local ids in the fallback lookup below.
		return "TimePoint";
	}

	@NotNull
	@Override
	public TimePointSelector<TimePoint> getBy() {
		return new TimePointSelectorImpl<TimePoint>() {
			@NotNull
			@Override
			public TimePoint reference(@NotNull TimePointReference reference) {
				ITimePointsManager timeManager = trackerService.getTimePointsManager();
				// The cast requires the reference's scope to be a ScopeImpl; any other Scope
				// implementation fails with ClassCastException.
				ScopeImpl scope = (ScopeImpl)reference.scope();
				ITimePoint object;
				IContextId contextId = scope.toContextId();
				IContext context = null;
				// An IllegalArgumentException leaves the context null, which sends the lookup to
				// the object-id path.
				try
				{
					context = contextService.getContextforId(contextId);
				}
				catch ( IllegalArgumentException iae )
				{
					// unknown context, resolved below via the object id
				}
				// traverseUp comes from the selector, set through traverseUp(boolean) before the
				// terminal call.
				if ( context != null )
				{
					// get timepoint by local id
					object = timeManager.getTimePoint(contextId, reference.id(), traverseUp);
				}
				else
				{
					// get timepoint by object id
					ILocalId localId = LocalId.getLocalId("TimePoint", reference.id());
					// Combining the scope's context id with a "TimePoint" local id lets the data
					// service find the object even in a context the context service does not
					// resolve.
					IObjectId objectId = ObjectId.getCrossContextObjectId(contextId, localId);
					object = (ITimePoint)trackerService.getDataService().getInstance(objectId);
				}
				// Wraps the result in this collection's transaction rather than any transaction
				// carried by the reference.
				return new ProxyTimePoint(object, ProxyTimePoints.this.transaction);
			}
		};
	}
}
