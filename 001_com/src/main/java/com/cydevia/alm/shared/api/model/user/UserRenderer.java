package com.cydevia.alm.shared.api.model.user;

import com.cydevia.alm.shared.api.model.Renderer;

/**
 * Renderer for users, keeping chained calls typed as this renderer.
 */
public interface UserRenderer extends Renderer<UserRenderer> {
}
