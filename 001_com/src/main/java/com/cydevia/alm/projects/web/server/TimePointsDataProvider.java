/*
 * Serves time points for a scope, always resolving the scope to a context id through
 * PObjectDataProvider. Each method taking a callback runs its synchronous twin inside
 * TransactionalExecuter and passes the result to the callback. Listing reads time points from the
 * tracker's time points manager and converts them with the generic table transformer. Saving sends
 * time points that already have a URI to the generic save and creates new ones through the manager
 * before copying the JS values onto them. getTimePointsByScope splits the scope's time points into
 * open and closed lists, sorted by "time", plus the nearest time point.
 */
package com.cydevia.alm.projects.web.server;

import com.cydevia.alm.tracker.ITimePointsManager;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.model.ITimePoint;
import com.cydevia.alm.tracker.web.internal.shared.JSTimePoint;
import com.cydevia.alm.tracker.web.server.transformer.TimePointTransformer;
import com.cydevia.core.util.types.DateOnly;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.portal.server.IJSObjectTransformer;
import com.cydevia.portal.server.PObjectDataProvider;
import com.cydevia.portal.server.PObjectTableDataProvider;
import com.cydevia.portal.server.TransactionalExecuter;
import com.cydevia.portal.shared.JSDateOnly;
import com.cydevia.portal.shared.JSTimePointsData;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.viewers.treetable.JSUIOTableData;
import com.cydevia.reina.web.shared.rpc.IJSRPCCallback;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class TimePointsDataProvider {

	/**
	 * Looked up once when the class loads and shared by every call.
	 */
	private static ITrackerService trackerService = (ITrackerService) PlatformContext.getPlatform().lookupService(ITrackerService.class);

	public static void getTimePoints(final IScope scope, final String sorting, final List fieldIds, final int fullLoadCount, final IJSRPCCallback callback) {
		TransactionalExecuter.executeInTransaction(new Runnable() {
			@Override
			public void run() {
				// The synchronous variant is called with an empty list and a null object.
				callback.callback(getTimePoints(sorting, fieldIds, Collections.EMPTY_LIST, fullLoadCount, scope, null));
			}
		});
	}

	public static JSUIOTableData getTimePoints(String sorting, List fieldIds, List emptyList, int fullLoadCount, final IScope scope, final Object object) {
		IContextId contextId = PObjectDataProvider.scopeToContextId(scope);

		IPObjectList list = trackerService.getTimePointsManager().getTimePoints(contextId, null, sorting, true, false, true);
		// The result is table data for the "TimePoint" type; fullLoadCount and the field ids are
		// passed through unchanged.
		return PObjectTableDataProvider.transformInstances(list, "TimePoint", fieldIds, null, fullLoadCount, true, scope, list);
	}

	public static void saveInstance(final JSTimePoint jsTimePoint, final IJSRPCCallback callback) {
		// The one-element array lets the anonymous Runnable hand the saved URI out, since captured
		// locals must be final.
		final String[] uri = new String[1];
		TransactionalExecuter.executeInTransaction(new Runnable() {
			@Override
			public void run() {
				uri[0] = saveInstance(jsTimePoint);
			}
		});
		// Reloading happens in a second transaction, which starts only after the save's
		// transaction has returned, and then loads the instance by the URI just written.
		TransactionalExecuter.executeInTransaction(new Runnable() {
			@Override
			public void run() {
				callback.callback(PObjectDataProvider.loadInstance(uri[0], null, null, null, false, true, null));
			}
		});
	}

	public static String saveInstance(JSTimePoint jsTimePoint) {
		// A non-null URI marks an existing time point; a null URI means a new one is created here.
		if (jsTimePoint.getUri() != null) {
			return PObjectDataProvider.saveInstance(jsTimePoint);
		} else {
			IContextId contextId = PObjectDataProvider.scopeToContextId(jsTimePoint.scope);
			ITimePointsManager manager = trackerService.getTimePointsManager();

			JSDateOnly jsDateOnly = jsTimePoint.getTime();
			// When the JS object has no time, DateOnly is built from null.
			DateOnly date = new DateOnly(jsDateOnly != null ? jsDateOnly.getDate() : null);
			ITimePoint timePoint = manager.createTimePoint(contextId, jsTimePoint.getId(), date);

			// The scope entry is removed so that updateFromJS does not receive it among the values
			// it applies to the time point.
			jsTimePoint.removeValue("scope");
			IJSObjectTransformer transformer = (IJSObjectTransformer) timePoint.adapt(IJSObjectTransformer.class);
			transformer.updateFromJS(jsTimePoint);
			timePoint.save();
			// The returned URI string is what the callback variant uses to reload the saved
			// instance.
			return timePoint.getUri().toString();
		}
	}

	public static void getTemplate(final IScope scope, final IJSRPCCallback callback) {
		TransactionalExecuter.executeInTransaction(new Runnable() {
			@Override
			public void run() {
				callback.callback(getTemplate(scope));
			}
		});
	}

	public static JSTimePoint getTemplate(IScope scope) {
		IContextId contextId = PObjectDataProvider.scopeToContextId(scope);
		// Creates a time point with a null id and date for the context. This method does not save
		// it, only returns its JS form as a template.
		IPObject instance = trackerService.getTimePointsManager().createTimePoint(contextId, null, null);
		return (JSTimePoint) PObjectDataProvider.transformInstance(instance, null, false, null, null, false, true, null);
	}

	public static void getTimePointsByScope(final IScope scope, final boolean traverseDown, final IJSRPCCallback callback) {
		TransactionalExecuter.executeInTransaction(new Runnable() {
			@Override
			public void run() {
				callback.callback(getTimePointsByScope(scope, traverseDown));
			}
		});
	}

	public static JSTimePointsData getTimePointsByScope(IScope scope, boolean traverseDown) {
		ArrayList<JSTimePoint> opened = new ArrayList<JSTimePoint>();
		ArrayList<JSTimePoint> closed = new ArrayList<JSTimePoint>();
		
		IContextId contextId = PObjectDataProvider.scopeToContextId(scope);
		String sort = "time";
		// The closed and not-closed time points are fetched separately, both sorted by "time" and
		// both honouring traverseDown.
		List closedTimePoints = trackerService.getTimePointsManager().getClosedTimePoints(contextId, sort, traverseDown);
		List openedTimePoints = trackerService.getTimePointsManager().getNotClosedTimePoints(contextId, sort, traverseDown);
		
		for (Iterator iter = openedTimePoints.iterator(); iter.hasNext();) {
			ITimePoint tp = (ITimePoint) iter.next();

			opened.add((JSTimePoint) new TimePointTransformer(tp).transformToJS(null, true, null, null, true, false, null));
		}

		for (Iterator iter = closedTimePoints.iterator(); iter.hasNext();) {
			ITimePoint tp = (ITimePoint) iter.next();

			closed.add((JSTimePoint) new TimePointTransformer(tp).transformToJS(null, true, null, null, true, false, null));
		}
		
		// The nearest time point may be null, in which case JSTimePointsData receives null for it.
		ITimePoint nearestTimePoint = trackerService.getTimePointsManager().getNearestTimePoint(contextId, traverseDown);
		
		JSTimePoint nearest = null;
		if (nearestTimePoint != null) {
			nearest = (JSTimePoint) new TimePointTransformer(nearestTimePoint).transformToJS(null, false, null, null, true, false, null);
		}
		
		return new JSTimePointsData(opened, closed, nearest);
	}

}
