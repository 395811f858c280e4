/*
 * Null-tolerant equality and non-null checks shared across the code.
 */
package com.cydevia.alm.shared.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ObjectUtils {

	private ObjectUtils() {
	}

	public static boolean areEqual(@Nullable Object o1, @Nullable Object o2) {
		// Two nulls are equal, and a null never equals a non-null object. Otherwise o1.equals
		// decides.
		return ((o1 == null && o2 == null) || (o1 == o2) || (o1 != null && o1.equals(o2)));
	}

	@NotNull
	public static <T> T notNull(@Nullable T value) {
		if (value == null) {
			throw new NullPointerException();
		}
		return value;
	}
	
	/**
	 * Unlike notNull, this throws IllegalArgumentException naming the argument, for example "scope
	 * is null".
	 */
	public static void validateNotNull(@Nullable Object object, @NotNull String name) {
		if (object == null) {
			throw new IllegalArgumentException(name + " is null");
		}
	}

}
