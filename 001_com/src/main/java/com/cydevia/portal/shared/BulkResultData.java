/*
 * Returns the outcome of a bulk operation over RPC. The two-argument constructor fills the job id
 * and removed URIs, while the one-argument constructor fills only the initial IDs; every field not
 * set stays null or zero.
 */
package com.cydevia.portal.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;
import java.util.LinkedHashSet;

public class BulkResultData implements IsSerializable {
    public LinkedHashSet<String> uris; //removed uris
    public int completeness;
    public String bulkJobStatus; // status of a Bulk Job
    public String bulkJobId;
    //for returned items
    public ArrayList<String> workitemIds; //initial uris
    
    public BulkResultData() {
    }
    
    public BulkResultData(ArrayList<String> uris) {
        this.workitemIds = uris;
    }

    public BulkResultData(String bulkJobId, LinkedHashSet<String> uris) {
        this.bulkJobId = bulkJobId;
        this.uris = uris;
    }
}
