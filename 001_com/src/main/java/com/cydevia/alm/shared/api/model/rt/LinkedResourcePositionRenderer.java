/*
 * Renderer for position fields. withMessage() returns the same renderer type, so it chains with
 * the other renderer calls.
 */
package com.cydevia.alm.shared.api.model.rt;

import com.cydevia.alm.shared.api.model.Renderer;

import org.jetbrains.annotations.NotNull;

public interface LinkedResourcePositionRenderer extends Renderer<LinkedResourcePositionRenderer> {

    @NotNull
    LinkedResourcePositionRenderer withMessage();

}
