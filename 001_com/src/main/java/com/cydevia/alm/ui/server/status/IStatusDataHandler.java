/*
 * Contract for loading a target's status options and setting its status, returning the resulting
 * finished-on date.
 */
package com.cydevia.alm.ui.server.status;

import com.cydevia.alm.ui.shared.wiki.status.StatusData;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IStatusDataHandler {

    @NotNull
    StatusData getStatusData();

    @Nullable
    Date switchStatus(@NotNull String statusKey);

}
