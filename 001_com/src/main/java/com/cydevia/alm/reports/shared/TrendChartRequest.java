/*
 * Serializable trend chart request: items, insertion-ordered string properties, calculation,
 * location, tags, a top count and a source last-modification time.
 */
package com.cydevia.alm.reports.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.LinkedHashMap;

public class TrendChartRequest implements IsSerializable {
    
    public String[] items;
    public LinkedHashMap<String, String> properties;
    public String calculation;
    public String location;
    public String tags;
    public int top;
    public long srcLastModTime;
}
