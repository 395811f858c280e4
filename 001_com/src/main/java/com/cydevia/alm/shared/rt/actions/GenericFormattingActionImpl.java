/*
 * Computes and applies one formatting value across a set of HTML ranges, with a Delegate that says
 * which value an element defines and how spans are created and updated. getValue climbs from every
 * leaf of every range to the nearest ancestor element that defines a value, falls back to the
 * delegate default, and returns the value only when all leaves agree. execute hands each range to
 * an HtmlRangeFormattingUpdater with the same delegate and unions the returned ranges into one
 * selection. The parts list is only stored and handed out for the command that marks those parts
 * as changed.
 */
package com.cydevia.alm.shared.rt.actions;

import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.api.utils.html.HtmlTagSelector;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.html.selection.HtmlRangeFormattingUpdater;
import com.cydevia.alm.shared.rt.nodes.impl.finalnodes.RichTextSpan;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;
import com.cydevia.alm.shared.util.HtmlUtils;

import java.util.HashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Logic for format from-to each node.
 */
public class GenericFormattingActionImpl<T> implements GenericFormattingAction<T> {
	@NotNull
	private final ReadOnlyStrictList<HtmlRange> ranges;
	@NotNull
	private final Delegate<T> delegate;
	@NotNull
	private final ReadOnlyStrictList<CommonRichTextPart> partsForChange;

	/**
	 * Variant with no parts to change: getPartsForChange then returns the empty list.
	 */
	public GenericFormattingActionImpl(@NotNull final ReadOnlyStrictList<HtmlRange> ranges, @NotNull final Delegate<T> delegate) {
		this(ranges, ImmutableStrictList.EMPTY, delegate);
	}

	public GenericFormattingActionImpl(@NotNull final ReadOnlyStrictList<HtmlRange> ranges, @NotNull final ReadOnlyStrictList<CommonRichTextPart> partsForChange,
			@NotNull final Delegate<T> delegate) {
		this.ranges = ranges;
		this.partsForChange = partsForChange;
		this.delegate = delegate;
	}

	/**
	 * Returns the common value of all leaves, or null when leaves differ or none exist.
	 */
	@Override
	@Nullable
	public T getValue() {
		// Null here means no leaf has been compared yet, so an empty range list, or ranges without
		// leaves, yields null.
		T result = null;
		for (HtmlRange range : ranges) {
			// Caches each ancestor's delegate value, so elements shared by many leaves are asked
			// once; the cache is rebuilt for each range.
			HashMap<HtmlNode, T> elementStates = new HashMap<>();
			for (HtmlNode leaf : HtmlUtils.getAllLeafs(range)) {
				// A non-element leaf is swapped for its parent so the upward walk starts at an
				// element, which the cast below needs.
				if (!leaf.isElement()) {
					leaf = leaf.getParent();
				}

				T currentState = delegate.getDefaultValue();
				// Nearest defining ancestor wins: a leaf in a span defining X inside a paragraph
				// defining Y resolves to X; if no ancestor defines one, the default stays.
				for (HtmlElement element = (HtmlElement) leaf; element != null; element = element.getParent()) {
					T state;
					// containsKey rather than a null check, so a cached null (element defines
					// nothing) is not computed again.
					if (elementStates.containsKey(element)) {
						state = elementStates.get(element);
					} else {
						state = delegate.getValue(element);
						elementStates.put(element, state);
					}

					if (state != null) {
						currentState = state;
						break;
					}
				}

				// The first disagreement ends the whole scan: one leaf resolving to A and another
				// to B makes the result null, a mixed state.
				if (result != null && !result.equals(currentState)) {
					return null;
				}

				result = currentState;
			}
		}

		return result;
	}

	/**
	 * Returns the union of the ranges produced for each input range, or null when there are no
	 * ranges.
	 */
	@Override
	@Nullable
	public HtmlRange execute(@Nullable final T value) {
		HtmlRange rangeForSelection = null;
		// Ranges are processed from last to first, each with a fresh updater built on the same
		// delegate.
		for (int i = ranges.size() - 1; i >= 0; i--) {
			HtmlRange newRange = new HtmlRangeFormattingUpdater<>(delegate).process(ranges.get(i), value);
			rangeForSelection = rangeForSelection == null ? newRange : rangeForSelection.union(newRange);
		}
		return rangeForSelection;
	}

	@Override
	public boolean isEnabled() {
		// Enabled exactly when at least one range is present.
		return !ranges.isEmpty();
	}

	/**
	 * Joins value lookup with the element-processing callbacks HtmlRangeFormattingUpdater uses to
	 * create and rewrite elements.
	 */
	public static interface Delegate<T> extends HtmlRangeFormattingUpdater.ElementProcessor<T> {
		/**
		 * Returns the value used when no element in the hierarchy defines one.
		 */
		@Nullable
		T getDefaultValue();

		/**
		 * Returns the value defined by the element, or null if it defines none.
		 */
		@Nullable
		T getValue(@NotNull HtmlElement element);
	}

	@Override
	@NotNull
	public ReadOnlyStrictList<? extends CommonRichTextPart> getPartsForChange() {
		return partsForChange;
	}

	/**
	 * Base for delegates whose value lives on span elements: new elements are spans and only spans
	 * that define a value count as relevant.
	 */
	public abstract static class GenericSpanBasedDelegateAdapter<T> implements Delegate<T> {
		@Override
		@NotNull
		public HtmlElement create(@NotNull final HtmlTagSelector<HtmlElement> typeSelector) {
			return typeSelector.span();
		}

		@Override
		public boolean isRelevant(@NotNull final HtmlElement element) {
			// A span defining no value (getValue null) is not relevant, nor is any non-span
			// element.
			if (element.is().span() && getValue(element) != null) {
				return true;
			}
			return false;
		}

		/**
		 * Writes the element's current style back, limited to the styles allowed on spans; the
		 * value argument is not read here.
		 */
		@Override
		@NotNull
		public HtmlElement updateElement(@NotNull final HtmlElement element, @Nullable final T value) {
			element.getStyle().writeToElement(RichTextSpan.SPAN_ALLOWED_STYLES);
			return element;
		}
	}
}
