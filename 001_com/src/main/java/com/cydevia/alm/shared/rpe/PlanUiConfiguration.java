/*
 * Read-only view of a plan's template flag and two encoded link anchors for the UI.
 */
package com.cydevia.alm.shared.rpe;

import org.jetbrains.annotations.NotNull;

public interface PlanUiConfiguration {

    boolean isTemplate();

    @NotNull
    String getOpenInTableEncodedAnchor();

    @NotNull
    String getPrioritizationEncodedAnchor();

}
