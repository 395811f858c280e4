/*
 * Exposes a render() call that returns a non-null T.
 */
package com.cydevia.alm.shared.api.model;

import org.jetbrains.annotations.NotNull;

public interface CanRender<T> {
	@NotNull
	T render();
}
