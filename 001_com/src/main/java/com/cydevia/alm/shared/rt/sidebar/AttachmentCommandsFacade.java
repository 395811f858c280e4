/*
 * Declares what the attachment sidebar relies on: commands for adding, updating and refreshing
 * attachments, each returned as a hybrid command, plus access to the shared model.
 */
package com.cydevia.alm.shared.rt.sidebar;

import com.cydevia.alm.shared.commands.CommonHybridCommand;
import com.cydevia.alm.shared.rt.parts.CommonModel;
import com.cydevia.alm.tracker.web.internal.shared.JSAttachment;

import org.jetbrains.annotations.NotNull;

public interface AttachmentCommandsFacade {

    @NotNull
    CommonHybridCommand createAddCommand(@NotNull JSAttachment attachment, boolean filenameHasChanged);

    @NotNull
    CommonHybridCommand createUpdateCommand(@NotNull JSAttachment attachment, boolean filenameHasChanged);

    @NotNull
    CommonHybridCommand createRefreshCommand();

    @NotNull
    CommonModel getCommonModel();

}
