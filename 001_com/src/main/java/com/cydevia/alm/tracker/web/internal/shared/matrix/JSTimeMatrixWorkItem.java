/*
 * Work item that gathers work records entered in a time matrix, one per column id, on top of the
 * values copied from a source item. Records are put and removed per column, and isModified reports
 * whether any are pending. getForSave builds a bare item carrying only the URI and those records.
 * It can also recompute time spent and remaining estimate.
 */
package com.cydevia.alm.tracker.web.internal.shared.matrix;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkRecord;
import com.cydevia.portal.shared.Duration;
import com.cydevia.portal.shared.JSUIObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Set;

public class JSTimeMatrixWorkItem extends JSWorkItem implements IsSerializable {
    
    /**
     * Insertion ordered, so records come out in the order columns were first filled. Putting an
     * existing column replaces its record but keeps its place.
     */
    protected LinkedHashMap<String, JSWorkRecord> newWorkRecordMap = new LinkedHashMap<String, JSWorkRecord>();

    public JSTimeMatrixWorkItem() {
        
    }

    /**
     * Copies the item's values; the pending record map still starts empty.
     */
    public JSTimeMatrixWorkItem(JSWorkItem wi) {
        wi.copyValuesTo((JSUIObject) this);
    }
    
    public boolean isModified() {
        if (newWorkRecordMap.isEmpty()) {
            return false;
        } else {
            return true;
        }
    }
    
    public void putNewWorkRecord(String columnId, JSWorkRecord workRecord) {
        newWorkRecordMap.put(columnId, workRecord);
    }
    
    public void removeNewWorkRecord(String columnId) {
        newWorkRecordMap.remove(columnId);
    }
    
    public JSWorkRecord getNewWorkRecord(String columnId) {
        return newWorkRecordMap.get(columnId);
    }
    
    /**
     * Key set view of the map, so later puts and removes show through it.
     */
    public Set<String> getNewWorkRecordDays() {
        return newWorkRecordMap.keySet();
    }
    
    public void clearNewWorkRecords() {
        newWorkRecordMap.clear();
    }
    
    /**
     * Sums each record's time spent onto a new Duration, keeping the value add returns; with no
     * records the new Duration comes back unchanged.
     */
    public Duration getNewWorkRecordsTime() {
        Duration result = new Duration();
        
        for (JSWorkRecord element : newWorkRecordMap.values()) {
            result = result.add(element.getTimeSpent());
        }
        return result;
    }
    
    /**
     * Null when nothing is pending. The result holds only the URI and the records, plus the two
     * durations when asked.
     */
    public JSTimeMatrixWorkItem getForSave(boolean updateTSandRE) {
        if (newWorkRecordMap.isEmpty()) {
            return null;
        }
        ArrayList<JSWorkRecord> modifiedWorkRecords = new ArrayList<JSWorkRecord>();
        modifiedWorkRecords.addAll(newWorkRecordMap.values());
        JSTimeMatrixWorkItem result = new JSTimeMatrixWorkItem();
        
        result.setUri(getUri());
        result.setValue("workRecords", modifiedWorkRecords);
        
        if (updateTSandRE) {
            Duration timeSpent = (Duration) getValue("timeSpent");            
            Duration remEstimate = (Duration) getValue("remainingEstimate");            
            Duration newTime = getNewWorkRecordsTime();
            // With no recorded time spent the new total is used as is. Otherwise, 2h plus 3h gives
            // 5h, and a negative sum is reset to a new Duration.
            if (timeSpent == null) {
                timeSpent = newTime;
            } else {
                timeSpent = timeSpent.add(newTime);
                if (timeSpent.isNegative()) {
                    timeSpent = new Duration();
                }
                
            }
            result.setValue("timeSpent", timeSpent.normalize());
            // Estimate 4h minus 3h logged gives 1h; 5h logged would go negative and is reset. An
            // item with no estimate gets none set.
            if (remEstimate != null) {
                remEstimate = remEstimate.sub(newTime).normalize();
                if (remEstimate.isNegative()) {
                    remEstimate = new Duration();
                }
                result.setValue("remainingEstimate", remEstimate);
            }
        }
        return result;
    }

}
