/*
 * Asynchronous mirror of TimePointsDataService. Each method takes the same arguments plus a
 * trailing AsyncCallback, returns at once and hands the server's result to the callback.
 */
package com.cydevia.alm.ui.client.tracker;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.cydevia.alm.tracker.web.internal.shared.JSTimePoint;
import com.cydevia.portal.shared.JSTimePointsData;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.viewers.treetable.JSUIOTableData;

import java.util.ArrayList;

public interface TimePointsDataServiceAsync {
    public void getTimePoints(String folder, ArrayList<String> fields, ArrayList<String> sort, int size, IScope scope, AsyncCallback<JSUIOTableData> asyncCallback);
    /**
     * The callback receives the JSTimePoint returned by the server, a newly deserialized object,
     * not the one passed in.
     */
    public void saveInstance(JSTimePoint tp, AsyncCallback<JSTimePoint> asyncCallback);
    public void getTemplate(IScope scope, AsyncCallback<JSTimePoint> asyncCallback);
    public void getTimePointsByScope(IScope scope, boolean ignoreFeatures, AsyncCallback<JSTimePointsData> asyncCallback);
}
