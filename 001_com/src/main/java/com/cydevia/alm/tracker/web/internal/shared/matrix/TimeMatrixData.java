/*
 * Serializable GWT RPC payload for a time matrix: work items, per-day work flags and duration
 * arrays, plus counts and a status field next to three status constants. The class holds no logic.
 */
package com.cydevia.alm.tracker.web.internal.shared.matrix;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkRecordsConfig;
import com.cydevia.portal.shared.Duration;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class TimeMatrixData implements IsSerializable {
    
    public static final int OK = 0;
    public static final int TOO_MUCH_ITEMS_BUT_ASK = 1;
    public static final int TOO_MUCH_ITEMS_IMPOSSIBLE = 2;
    
    public ArrayList<JSTimeMatrixWorkItem> workItems;
    public ArrayList<Boolean> workDays;
    public ArrayList<Duration[]> durations;
    public int itemNumberStatus;
    public int numberOfDays;
    public int numberOfWorkItems;
    /**
     * Starts as an empty LinkedHashMap, so it is not null after construction and keeps keys in
     * insertion order.
     */
    public LinkedHashMap<String, JSWorkRecordsConfig> projectConfigs = new LinkedHashMap<String, JSWorkRecordsConfig>();
}
