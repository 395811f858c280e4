/*
 * Indexes the available work item layouts by integer position and is serializable for GWT RPC.
 */
package com.cydevia.alm.shared.dle.parts;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.ui.shared.tracker.JSModuleRenderingLayout;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface WorkItemLayoutResolver extends IsSerializable, Serializable {

    int getLayoutCount();

    @NotNull
    WorkItemLayout getLayout(int layout);

    /**
     * Returns an index for getLayout, given a work item type name that may be null.
     */
    int getFirstLayoutForWorkItemType(@Nullable String workItemType, boolean defaultLayoutAllowed);

    JSModuleRenderingLayout getHeadingLayout();

    boolean isLayoutValid(@Nullable String layoutPath);
}
