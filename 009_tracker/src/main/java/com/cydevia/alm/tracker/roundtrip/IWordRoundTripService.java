/*
 * Declares the operations a Word round-trip service offers per module: checking whether a custom
 * or a non-custom template applies, reading and replacing the template from an object or a raw
 * stream, building one from a document stream, and testing field editability and import format.
 */
package com.cydevia.alm.tracker.roundtrip;

import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.io.InputStream;

public interface IWordRoundTripService {
    boolean hasCustomRoundTripTemplate(IModule moduleId);
    
    boolean hasNonCustomRoundTripTemplate(IModule moduleId);
    
    IRoundTripTemplate getRoundTripTemplate(IModule moduleId);

    void setRoundTripTemplate(IModule moduleId, IRoundTripTemplate template);

    void setRoundTripTemplate(IModule moduleId, InputStream template);

    IRoundTripTemplate createTemplateFromDocument(InputStream input);
    
    boolean isEditableInRoundTrip(String typeId, String fieldId, Object value, IContextId context);

    boolean isSafeFormatForImport(InputStream input);
    
    /**
     * Pairs a template's file name with a stream of its content.
     */
    public interface IRoundTripTemplate {
        public String getFileName();
        public InputStream getContent();
    }
}
