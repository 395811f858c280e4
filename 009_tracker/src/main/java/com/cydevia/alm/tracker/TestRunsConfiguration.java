/*
 * Holds test-run defect settings, a template string and a reuse type, and normalizes unset values
 * in its getters.
 */
package com.cydevia.alm.tracker;

import com.cydevia.core.util.StringUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TestRunsConfiguration {

    private String defectTemplate;
    private TestsConfiguration.DefectReuseType defectReuseType;

    public TestRunsConfiguration() {
    }

    @Nullable
    public String getDefectTemplate() {
        // The stored text passes through StringUtils.getNullIfEmptyTrimmed, so the result can
        // differ from what the setter received.
        return StringUtils.getNullIfEmptyTrimmed(defectTemplate);
    }

    public void setDefectTemplate(@Nullable String defectTemplate) {
        this.defectTemplate = defectTemplate;
    }

    @NotNull
    public TestsConfiguration.DefectReuseType getDefectReuseType() {
        // A null reuse type, including the initial state, reads back as DefectReuseType.always, so
        // this never returns null.
        return this.defectReuseType != null ? this.defectReuseType : TestsConfiguration.DefectReuseType.always;
    }

    public void setDefectReuseType(@Nullable TestsConfiguration.DefectReuseType defectReuseType) {
        this.defectReuseType = defectReuseType;
    }

}
