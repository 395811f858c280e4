/*
 * Builds button content from an optional icon image and an optional text span, each appended to
 * the content container on first use. setLabel and setIcon both end by recomputing a spacing class
 * on the image, so the class is present only while both an image and a label exist. setHtml
 * replaces the widget's inner HTML directly.
 */
package com.cydevia.alm.client.widget.button;

import com.google.gwt.dom.client.SpanElement;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.UIObject;
import com.cydevia.alm.shared.widget.button.SharedButton;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClientButton extends AbstractClientButton {

	private Image image;
	private SpanElement span;

	public ClientButton(final boolean inline) {
		super(inline);
	}

	@Override
	@NotNull
	public SharedButton setLabel(final String label) {
		if (this.span == null) {
			this.span = getContainerForContent().getElement().getOwnerDocument().createSpanElement();
			getContainerForContent().getElement().appendChild(this.span);
		}
		this.span.setInnerText(label);
		setImageLabelSpacing();
		return this;
	}

	@Override
	@NotNull
	public SharedButton setIcon(@Nullable final String iconUrl) {
		// A null URL removes an existing image. A non-null URL creates the image on first use, or
		// otherwise just swaps its URL.
		if (this.image != null && iconUrl == null) {
			getContainerForContent().getElement().removeChild(this.image.getElement());
			this.image = null;
		}
		if (iconUrl != null) {
			if (this.image == null) {
				this.image = new Image(iconUrl);
				getContainerForContent().getElement().appendChild(this.image.getElement());
			} else {
				this.image.setUrl(iconUrl);
			}
		}
		setImageLabelSpacing();
		return this;
	}

	private void setImageLabelSpacing() {
		if (this.image != null) {
			if (this.span != null) {
				this.image.getElement().addClassName("cydevia-button-ImageWithLabel");
			} else {
				this.image.getElement().removeClassName("cydevia-button-ImageWithLabel");
			}
		}
	}

	@Override
	@NotNull
	public SharedButton setHtml(final String content) {
		this.widget.setHTML(content);
		return this;
	}

	/**
	 * Subclasses can override this to place the image and span inside a nested element instead of
	 * the button element itself.
	 */
	@NotNull
	protected UIObject getContainerForContent() {
		return this.widget;
	}

}
