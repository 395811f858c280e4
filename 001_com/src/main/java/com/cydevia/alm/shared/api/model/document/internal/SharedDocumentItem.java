/*
 * Lightweight shared item for a document holding its reference, a display label and an optional
 * tooltip, with an unresolvable flag set fluently. Equality and hash code use the reference alone,
 * so two items with different labels for the same document are equal. No icon is given and
 * rendering writes nothing.
 */
package com.cydevia.alm.shared.api.model.document.internal;

import com.cydevia.alm.shared.api.model.document.DocumentReference;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.widget.item.SharedRenderableItemWithReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * For internal use only.
 */
public final class SharedDocumentItem implements SharedRenderableItemWithReference<DocumentReference> {

	private DocumentReference reference;

	private String titleOrName;

	/**
	 * No constructor or setter here assigns it, so getTooltip returns null for items built with
	 * the public constructor.
	 */
	@Nullable
	private String tooltip;

	private boolean unresolvable;

	public SharedDocumentItem(@NotNull DocumentReference reference, @NotNull String titleOrName) {
		super();
		this.reference = reference;
		this.titleOrName = titleOrName;
	}

	@SuppressWarnings("unused")
	private SharedDocumentItem() {
	}

	@Override
	@NotNull
	public DocumentReference getReference() {
		return this.reference;
	}

	@Override
	@NotNull
	public String getLabel() {
		return this.titleOrName;
	}

	@Override
	@Nullable
	public String getIcon() {
		return null;
	}

	@Override
	@Nullable
	public String getTooltip() {
		return this.tooltip;
	}

	/**
	 * Returns this so the flag can be chained after the constructor.
	 */
	@NotNull
	public SharedDocumentItem setUnresolvable(boolean value) {
		this.unresolvable = value;
		return this;
	}

	public boolean isUnresolvable() {
		return this.unresolvable;
	}

	@Override
	public int hashCode() {
		return this.reference.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof SharedDocumentItem) {
			return this.reference.equals(((SharedDocumentItem) obj).reference);
		} else {
			return false;
		}
	}

	@Override
	public String toString() {
		return getLabel();
	}

	@Override
	public void render(@NotNull HtmlContentBuilder builder) {
	}

}
