/*
 * Comments editor configuration for test runs: resolved-comment visibility is stored under a
 * test-run UI data key, no views are offered for any container, and per-view visibility is off.
 */
package com.cydevia.alm.tracker.web.js.internal.editors.commentseditor;

import com.cydevia.alm.projects.web.shared.JSHat;
import com.cydevia.portal.shared.IJSUIObject;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TestRunConfiguration implements JSCommentsEditor.IConfiguration {

    @Override
    @NotNull
    public String getShowResolvedCommentsUIDataKey() {
        return "form.testrun.comment.showResolvedComments";
    }

    @Override
    @NotNull
    public List<JSHat> getAvailableViews(@Nullable IJSUIObject container) {
        // A new empty list on each call.
        return new ArrayList<JSHat>();
    }

    @Override
    public boolean hasPerViewVisbility() {
        return false;
    }
}
