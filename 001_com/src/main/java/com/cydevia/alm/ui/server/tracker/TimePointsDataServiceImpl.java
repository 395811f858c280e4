/*
 * Serves remote time point calls by handing each one to TimePointsDataProvider inside a
 * TransactionalExecuter and returning the executer's result to the client. Saving is split into
 * two executers run in order: the first stores the time point and yields its URI, and the second
 * loads the object by that URI. The client therefore receives the object as loaded after the save
 * rather than the one it sent.
 */
package com.cydevia.alm.ui.server.tracker;

import com.cydevia.alm.projects.web.server.TimePointsDataProvider;
import com.cydevia.alm.tracker.web.internal.shared.JSTimePoint;
import com.cydevia.alm.ui.client.tracker.TimePointsDataService;
import com.cydevia.alm.ui.server.rpc.RPCServlet;
import com.cydevia.portal.server.PObjectDataProvider;
import com.cydevia.portal.server.TransactionalExecuter;
import com.cydevia.portal.shared.JSTimePointsData;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.viewers.treetable.JSUIOTableData;

import java.util.ArrayList;

public class TimePointsDataServiceImpl extends RPCServlet implements TimePointsDataService {

    @Override
    public JSUIOTableData getTimePoints(final String sorting,
            final ArrayList<String> fieldIds,
            final ArrayList<String> emptyList,
            final int fullLoadCount, final IScope scope) {
        return new TransactionalExecuter<JSUIOTableData>() {

            @Override
            public JSUIOTableData executeImpl() {
                // Sorting, field ids and the full-load count are forwarded untouched, and the last
                // provider argument is always null here.
                return TimePointsDataProvider.getTimePoints(sorting, fieldIds, emptyList, fullLoadCount, scope, null);
            }
        }.execute();
    }

    @Override
    public JSTimePoint getTemplate(final IScope scope) {
        return new TransactionalExecuter<JSTimePoint>() {

            @Override
            public JSTimePoint executeImpl() {
                return TimePointsDataProvider.getTemplate(scope);
            }
        }.execute();
    }

    @Override
    public JSTimePoint saveInstance(final JSTimePoint jsTimePoint) {
        // The URI is held in a final one-element array that the second anonymous class reads.
        final String[] uri = new String[1];
        uri[0] = new TransactionalExecuter<String>() {

            @Override
            public String executeImpl() {
                return TimePointsDataProvider.saveInstance(jsTimePoint);
            }
        }.execute();

        // Loading starts only after the save executer has returned; if saving throws, this step is
        // never reached.
        return new TransactionalExecuter<JSTimePoint>() {

            @Override
            public JSTimePoint executeImpl() {
                return (JSTimePoint) PObjectDataProvider.loadInstance(uri[0], null, null,
                        null, false, true, null);
            }
        }.execute();
    }

    @Override
    public JSTimePointsData getTimePointsByScope(final IScope scope, final boolean traverseDown) {
        return new TransactionalExecuter<JSTimePointsData>() {

            @Override
            public JSTimePointsData executeImpl() {
                return TimePointsDataProvider.getTimePointsByScope(scope, traverseDown);
            }
        }.execute();
    }

}
