/*
 * Keeps request counts for each element and hands out ids to widget elements that have none. An
 * element id not yet seen has a count of zero. Generated ids combine a prefix fixed at
 * construction with a running counter that only grows.
 */
package com.cydevia.alm.shared.rpe;

import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.shared.rpe.parts.impl.RpeWidgetElementDelegate;
import com.cydevia.alm.shared.util.StringUtils;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

public class CallbackSynchronizer {
    
    @NotNull
    private final StrictMap<String,Integer> requestCounters;
    private int idCounter = 0;
    /**
     * The prefix carries the creation time in milliseconds, for example
     * "cydevia_w_1700000000000_", which keeps ids apart across instances.
     */
    private String idPrefix = "cydevia_w_"+new Date().getTime()+"_";
    
    public CallbackSynchronizer() {
        requestCounters = new StrictMapImpl<String, Integer>();
    }
    
    /**
     * Returns the count after incrementing, so the first call for an element gives 1, the next 2.
     */
    public int increaseRequestCounter(@NotNull String elementId){
        Integer requestCount = requestCounters.get(elementId);
        if (requestCount == null){
            requestCount = 1;
        } else {
            requestCount = requestCount+1;
        }
        requestCounters.put(elementId, requestCount);
        return requestCount;
    }
    
    public int getRequestCount(@NotNull String elementId){
        Integer requestCount = requestCounters.get(elementId);
        return requestCount == null ? 0:requestCount;
    }

    public void assignIdIfEmpty(@NotNull RpeEventContext eventContext, @NotNull RpeWidgetElementDelegate delegate) {
        // Elements that already carry a non-empty id, as judged by StringUtils.isEmptyTrimmed,
        // keep it.
        if (StringUtils.isEmptyTrimmed(delegate.getElement().getId())){
            String id = idPrefix+idCounter;
            idCounter++;
            // Skips any candidate id already present in the event context. For example, if
            // prefix+0 exists, the counter advances and prefix+1 is tried next.
            while (eventContext.getElementById(id) != null){
                id = idPrefix+idCounter;
                idCounter++;
            }
            delegate.getElement().setId(id);
        }
    }
    
}
