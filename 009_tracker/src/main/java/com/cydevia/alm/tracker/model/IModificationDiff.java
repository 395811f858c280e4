/*
 * Links a persistent object to the array of field differences recorded for it.
 */
package com.cydevia.alm.tracker.model;

import com.cydevia.platform.persistence.diff.IFieldDiff;
import com.cydevia.platform.persistence.model.IPObject;

public interface IModificationDiff {
    
    IPObject getObject();
    
    IFieldDiff[] getDeltas();
    
}
