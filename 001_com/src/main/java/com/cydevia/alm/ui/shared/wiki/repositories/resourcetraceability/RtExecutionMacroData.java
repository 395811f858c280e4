/*
 * Carries the project id and whether resource traceability is configured for it from the wiki
 * macro to WMRRtExecutionRenderer, which uses the flag to disable its run button.
 */
package com.cydevia.alm.ui.shared.wiki.repositories.resourcetraceability;

import com.cydevia.portal.shared.wiki.WikiMacro;

import org.jetbrains.annotations.NotNull;

public class RtExecutionMacroData implements WikiMacro.Data {

    private String projectId;
    private boolean isConfigured;

    // private constructor for serialization
    @SuppressWarnings("unused")
    private RtExecutionMacroData() {
    }

    public RtExecutionMacroData(@NotNull String projectId, boolean isConfigured) {
        this.projectId = projectId;
        this.isConfigured = isConfigured;
    }

    @NotNull
    public String getProjectId() {
        return this.projectId;
    }
    
    public boolean isConfigured() {
        return this.isConfigured;
    }

}
