/*
 * Serializable request carrying an array of items, a calculation name and a location.
 */
package com.cydevia.alm.reports.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

public class FactsFiguresRequest implements IsSerializable {
        
    public String[] items;
    public String calculation;
    public String location;
    
}
