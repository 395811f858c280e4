/*
 * Callback for the three basic toolbar actions: show overview, properties or history.
 */
package com.cydevia.alm.shared.rpe;

public interface RpeToolbarCallback {
    void showOverview();

    void showProperties();

    void showHistory();
}
