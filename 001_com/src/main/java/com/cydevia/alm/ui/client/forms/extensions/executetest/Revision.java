/*
 * Wraps an optional revision string in which null stands for HEAD. Equality and hash code compare
 * only the string, so two HEAD revisions are equal. getNumber parses the string as a decimal
 * number and throws for HEAD.
 */
package com.cydevia.alm.ui.client.forms.extensions.executetest;

import com.cydevia.alm.shared.api.SharedContext;
import com.cydevia.alm.shared.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Revision {

	@NotNull
	public static Revision fromString(@Nullable String revision) {
		return new Revision(revision);
	}

	@Nullable
	private final String revision;

	private Revision(@Nullable String revision) {
		this.revision = revision;
	}

	public boolean isHead() {
		return revision == null;
	}

	/**
	 * @throws UnsupportedOperationException if {@link #isHead()} is true
	 */
	public int getNumber() {
		if (revision == null)
		{
			throw new UnsupportedOperationException("HEAD revision does not have revision number");
		}
		// A non-numeric string makes parseInt throw NumberFormatException; "12" gives 12.
		return Integer.parseInt(revision);
	}

	@NotNull
	public String getLabel(@NotNull SharedContext context) {
		// HEAD has no string of its own, so its label comes from localization.
		return this.revision != null ? this.revision : context.localization().getString("definition.headUpper");
	}

	@Nullable
	public String asString() {
		return this.revision;
	}

	@Override
	public String toString() {
		return new StringBuilder("Revision[").append(this.revision != null ? this.revision : "HEAD").append("]").toString();
	}

	@Override
	public int hashCode() {
		return this.revision != null ? this.revision.hashCode() : 0;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Revision)) {
			return false;
		}
		Revision other = (Revision) obj;
		return ObjectUtils.areEqual(this.revision, other.revision);
	}
}
