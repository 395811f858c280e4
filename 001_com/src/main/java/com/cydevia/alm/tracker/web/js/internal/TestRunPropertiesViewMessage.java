/*
 * Carries a project-and-id string and a selection string as two public nullable fields, set
 * together by the constructor.
 */
package com.cydevia.alm.tracker.web.js.internal;

import org.jetbrains.annotations.Nullable;

public class TestRunPropertiesViewMessage {
    @Nullable
    public String projectAndId;
    @Nullable
    public String selection;

    public TestRunPropertiesViewMessage(@Nullable String projectAndId, @Nullable String selection) {
        this.projectAndId = projectAndId;
        this.selection = selection;
    }
}
