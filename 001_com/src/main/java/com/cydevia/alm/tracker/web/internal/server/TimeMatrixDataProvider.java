/*
 * Builds the data for a time-sheet matrix: one row per work item found by a scoped query, one
 * column per day in an inclusive date range, and the summed work-record time in each cell. The
 * callback form of loadMatrixData runs the returning overload inside a transaction. That overload
 * counts the days, filters the items and checks rows times days against a hard and a soft cell
 * limit before loadMatrixData2 builds anything. loadMatrixData2 transforms items into client
 * objects, fills the per-day working flags and the duration grid from the current user's working
 * calendar, and adds per-item configs. loadAfterSave rebuilds the same structure for known URIs,
 * and save stores edited client objects.
 */
package com.cydevia.alm.tracker.web.internal.server;

import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.calendar.IWorkingCalendar;
import com.cydevia.alm.tracker.calendar.IWorkingDay;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.model.IWorkRecord;
import com.cydevia.alm.tracker.web.internal.server.transformer.IJSTimeMatrixObjectTransformer;
import com.cydevia.alm.tracker.web.internal.server.transformer.TimeMatrixWorkItemTransformer;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkRecord;
import com.cydevia.alm.tracker.web.internal.shared.matrix.JSTimeMatrixWorkItem;
import com.cydevia.alm.tracker.web.internal.shared.matrix.TimeMatrixData;
import com.cydevia.core.util.variables.ObjectHelper;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.internal.security.FieldReadDeniedContext;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.platform.spi.cache.InternalROTxContext;
import com.cydevia.portal.server.IJSObjectTransformer;
import com.cydevia.portal.server.PObjectDataProvider;
import com.cydevia.portal.server.PObjectTableDataProvider;
import com.cydevia.portal.server.TransactionalExecuter;
import com.cydevia.portal.shared.Duration;
import com.cydevia.portal.shared.IJSUIObject;
import com.cydevia.portal.shared.JSDateOnly;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.reina.web.shared.rpc.IJSRPCCallback;
import com.cydevia.subterra.base.SubterraURI;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class TimeMatrixDataProvider {
        
    /**
     * Services are looked up once, when the class loads, and shared by every static call below.
     */
    private static IDataService dataService = (IDataService)PlatformContext.getPlatform().lookupService(IDataService.class);
    private static ITrackerService trackerService = (ITrackerService)PlatformContext.getPlatform().lookupService(ITrackerService.class);
    private static ISecurityService securityService = (ISecurityService)PlatformContext.getPlatform().lookupService(ISecurityService.class);
    
    /**
     * The limits bound the cell count (work items times days), not the number of items; 10000 and
     * 2000 are the values passed alongside the system properties.
     */
    private static final int WI_MATRIX_HARD_LIMIT = ObjectHelper.getInt(System.getProperty("com.cydevia.ui.timeSheet.hardLimit"), 10000);
    private static final int WI_MATRIX_SOFT_LIMIT = ObjectHelper.getInt(System.getProperty("com.cydevia.ui.timeSheet.softLimit"), 2000);
    
    /**
     * 
     * @param scope
     * @param query
     * @param startDate
     * @param endDate
     * @param showOnlyItemsWithWorkRecords
     * @param callback - {@Code IJSRPCCallback<TimeMatrixData>}
     */
    public static void loadMatrixData(final IScope scope, final String query, final JSDateOnly startDate, 
            final JSDateOnly endDate, final boolean showOnlyItemsWithWorkRecords, final boolean showOnlyMyWorkRecords, final boolean displayAnayway, final String uiRole, final IJSRPCCallback<TimeMatrixData> callback) {
        // The Runnable wraps the whole load, so the query and all object reads happen inside the
        // transaction before the callback receives the result.
        TransactionalExecuter.executeInTransaction(new Runnable() {
            
            public void run() {
                callback.callback(loadMatrixData(scope, query, startDate, endDate, showOnlyItemsWithWorkRecords, showOnlyMyWorkRecords, displayAnayway, uiRole));
            }
        });
    }

    @SuppressWarnings("unchecked")
    /**
     * 
     * @param scope
     * @param query
     * @param startDate
     * @param endDate
     * @param showOnlyItemsWithWorkRecords
     * @return TimeMatrixData
     */
    public static TimeMatrixData loadMatrixData(IScope scope, String query, JSDateOnly startDateOnly, JSDateOnly endDateOnly, 
                                                boolean showOnlyItemsWithWorkRecords, boolean showOnlyMyWorkRecords, boolean displayAnayway, String uiRole) {
        TimeMatrixData timeMatrixData = new TimeMatrixData();
        // The scope is merged into the query text, and the work item search is sorted by "~id".
        String queryAndScope = PObjectTableDataProvider.handleScopeToQuery(scope, query);
        IPObjectList wis = dataService.searchInstances(dataService.getPrototype("WorkItem"), queryAndScope, "~id");
        
        Date startDate = startDateOnly.getDate();
        Date endDate = endDateOnly.getDate();
        
        Calendar startCal = Calendar.getInstance();
        startCal.setTime(startDate);
        
        Calendar endCal = Calendar.getInstance();
        endCal.setTime(endDate);
        
        // The loop counts days inclusive of both ends: start on the 1st and end on the 3rd gives
        // 3. If the end lies before the start, the loop never runs and the count stays 0.
        int numberOfDays = 0;
        while (startCal.before(endCal) || startCal.equals(endCal)) {
            numberOfDays++;
            startCal.add(Calendar.DATE, 1);
        }
        
        // With a zero count, endDate is moved onto startDate, so the range that filterWIs checks
        // shrinks to the start instant.
        if (numberOfDays == 0) {
            endDate.setTime(startDate.getTime());
        }
        
        timeMatrixData.numberOfDays = numberOfDays;
        
        // The read-only context is opened with the negation of the per-field security flag;
        // try-with-resources closes it on each of the three returns.
        try (InternalROTxContext context = new InternalROTxContext(!FieldReadDeniedContext.isPerFieldSecurityEnabled())) {
        
            List workItems = filterWIs(startDate, endDate, showOnlyItemsWithWorkRecords,  wis); 
            
            // Status 2 returns only the item count and no rows, even when displayAnayway is set.
            // For example, 400 items over 31 days gives 12400 cells, which is above 10000.
            if ((workItems.size() * timeMatrixData.numberOfDays) > WI_MATRIX_HARD_LIMIT) {
                timeMatrixData.numberOfWorkItems = workItems.size();
                timeMatrixData.itemNumberStatus = 2;
     
                // hard limit of matrix cells exceeded - nothing is loaded
                return timeMatrixData;
            } else if (!displayAnayway && (workItems.size() * timeMatrixData.numberOfDays) > WI_MATRIX_SOFT_LIMIT) {
                timeMatrixData.numberOfWorkItems = workItems.size();
                timeMatrixData.itemNumberStatus = 1;
                
                // soft limit of matrix cells exceeded - ask user if he really wants this             
                return timeMatrixData;
            } else {
                // On this path itemNumberStatus and numberOfWorkItems keep whatever values
                // TimeMatrixData starts with.
                loadMatrixData2(startDate, timeMatrixData.numberOfDays, showOnlyMyWorkRecords, workItems, timeMatrixData, uiRole);
                return timeMatrixData;
            }
        }
    }
    
    /**
     * Order matters: the items must be transformed first, because calculateDurations reads the
     * transformed "workRecords" values. It also appends one working-day flag per day to
     * workingDays as a side effect.
     */
    private static void loadMatrixData2(Date startDate, int numberOfDays, boolean showOnlyMyWorkRecords, List<IPObject> workItems, TimeMatrixData timeMatrixData, String uiRole) {
        ArrayList<JSTimeMatrixWorkItem> jsTimeMatrixWorkItems = transformWIs(showOnlyMyWorkRecords,  workItems, uiRole);
        
        IWorkingCalendar userCalendar = trackerService.getPlanningManager().getWorkingCalendarForUser(securityService.getCurrentUser(), true);
        
        ArrayList<Boolean> workingDays = new ArrayList<Boolean>(numberOfDays);
        
        ArrayList<Duration[]> durations = calculateDurations(startDate, numberOfDays, jsTimeMatrixWorkItems, userCalendar, workingDays);
        
        timeMatrixData.workItems = jsTimeMatrixWorkItems;
        timeMatrixData.workDays = workingDays;
        timeMatrixData.durations = durations;
        fillConfigs(timeMatrixData, jsTimeMatrixWorkItems);
    }
    
    /**
     * Adds one config per project and work item pair, keyed as "projectId###itemId". A key already
     * present is skipped, so a repeated item loads its config once.
     */
    private static void fillConfigs(TimeMatrixData timeMatrixData, List jsTimeMatrixWorkItems) {
        Iterator iterator = jsTimeMatrixWorkItems.iterator();
        
        while (iterator.hasNext()) {
            JSTimeMatrixWorkItem workItem = (JSTimeMatrixWorkItem) iterator.next();
            String projectId = workItem.getProject().getId();
            if (timeMatrixData.projectConfigs.get(projectId + "###" + workItem.getId()) == null) {
                timeMatrixData.projectConfigs.put(projectId + "###" + workItem.getId(),
                        EnumerationDataProvider.getJSWorkRecordsConfigForTimeMatrix(workItem.getUri(), projectId));
            }
        }
    }
    
    @SuppressWarnings("PMD.NPathComplexity")
    private static ArrayList<Duration[]> calculateDurations(Date startDate, int numberOfDays, List jsTimeMatrixWorkItems, IWorkingCalendar userCalendar, List workingDays) {
        ArrayList<Duration[]> durations = initializeDurations(jsTimeMatrixWorkItems.size(), numberOfDays);
        
        Calendar cal = Calendar.getInstance();
        cal.setTime(startDate);

        for (int i = 0; i < numberOfDays; i++) {
            // A day counts as working only when the calendar returns a day and that day reports
            // isWorking; a null result gives FALSE.
            IWorkingDay workingDay =  userCalendar.getWorkingDay(cal.getTime().getTime(), true); 
            if (workingDay != null && workingDay.isWorking()) {
                workingDays.add(Boolean.TRUE);
            } else {
                workingDays.add(Boolean.FALSE);
            }
            
            for (int y = 0 ; y < jsTimeMatrixWorkItems.size(); y ++) {
                JSTimeMatrixWorkItem matrixWI = (JSTimeMatrixWorkItem) jsTimeMatrixWorkItems.get(y);
                // When this value is null, the row keeps the all-null array from
                // initializeDurations.
                List workRecords = (List) matrixWI.getValue("workRecords");
                
                if (workRecords != null) {
                    try {
                        Duration timeInDay = new Duration("0h", true);
                        Iterator recordIterator = workRecords.iterator();
                        while (recordIterator.hasNext()) {
                            JSWorkRecord record = (JSWorkRecord) recordIterator.next();
                            // Dates are matched with equalsDateOnly, so the time of day is
                            // ignored. Records with a null date or null time spent add nothing.
                            if (record != null && record.getDate() != null && record.getDate().equalsDateOnly(cal.getTime())) {
                                if (record.getTimeSpent() != null) {
                                    timeInDay = timeInDay.add(record.getTimeSpent());
                                }                                
                            }
                        }
                        // A zero sum is stored as null, so empty cells and days without records
                        // look the same to the client.
                        if (!timeInDay.isZero()) {
                            durations.get(y)[i] = timeInDay;
                        } else {
                            durations.get(y)[i] = null;
                        }
                       
                    } catch (Exception e) {
                        // Any failure, including one raised while building the Duration, aborts
                        // the whole load as an unchecked exception.
                        throw new RuntimeException(e);
                    }
                }
            }
            cal.add(Calendar.DATE, 1);
            
        }
        
        return durations;
    }
    
    /**
     * The first parameter is the row count. Each row gets its own array of numberOfDays null
     * entries, in the same order as the transformed items.
     */
    private static ArrayList<Duration[]> initializeDurations(int workItemIndex, int numberOfDays) {
        ArrayList<Duration[]> durations = new ArrayList<Duration[]>();
        for (int i = 0; i < workItemIndex; i++) {
            durations.add(new Duration[numberOfDays]);
        }
        
        return durations;
    }
    
    /**
     * Items for which transform returns null are dropped, so the result can have fewer rows than
     * the input. Each source object has forget called on it only after it has been transformed.
     */
    private static ArrayList<JSTimeMatrixWorkItem> transformWIs(boolean showOnlyMyWorkRecords, List workItems, String uiRole) {
        
        ArrayList<JSTimeMatrixWorkItem> jsTimeMatrixWorkItems = new ArrayList<JSTimeMatrixWorkItem>(workItems.size());
        
        Iterator iter = workItems.iterator();
        
        while (iter.hasNext()) {
            IPObject workItem = (IPObject) iter.next();         
            
            JSTimeMatrixWorkItem result = transform(workItem, showOnlyMyWorkRecords, uiRole);
            
            if (result != null) {
                jsTimeMatrixWorkItems.add(result);
            }
                
            workItem.forget();
        }
        
        return jsTimeMatrixWorkItems;
    }

    /**
     * When the flag is set, an item is kept if any one of its records has a date within the start
     * and end times, both inclusive. The break adds each item at most once. Items with no records,
     * or with only out-of-range records, are left out. When the flag is off, every search result
     * is copied.
     */
    private static List filterWIs(Date startDate, Date endDate, boolean showOnlyItemsWithWorkRecords, IPObjectList wis) {
        List workItems = new ArrayList();
        
        if (showOnlyItemsWithWorkRecords) {
            Iterator iter = wis.iterator();
            while (iter.hasNext()) {
                
                IWorkItem wi = (IWorkItem) iter.next();
                IPObjectList workRecords = wi.getWorkRecords();
                if (workRecords != null && workRecords.size() > 0) {
                    Iterator iterator = workRecords.iterator();
                    while (iterator.hasNext()) {
                        IWorkRecord workRecord = (IWorkRecord) iterator.next();
                        if (workRecord != null && workRecord.getDate() != null) {
                            
                            long wrTime = workRecord.getDate().getDate().getTime();
                            if (wrTime >= startDate.getTime() && wrTime <= endDate.getTime()) {
                                workItems.add(wi);
                                break;
                            }
                        }
                    }
                } 
                
                wi.forget();
            }
        } else {
            workItems.addAll(wis);
        }
           
        return workItems;
    }

    private static JSTimeMatrixWorkItem transform(IPObject pObject, boolean showOnlyMyWorkRecords, String uiRole) {
        List fieldIds = null;
        // The fixed field list is built only for the "WorkItem" prototype; for any other prototype
        // the transformer receives null.
        if ("WorkItem".equals(pObject.getPrototype().getName())) {
            fieldIds = new ArrayList();
            fieldIds.add(IWorkItem.KEY_ID);
            fieldIds.add(IWorkItem.KEY_TYPE);
            fieldIds.add(IWorkItem.KEY_TITLE);
            fieldIds.add(IWorkItem.KEY_SEVERITY);
            fieldIds.add(IWorkItem.KEY_TIME_SPENT);
            fieldIds.add(IWorkItem.KEY_REMAINING_ESTIMATE);
            fieldIds.add(IWorkItem.KEY_WORK_RECORDS);
            fieldIds.add(IWorkItem.KEY_PROJECT);
        }
        
        IJSObjectTransformer transformer = (TimeMatrixWorkItemTransformer)pObject.adapt(IJSTimeMatrixObjectTransformer.class);
        
        if (transformer != null) {
            JSTimeMatrixWorkItem instance = (JSTimeMatrixWorkItem)transformer.transformToJS(fieldIds, false, null, null, false, true, null);
            
            // Keeps only the records whose user id equals the current user id. Records with a
            // missing user or id are dropped. When the list is null or empty, the value is left
            // untouched.
            if (showOnlyMyWorkRecords) {
                List value = (List)instance.getValue(IWorkItem.KEY_WORK_RECORDS);
                
                List newWR = new ArrayList();
                
                String currentUser = securityService.getCurrentUser();
                if (value != null && value.size() > 0) {
                    Iterator iter = value.iterator();
                    
                    while (iter.hasNext()) {
                        JSWorkRecord wr = (JSWorkRecord) iter.next();
                        if (wr !=  null && wr.getUser() != null && wr.getUser().getId() != null && wr.getUser().getId().equals(currentUser)) {
                            newWR.add(wr);
                        }
                    }
                    
                    instance.setValue(IWorkItem.KEY_WORK_RECORDS, newWR);
                }
            }
            
            // postProcessPDI runs for every transformed object and casts the source to IWorkItem.
            WorkItemDataProvider.postProcessPDI((IWorkItem) pObject, instance, uiRole, true, false, false); 
            return instance;
        } else {
            return null;
        }
    }

    /**
     * return changed time sheet after save
     * @param loadItemsUris
     * @return time sheet data for the reloaded items
     */
    public static TimeMatrixData loadAfterSave(List<String> loadItemsUris, JSDateOnly startDate, int numberOfDays, boolean showOnlyMyWorkRecords,  String uiRole) {
        try {
            List<IPObject> workItems = new ArrayList<IPObject>();
            for (String uri : loadItemsUris) {
                workItems.add(dataService.getInstance(SubterraURI.getSubterraURI(uri)));
            }
            TimeMatrixData result = new TimeMatrixData();
            result.numberOfDays = numberOfDays;
            
            loadMatrixData2(startDate.getDate(), numberOfDays, showOnlyMyWorkRecords, workItems, result, uiRole);
            
            return result;
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * should return null - no information need to be sent to client
     * @param modifiedObjects
     * @return always null
     */
    public static Object save(List modifiedObjects) {
        // Objects are saved one by one in list order; an exception from saveInstance stops the
        // loop, and the remaining objects are not saved.
        Iterator iter = modifiedObjects.iterator();
        
        while (iter.hasNext()) {
            IJSUIObject modifiedObject = (IJSUIObject) iter.next();
            PObjectDataProvider.saveInstance(modifiedObject);
        }
        
        return null;
    }
}
