/*
 * Index function that adds the raw "signatureState" value of each context it is handed to the
 * indexing set, so signatures can be searched by state id.
 */
package com.cydevia.alm.tracker.internal.model.signatures;

import com.cydevia.subterra.base.data.object.IDataObject;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class SignatureStateIndexFunction extends AbstractSignaturesIndexFunction {

    public SignatureStateIndexFunction() {
        super();
    }

    @Override
    protected void processCurrentContext(@NotNull IDataObject context, @NotNull Set<String> indexingData) {
        String state = (String)context.getValue("signatureState");
        indexingData.add(state);              
    }               
}
