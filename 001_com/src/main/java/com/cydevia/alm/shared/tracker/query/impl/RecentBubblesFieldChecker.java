/*
 * Decides which query parts RecentBubbles stores and which stored ones each replaces.
 */
package com.cydevia.alm.shared.tracker.query.impl;

import org.jetbrains.annotations.NotNull;

public interface RecentBubblesFieldChecker {
	boolean isValidQueryPart(@NotNull String queryPart);
	boolean isSameField(@NotNull String queryPart1, @NotNull String queryPart2);
}
