/*
 * Synchronous GWT RPC contract, reached at the relative path "TimePointsDataService", for listing
 * time points as table data, saving one, getting a template and fetching the time points of a
 * scope. Client code calls it through TimePointsDataServiceAsync.
 */
package com.cydevia.alm.ui.client.tracker;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;
import com.cydevia.alm.tracker.web.internal.shared.JSTimePoint;
import com.cydevia.portal.shared.JSTimePointsData;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.viewers.treetable.JSUIOTableData;

import java.util.ArrayList;

@RemoteServiceRelativePath("TimePointsDataService")
public interface TimePointsDataService extends RemoteService {
    /**
     * fields and sort are concrete ArrayLists, so GWT serializes exactly that class.
     */
    public JSUIOTableData getTimePoints(String folder, ArrayList<String> fields, ArrayList<String> sort, int size, IScope scope);
    public JSTimePoint saveInstance(JSTimePoint tp);
    public JSTimePoint getTemplate(IScope scope);
    public JSTimePointsData getTimePointsByScope(IScope scope, boolean ignoreFeatures); 
}
