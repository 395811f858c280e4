package com.cydevia.alm.ws.client.tracker;

import com.cydevia.alm.ws.client.WebServiceFactory;
import com.cydevia.alm.ws.client.types.tracker.EnumOption;
import com.cydevia.alm.ws.client.types.tracker.EnumOptionId;
import com.cydevia.alm.ws.client.types.tracker.WorkItem;

import java.net.URL;
import java.rmi.RemoteException;

/**
 * Client of another server's tracker web service.
 */
public class TrackerWebService {

    private static final String SERVICE = "TrackerWebService";

    private final WebServiceFactory factory;
    private final URL endpoint;

    public TrackerWebService(WebServiceFactory factory, URL endpoint) {
        this.factory = factory;
        this.endpoint = endpoint;
    }

    /**
     * @return the work item with only the given fields filled.
     */
    public WorkItem getWorkItemByIdsWithFields(String projectId, String workItemId, String[] fields)
            throws RemoteException {
        // The fields array goes as a list of item elements; fields that were not asked for stay
        // null or false in the result.
        return (WorkItem) factory.invoke(endpoint, SERVICE, "getWorkItemByIdsWithFields", WorkItem.class,
                projectId, workItemId, fields);
    }

    /**
     * @return the option of the enumeration of the given field of the work item.
     */
    public EnumOption getEnumOptionWithKey(String workItemUri, String key, EnumOptionId optionId)
            throws RemoteException {
        // The work item is named by its uri, and the key names its field whose enumeration holds
        // the option.
        return (EnumOption) factory.invoke(endpoint, SERVICE, "getEnumOptionWithKey", EnumOption.class,
                workItemUri, key, optionId);
    }
}
