/*
 * Carries the outline numbering flag and prefix chosen in the sidebar and writes them to the
 * current document of the persist context when persisted.
 */
package com.cydevia.alm.shared.dle.sidebar.document;

import com.cydevia.alm.shared.dle.DlePersistContext;
import com.cydevia.alm.shared.dle.persist.DleSubSaveRequest;

import org.jetbrains.annotations.NotNull;

public class OutlineSubSaveRequest extends DleSubSaveRequest {
    private boolean outlineNumberEnabled;
    private String outlinePrefix;

    private OutlineSubSaveRequest() {
    }

    public OutlineSubSaveRequest(boolean outlineNumberEnabled, String outlinePrefix) {
        this.outlineNumberEnabled = outlineNumberEnabled;
        this.outlinePrefix = outlinePrefix;
    }

    @Override
    public void persist(@NotNull DlePersistContext persistContext) {
        persistContext.getCurrentDocument().setOutlineNumberEnabled(outlineNumberEnabled);
        // The prefix is written only when numbering is enabled; turning numbering off leaves the
        // stored prefix as it was.
        if (outlineNumberEnabled) {
            persistContext.getCurrentDocument().setOutlineNumberPrefix(outlinePrefix);
        }
    }

}
