/*
 * Receives the revision a user picked in the history table.
 */
package com.cydevia.alm.shared.rpe.history;

import org.jetbrains.annotations.Nullable;

public interface HistoryCallback {

    void showRevision(@Nullable String revision);
}
