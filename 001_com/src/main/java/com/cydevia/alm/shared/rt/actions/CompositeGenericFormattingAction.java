/*
 * Value-taking counterpart of the composite action. One value is applied to every child in list
 * order, the children's selection ranges are joined, and a single value is reported only when all
 * children agree.
 */
package com.cydevia.alm.shared.rt.actions;

import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.dle.parts.DlePart;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;
import com.cydevia.alm.shared.util.ObjectUtils;

import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CompositeGenericFormattingAction<T> implements GenericFormattingAction<T> {

	private ReadOnlyStrictList<GenericFormattingAction<T>> actions;

	public CompositeGenericFormattingAction(@NotNull final ReadOnlyStrictList<GenericFormattingAction<T>> actions) {
		this.actions = actions;
	}

	@Override
	public boolean isEnabled() {
		for (final GenericFormattingAction<T> action : this.actions) {
			if (action.isEnabled()) {
				return true;
			}
		}
		return false;
	}

	@Override
	@NotNull
    public ReadOnlyStrictList<? extends CommonRichTextPart> getPartsForChange() {
		final Set<DlePart> result = new LinkedHashSet<DlePart>();
		// Parts from all children are merged in child order, with duplicates dropped.
		for (final GenericFormattingAction action : this.actions) {
			result.addAll(action.getPartsForChange().toArrayList());
		}
		return new ImmutableStrictList<DlePart>(result);
	}

	@Override
	@Nullable
	public T getValue() {
		// Starts from the first child's value, then returns null at the first child whose value
		// differs. For example, values 12, 12 and 14 give null at the third child. An empty list,
		// or children that all report null, also give null, so a null result cannot tell mixed
		// values from unset ones.
		T result = null;
		for (int i = 0; i < this.actions.size(); ++i) {
			GenericFormattingAction<T> action = this.actions.get(i);
			T value = action.getValue();
			if (i == 0) {
				result = value;
			} else if (!ObjectUtils.areEqual(result, value)) {
				return null;
			}
		}
		return result;
	}

	@Override
	@Nullable
	public HtmlRange execute(@Nullable final T value) {
		HtmlRange rangeForSelection = null;
		for (final GenericFormattingAction<T> action : this.actions) {
			HtmlRange newRange = action.execute(value);
			if (newRange != null) {
				// Ranges are joined with union in child order; the result is null only if no child
				// returned a range.
				rangeForSelection = (rangeForSelection == null) ? newRange : rangeForSelection.union(newRange);
			}
		}
		return rangeForSelection;
	}

}
