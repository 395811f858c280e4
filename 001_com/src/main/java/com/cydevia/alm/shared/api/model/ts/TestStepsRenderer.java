/*
 * Binds Renderer's type parameter to itself, giving a test-steps-specific renderer type.
 */
package com.cydevia.alm.shared.api.model.ts;

import com.cydevia.alm.shared.api.model.Renderer;

public interface TestStepsRenderer extends Renderer<TestStepsRenderer> {
}
