/*
 * Keeps two rendering flags, opposite label and color, on the renderer itself; the fluent setters
 * record them and return this, and subclasses read them when they write output.
 */
package com.cydevia.alm.server.api.model.eo;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.eo.EnumOptionRenderer;
import com.cydevia.alm.shared.api.model.internal.EmptyRenderer;

import org.jetbrains.annotations.NotNull;

public class EmptyEnumOptionRenderer extends EmptyRenderer<EnumOptionRenderer> implements EnumOptionRenderer {
	protected boolean opposite;
	protected boolean withColor;
	
	public EmptyEnumOptionRenderer(@NotNull UiContext context) {
		super(context);
	}

	@Override
	@NotNull
	public final EnumOptionRenderer opposite(final boolean value) {
		opposite = value;
		return this;
	}

	@Override
	@NotNull
	public final EnumOptionRenderer opposite() {
		return opposite(true);
	}

	@Override
	@NotNull
	public EnumOptionRenderer withColor(boolean value) {
		this.withColor = value;
		return this;
	}

	@Override
	@NotNull
	public EnumOptionRenderer withColor() {
		// Sets the flag directly rather than delegating to withColor(boolean), so an override of
		// that method does not affect this form.
		this.withColor = true;
		return this;
	}

}
