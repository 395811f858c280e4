/*
 * Provides named getters for common HTML attributes. Each getter passes one fixed attribute name
 * to the single abstract lookup, byName, so a subclass only decides how an attribute is found. The
 * getters are final and return whatever byName returns, null included.
 */
package com.cydevia.alm.shared.html;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Utility to read HTML attributes
 */
public abstract class HtmlAttributesReader {

	@Nullable
	public final String href() {
		return byName("href");
	}

	@Nullable
	public final String src() {
		return byName("src");
	}

	@Nullable
	public final String style() {
		return byName("style");
	}

	@Nullable
	public final String className() {
		return byName("class");
	}

	@Nullable
	public final String title() {
		return byName("title");
	}
	@Nullable
	public final String target() {
		return byName("target");
	}

	/**
	 * Unlike the other names here, this one is not all lowercase, and it reaches byName unchanged.
	 */
	@Nullable
	public final String contentEditable() {
		return byName("contentEditable");
	}

	@Nullable
	public final String name() {
		return byName("name");
	}

	@Nullable
	public final String value() {
		return byName("value");
	}

	/**
	 * The one lookup behind every getter above; it may return null, and the getters pass that on
	 * as is.
	 */
	@Nullable
	public abstract String byName(@NotNull String name);
}
