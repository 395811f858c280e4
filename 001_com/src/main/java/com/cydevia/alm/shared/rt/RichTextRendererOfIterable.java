/*
 * Renders each element of the wrapped iterable into the same builder and context, in iteration
 * order. An empty iterable writes nothing, and the iterable is walked afresh on every render.
 */
package com.cydevia.alm.shared.rt;

import org.jetbrains.annotations.NotNull;

public final class RichTextRendererOfIterable<T, U extends RichTextRenderable<T>> implements RichTextRenderable<T> {

	@NotNull
	private final Iterable<U> iterable;

	public RichTextRendererOfIterable(@NotNull Iterable<U> iterable) {
		this.iterable = iterable;
	}

	@Override
	public void render(@NotNull T builder, @NotNull RichTextRenderingContext renderingContext) {
		for (final RichTextRenderable<T> richTextRenderable : iterable) {
			richTextRenderable.render(builder, renderingContext);
		}
	}

}
