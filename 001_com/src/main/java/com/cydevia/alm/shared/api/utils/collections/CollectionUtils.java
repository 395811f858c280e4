/*
 * Static helpers over plain collections: copying an iterable into a collection, joining strings,
 * building a hash set, and finding an element by identity near a remembered index. The identity
 * search starts at the hint and widens outward in both directions. Once either end of the list is
 * passed, it falls back to a one-way scan of the other side, so a hint that is still right or
 * close costs few comparisons.
 */
package com.cydevia.alm.shared.api.utils.collections;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CollectionUtils {

	private CollectionUtils() {
	}

	/**
	 * Adds items in iteration order through collection.add, so a set target drops duplicates.
	 */
	public static <E> void addAllFromTo(@NotNull Iterable<? extends E> items, @NotNull Collection<? super E> collection) {
		for (E item : items) {
			collection.add(item);
		}
	}

	@NotNull
	public static String join(@Nullable Iterable<String> collection, @NotNull String separator) {
		// A null iterable joins to the empty string, while a null element inside it is appended as
		// the text null by StringBuilder.
		if (collection == null) {
			return "";
		}
		StringBuilder builder = new StringBuilder();
		boolean first = true;
		for (String string : collection) {
			if (first) {
				first = false;
			} else {
				builder.append(separator);
			}
			builder.append(string);
		}
		return builder.toString();
	}

	@NotNull
	public static <E> HashSet<E> createHashSet(E... elements) {
		// Duplicate arguments collapse into one set element.
		return new HashSet<E>(Arrays.asList(elements));
	}

	/**
	 * Matches by ==, not equals. A hint at or below 0 scans up from 0, and one at or past the end
	 * scans down from the last index; an empty list gives -1 either way.
	 */
	public static <E> int indexOfInstance(@NotNull List<E> list, @NotNull E instance, int lastKnownIndex) {
		if (lastKnownIndex <= 0) {
			return indexOfUp(list, instance, 0);
		}
		final int size = list.size();
		if (lastKnownIndex >= size) {
			return indexOfDown(list, instance, size - 1);
		}
		if (instance == list.get(lastKnownIndex)) {
			return lastKnownIndex;
		}
		return indexOfBoth(list, instance, lastKnownIndex);
	}

	private static <E> int indexOfBoth(@NotNull List<E> list, @NotNull E instance, int lastKnownIndex) {
		final int size = list.size();
		// Checks lastKnownIndex+offset before lastKnownIndex-offset. With size 5, hint 2 and the
		// target at 0: offset 1 tries 3 then 1, offset 2 tries 4 then 0 and returns 0.
		for (int offset = 1; offset < size; offset++) {
			final int upIndex = lastKnownIndex + offset;
			final int downIndex = lastKnownIndex - offset;
			// When one side runs out, the rest becomes a plain scan of the other side from where
			// it stopped; a negative start makes indexOfDown return -1 at once.
			if (upIndex >= size) {
				return indexOfDown(list, instance, downIndex);
			} else if (instance == list.get(upIndex)) {
				return upIndex;
			} else if (downIndex < 0) {
				return indexOfUp(list, instance, upIndex);
			} else if (instance == list.get(downIndex)) {
				return downIndex;
			}
		}
		return -1;
	}

	private static <E> int indexOfDown(@NotNull List<E> list, @NotNull E instance, int fromIndex) {
		for (int i = fromIndex; i >= 0; --i) {
			if (instance == list.get(i)) {
				return i;
			}
		}
		return -1;
	}

	private static <E> int indexOfUp(@NotNull List<E> list, @NotNull E instance, int fromIndex) {
		final int size = list.size();
		for (int i = fromIndex; i < size; ++i) {
			if (instance == list.get(i)) {
				return i;
			}
		}
		return -1;
	}

}
