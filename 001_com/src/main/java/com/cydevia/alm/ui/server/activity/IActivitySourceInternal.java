package com.cydevia.alm.ui.server.activity;

import com.cydevia.alm.tracker.activity.IActivitySource;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Adds what the UI needs beyond the source contract: a display label and a label for each type id.
 */
public interface IActivitySourceInternal extends IActivitySource {

    @NotNull
    String getLabel();

    /** @return mapping type id to its label */
    @NotNull
    Map<String, String> getTypeLabels();
}
