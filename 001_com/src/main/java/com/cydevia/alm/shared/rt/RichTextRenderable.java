package com.cydevia.alm.shared.rt;

import org.jetbrains.annotations.NotNull;

/**
 * This interface marks objects which can be rendered into an appropriate builder
 */
public interface RichTextRenderable<T> {

	/**
	 * render into builder
	 * @param builder -where to render 
	 * @param renderingContext -context of rendering
	 */
	public void render(@NotNull T builder, @NotNull RichTextRenderingContext renderingContext);

}
