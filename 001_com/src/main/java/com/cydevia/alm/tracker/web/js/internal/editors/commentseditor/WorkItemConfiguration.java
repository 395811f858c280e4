/*
 * Comments editor configuration for work items: it offers the work item's project hats as views
 * and reads per-view visibility from the client configuration. The resolved-comments key is also
 * exposed as a public constant.
 */
package com.cydevia.alm.tracker.web.js.internal.editors.commentseditor;

import com.cydevia.alm.client.ClientUiContext;
import com.cydevia.alm.projects.web.shared.JSHat;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.portal.shared.IJSUIObject;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WorkItemConfiguration implements JSCommentsEditor.IConfiguration {

    public static final String SHOW_RESOLVED_COMMENTS = "form.workitem.comment.showResolvedComments";

    @Override
    @NotNull
    public String getShowResolvedCommentsUIDataKey() {
        return SHOW_RESOLVED_COMMENTS;
    }

    @Override
    @NotNull
    public List<JSHat> getAvailableViews(@Nullable IJSUIObject container) {
        // A non-null container must be a JSWorkItem or the cast throws ClassCastException; its
        // projectHats list is returned directly, while null yields a new empty list.
        if (container != null) {
            return ((JSWorkItem) container).projectHats;
        } else {
            return new ArrayList<JSHat>();
        }
    }

    @Override
    public boolean hasPerViewVisbility() {
        return ClientUiContext.getInstance().config().enablePerViewVisbilityOfComments();
    }
}
