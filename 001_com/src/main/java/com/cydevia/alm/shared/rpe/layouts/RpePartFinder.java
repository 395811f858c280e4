/*
 * Looks up the parts of a rich page layout by id, optionally limited to widget parts or heading
 * parts, and collects every part id. Each lookup walks the layout's parts with a visitor and stops
 * at the first part whose id matches and which passes the selector, so when an id repeats, the
 * first part visited wins.
 */
package com.cydevia.alm.shared.rpe.layouts;

import com.cydevia.alm.shared.api.utils.collections.StrictHashSet;
import com.cydevia.alm.shared.rpe.parts.RpePart;
import com.cydevia.alm.shared.rpe.parts.impl.RpeHeadingPart;
import com.cydevia.alm.shared.rpe.parts.impl.RpeWidgetPart;
import com.cydevia.alm.shared.rt.parts.PartFinder;
import com.cydevia.alm.shared.rt.parts.PartVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RpePartFinder implements PartFinder {

	@NotNull
	private final RpeLayout layout;

	public RpePartFinder(@NotNull RpeLayout layout) {
		this.layout = layout;
	}

	@Nullable
	public RpeWidgetPart widgetPart(@NotNull final String id) {
		return (RpeWidgetPart) byIdAndSelector(id, new Selector() {
			@Override
			public boolean match(@NotNull RpePart part) {
				return part instanceof RpeWidgetPart;
			}
		});
	}

	@Nullable
	public RpeHeadingPart headingPart(@NotNull final String id) {
		return (RpeHeadingPart) byIdAndSelector(id, new Selector() {
			@Override
			public boolean match(@NotNull RpePart part) {
				return part instanceof RpeHeadingPart;
			}});				
	}
	
	@Nullable
	public RpePart byId(@NotNull final String id) {
		return byIdAndSelector(id, null);
	}
	
	@Nullable
	private RpePart byIdAndSelector(@NotNull final String id, @Nullable final Selector selector) {
		// A one-element array holds the match, because the anonymous visitor cannot assign a local
		// variable.
		final RpePart result[] = new RpePart[1];
		this.layout.<RpePart> visitParts(null, null, new PartVisitor<RpePart>() {
			@Override
			public boolean visit(@NotNull RpePart part) {
				if (id.equals(part.getId()) && (selector == null || selector.match(part))) {
					result[0] = part;
					// Returning false ends the walk at the first match; true keeps visiting.
					return false;
				}
				return true;
			}
		});
		// Null when no part matched.
		return result[0];
	}

	@Override
	@NotNull
	public StrictHashSet<String> allPartIds() {
		// Each visited part's id is added, and the visitor never stops early.
		final StrictHashSet<String> result = new StrictHashSet<String>();
		this.layout.<RpePart> visitParts(null, null, new PartVisitor<RpePart>() {
			@Override
			public boolean visit(@NotNull RpePart part) {
				result.add(part.getId());
				return true;
			}
		});
		return result;
	}

	/**
	 * A type filter applied after the id matches; a null selector accepts any part.
	 */
	private interface Selector {
		boolean match(@NotNull RpePart part);
	}
}
