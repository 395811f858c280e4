/*
 * Toolbar button with an on/off state, shown through the "Toggled" dependent style name;
 * subclasses read and change the state with isToggled and setToggled.
 */
package com.cydevia.alm.shared.rt.toolbar;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.rt.CommonEventContextBase;
import com.cydevia.alm.shared.widget.button.SharedButton;

import org.jetbrains.annotations.NotNull;

public abstract class RichTextToolbarToggleButton<T extends CommonEventContextBase> extends RichTextToolbarButton<T> {
	private static final String TOGGLED = "Toggled";
	private boolean toggled;
	private SharedButton toggleButton;
	
	public RichTextToolbarToggleButton(final String imageUrl, final String tooltip) {
		this(imageUrl, tooltip, null);
	}
	
	public RichTextToolbarToggleButton(final String imageUrl, final String tooltip, final String debugId) {
		super(imageUrl, tooltip, debugId);
	}
	
	@Override
	@NotNull
	protected SharedButton createButton(@NotNull final UiContext context) {
		// toggleButton must be assigned before setToggled runs, because setToggled styles it; the
		// button starts untoggled. Calling setToggled before getUiProxy has run finds toggleButton
		// still null.
		this.toggleButton = super.createButton(context);
		setToggled(false);
		return this.toggleButton;
	} 
	
	protected void setToggled(final boolean value) {
		this.toggled = value;
		this.toggleButton.setStyleDependentName(TOGGLED, value);
	}
	
	protected boolean isToggled() {
		return this.toggled;
	}
}
