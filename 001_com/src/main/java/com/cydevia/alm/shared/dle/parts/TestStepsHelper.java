/*
 * Shows or hides a test steps separator within a UI context.
 */
package com.cydevia.alm.shared.dle.parts;

import com.cydevia.alm.shared.UiContext;

import org.jetbrains.annotations.NotNull;

public interface TestStepsHelper {

    void showSeparator(@NotNull UiContext ui, boolean show);

}
