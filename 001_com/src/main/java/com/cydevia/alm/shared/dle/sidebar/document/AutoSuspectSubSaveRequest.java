/*
 * Carries the chosen auto-suspect flag from the sidebar to the persistence step, where persist
 * writes it onto the persist context's current document. The no-argument constructor exists only
 * so the request can be serialized.
 */
package com.cydevia.alm.shared.dle.sidebar.document;

import com.cydevia.alm.shared.dle.DlePersistContext;
import com.cydevia.alm.shared.dle.persist.DleSubSaveRequest;

import org.jetbrains.annotations.NotNull;

public class AutoSuspectSubSaveRequest extends DleSubSaveRequest {
    
    private boolean autosuspectOn;
    
    @SuppressWarnings("unused")
    private AutoSuspectSubSaveRequest() {
        // only for serialization purpose
    }

    public AutoSuspectSubSaveRequest(boolean autosuspectOn) {
        this.autosuspectOn = autosuspectOn;
    }

    @Override
    public void persist(@NotNull DlePersistContext persistContext) {
        persistContext.getCurrentDocument().setAutoSuspect(autosuspectOn);
    }
}
