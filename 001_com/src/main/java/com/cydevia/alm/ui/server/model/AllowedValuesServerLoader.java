/*
 * Turns a client-side allowed-values loader descriptor into loaded allowed values. It checks the
 * descriptor's runtime class and passes its public fields to the matching
 * AllowedValuesDataProvider method.
 */
package com.cydevia.alm.ui.server.model;

import com.cydevia.portal.server.AllowedValuesDataProvider;
import com.cydevia.portal.shared.IAllowedValues;
import com.cydevia.portal.shared.JSEnumAlowedValuesLoader;
import com.cydevia.portal.shared.JSReferenceAllowedValuesLoader;
import com.cydevia.reina.web.shared.IJSAllowedValuesLoader;

public class AllowedValuesServerLoader {

    public static IAllowedValues load(IJSAllowedValuesLoader loader){
        if(loader instanceof JSReferenceAllowedValuesLoader){
            JSReferenceAllowedValuesLoader referenceLoder=(JSReferenceAllowedValuesLoader)loader;
            return AllowedValuesDataProvider.loadReferenceAllowedValues(
                    referenceLoder.uri, referenceLoder.prototype, referenceLoder.projectId, referenceLoder.type, referenceLoder.fieldId, referenceLoder.referencePrototype);
        }
        if(loader instanceof JSEnumAlowedValuesLoader){
            JSEnumAlowedValuesLoader enumLoder=(JSEnumAlowedValuesLoader)loader;
            return AllowedValuesDataProvider.loadEnumAllowedValues(
                    enumLoder.enumId, enumLoder.normalizedContextId, enumLoder.controlValue);
        }
        // Reached for any other loader class, and also for a null loader because instanceof is
        // false for null; callers get null rather than an exception.
        return null;        
    }
}
