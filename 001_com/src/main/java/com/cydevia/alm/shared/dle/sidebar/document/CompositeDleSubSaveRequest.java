/*
 * Bundles several sub-save requests into one and forwards each phase, resolveChangedObjects, check
 * and persist, to every subrequest in list order. The order of the phases is set by the caller.
 * Within one phase, an exception from a subrequest stops the loop before later subrequests run.
 */
package com.cydevia.alm.shared.dle.sidebar.document;

import com.cydevia.alm.shared.dle.DlePersistContext;
import com.cydevia.alm.shared.dle.persist.DleSubSaveRequest;
import com.cydevia.alm.shared.dle.persist.ResolvedObjectsHolder;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public class CompositeDleSubSaveRequest extends DleSubSaveRequest {
    private ArrayList<DleSubSaveRequest> subrequests;
    
    @SuppressWarnings("unused")
    private CompositeDleSubSaveRequest() {
        
    }
    
    public CompositeDleSubSaveRequest(ArrayList<DleSubSaveRequest> subrequests) {
        this.subrequests = subrequests;
    }
    
    @Override
    public void resolveChangedObjects(@NotNull ResolvedObjectsHolder holder) {
        for (DleSubSaveRequest request: subrequests) {
            request.resolveChangedObjects(holder);
        }
    }
    
    @Override
    public void check(@NotNull DlePersistContext persistContext) {
        for (DleSubSaveRequest request: subrequests) { 
            request.check(persistContext);
        }
    }

    @Override
    public void persist(@NotNull DlePersistContext persistContext) {
        for (DleSubSaveRequest request: subrequests) {
            request.persist(persistContext);
        }
    }
}
