package com.cydevia.alm.ui.server.tracker;

import com.cydevia.alm.tracker.activity.IActivityStreamService;
import com.cydevia.platform.core.PlatformContext;

import org.jetbrains.annotations.NotNull;

/**
 * Server side of the activity stream.
 */
public class ActivityDataServiceImpl {

    /**
     * The platform's activity stream service.
     */
    @NotNull
    public IActivityStreamService getActivityService() {
        return PlatformContext.getPlatform().lookupService(IActivityStreamService.class);
    }
}
