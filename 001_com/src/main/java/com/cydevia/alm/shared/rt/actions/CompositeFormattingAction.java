/*
 * Treats a list of formatting actions as one action. State queries are combined across the
 * children, execute runs each child in list order, and the parts and ranges the children report
 * are merged. The selection range is only meaningful after execute, since it is rebuilt from the
 * children during each run.
 */
package com.cydevia.alm.shared.rt.actions;

import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;

import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class CompositeFormattingAction implements AdvancedFormattingAction {

	private ReadOnlyStrictList<FormattingAction> actions;
	/**
	 * Built up by execute and reset at the start of each run, so it holds only the ranges from
	 * the latest run.
	 */
	private HtmlRange rangeForSelection;

	public CompositeFormattingAction(@NotNull final ReadOnlyStrictList<FormattingAction> actions) {
		this.actions = actions;
	}

	@Override
	public boolean isEnabled() {
		// Enabled as soon as one child is enabled; with no children the result is false.
		for (final FormattingAction action : this.actions) {
			if (action.isEnabled()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isToggled() {
		// Toggled only when every child is toggled. For children that are toggled, toggled and not
		// toggled, the loop returns false at the third.
		for (final FormattingAction action : this.actions) {
			if (!action.isToggled()) {
				return false;
			}
		}
		// Reached only if no child was untoggled. The empty check keeps a childless composite from
		// counting as toggled.
		return !this.actions.isEmpty();
	}

	@Override
	public void execute(final boolean toggled) {
		rangeForSelection = null;
		for (final FormattingAction action : this.actions) {
			action.execute(toggled);
			HtmlRange newRange = action.getRangeForSelection();
			if (newRange != null) {
				// Each child's range is merged into the running result with union, starting from
				// the first non-null range. Children that report null leave it unchanged, so the
				// field stays null if all of them do.
				rangeForSelection = (rangeForSelection == null) ? newRange : rangeForSelection.union(newRange);
			}
		}
	}

	@Override
	@NotNull
	public ReadOnlyStrictList<CommonRichTextPart> getPartsForChange() {
		final Set<CommonRichTextPart> result = new LinkedHashSet<CommonRichTextPart>();
		for (final FormattingAction action : this.actions) {
			// The set drops parts reported by more than one child and keeps first-seen order.
			result.addAll(action.getPartsForChange().toArrayList());
		}
		return new ImmutableStrictList<CommonRichTextPart>(result);
	}

    @Override
    public HtmlRange getRangeForSelection() {
    	return rangeForSelection;
    }

	@Override
	@NotNull
    public ReadOnlyStrictList<? extends CommonRichTextPart> getPartsForRemove(@NotNull final CommonEventContextWithParts context) {
		final Set<CommonRichTextPart> result = new LinkedHashSet<CommonRichTextPart>();
		for (final FormattingAction action : this.actions) {
			// Plain FormattingAction children have no parts-to-remove query, so only
			// AdvancedFormattingAction children contribute here.
			if (action instanceof AdvancedFormattingAction) {
				result.addAll(((AdvancedFormattingAction) action).getPartsForRemove(context).toArrayList());
			}
		}
		return new ImmutableStrictList<CommonRichTextPart>(result);
	}

	@Override
	@NotNull
    public ReadOnlyStrictList<? extends CommonRichTextPart> getCreatedParts(@NotNull final CommonEventContextWithParts context) {
		final Set<CommonRichTextPart> result = new LinkedHashSet<CommonRichTextPart>();
		for (final FormattingAction action : this.actions) {
			if (action instanceof AdvancedFormattingAction) {
				result.addAll(((AdvancedFormattingAction) action).getCreatedParts(context).toArrayList());
			}
		}
		return new ImmutableStrictList<CommonRichTextPart>(result);
	}

}
