/*
 * Reduces the "approvals" list to one indexed status. Any "disapproved" entry wins, then any
 * "waiting", then any "approved"; otherwise nothing is indexed.
 */
package com.cydevia.alm.tracker.internal.persistence;

import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.index.config.IFieldAttributes;
import com.cydevia.subterra.index.config.IIndexingFunction;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class AggregatedApprovalStatusIndexFunction implements IIndexingFunction {

    @Override
    @NotNull
    public String[] getIndexingData(@NotNull IDataObject object, @NotNull String fieldName, @NotNull IFieldAttributes attribs) {
        // Unchecked cast: the value must be a list of maps that carry a "status" key.
        List<Map<String,String>> approvals = (List<Map<String,String>>)object.getValue("approvals");
        if (approvals!=null&&!approvals.isEmpty()){
            int waiting=0;
            int approved=0;
            
            for (Map<String,String> approval : approvals) {
                String statusId = approval.get("status");
                // The first disapproval ends the scan, so later entries are not examined.
                if ("disapproved".equals(statusId))
                    return new String[] { "disapproved" };
                if ("waiting".equals(statusId))
                    waiting++;
                if ("approved".equals(statusId))
                    approved++;
            }
            // For example [approved, waiting] yields "waiting", because waiting is checked before
            // approved.
            if (waiting>0)
                return new String[] { "waiting" };
            if (approved>0)
                return new String[] { "approved" };
            
        }
        // A null or empty list, or one with only other status values, gives an empty array, so no
        // term is indexed.
        return new String[0];
    }

}
