/*
 * Tracks which work-item parts of the current editor selection are highlighted and updates their
 * highlight as the selection changes. highlightSelected works out which work items should be
 * highlighted for the selection type and passes that list to highlightSelectedParts.
 * highlightSelectedParts compares the list against the ids highlighted on the previous call. It
 * turns on newly added parts and turns off parts that dropped out, finding their elements again
 * through stored node references. lastSelected carries that state from one call to the next, and
 * updatePart applies the visual change to a single part.
 */
package com.cydevia.alm.shared.dle.decorators;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.shared.dle.DleEventContext;
import com.cydevia.alm.shared.dle.DleModel;
import com.cydevia.alm.shared.dle.parts.DlePart;
import com.cydevia.alm.shared.dle.parts.impl.workitem.WorkItemPart;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.rt.parts.PartVisitor;
import com.cydevia.alm.shared.rt.selection.CommonSelectionWithParts;
import com.cydevia.alm.shared.rt.selection.impl.SameSelectionOfPartsChecker;
import com.cydevia.alm.shared.rt.selection.impl.SelectionInsideWorkItemPart;
import com.cydevia.alm.shared.rt.selection.impl.SelectionOfParts;
import com.cydevia.alm.shared.tracker.decorators.Decoration;
import com.cydevia.alm.shared.widget.input.HtmlNodeReference;

import org.jetbrains.annotations.NotNull;

public class DlePartsHighlighter {

	/**
	 * Remembers the last multi-part selection so an unchanged one can be skipped; it is reset
	 * whenever the selection is of another kind.
	 */
	private final SameSelectionOfPartsChecker sameSelectionChecker = new SameSelectionOfPartsChecker();

	/**
	 * Keyed by part id and holding node references rather than parts, so each element is looked up
	 * again through the context when it must be unhighlighted.
	 */
	private StrictMap<String, HtmlNodeReference<HtmlElement, DleEventContext>> lastSelected = new StrictMapImpl<String, HtmlNodeReference<HtmlElement, DleEventContext>>();

	@NotNull
	private final DleModel model;

	public DlePartsHighlighter(@NotNull DleModel model) {
		this.model = model;
	}

	public void highlightSelected(@NotNull DleEventContext context) {
		CommonSelectionWithParts selection = context.getSelection();
		if (selection instanceof SelectionOfParts) {
			SelectionOfParts selectionOfParts = (SelectionOfParts) selection;
			// When the checker reports the selection unchanged, the highlight already matches it
			// and nothing is redone.
			if (sameSelectionChecker.check(selectionOfParts)) {
				return;
			}
			// Above 200 parts (an approximate count), no part is visited or highlighted and every
			// earlier highlight is cleared; a 250-part selection therefore shows no highlight.
			if (selectionOfParts.getAproximatePartCount() > 200) {
				highlightSelectedParts(new StrictListImpl<WorkItemPart>(), context);
			} else {
				highlightSelectedParts(collectSelectedWorkItems(selectionOfParts), context);
			}
		} else {
			// Resetting here means that returning later to the same multi-part selection is not
			// wrongly treated as unchanged.
			sameSelectionChecker.reset();
			if (selection instanceof SelectionInsideWorkItemPart) {
				WorkItemPart part = ((SelectionInsideWorkItemPart) selection).getPart();
				// A caret or range inside a single work item highlights just that part.
				highlightSelectedParts(new StrictListImpl<WorkItemPart>(part), context);
			} else {
				highlightSelectedParts(new StrictListImpl<WorkItemPart>(), context);
			}
		}
	}

	@NotNull
	private StrictListImpl<WorkItemPart> collectSelectedWorkItems(@NotNull SelectionOfParts selectionOfParts) {
		final StrictListImpl<WorkItemPart> parts = new StrictListImpl<WorkItemPart>();
		// The visitor returns true each time so that visiting continues, and it keeps only the
		// work-item parts.
		selectionOfParts.visitSelectedParts(new PartVisitor<DlePart>() {

			@Override
			public boolean visit(@NotNull DlePart part) {
				if (part instanceof WorkItemPart) {
					parts.add((WorkItemPart) part);
				}
				return true;
			}

		});
		return parts;
	}

	private void highlightSelectedParts(@NotNull StrictListImpl<WorkItemPart> parts, @NotNull DleEventContext context) {
		UiContext uiContext = context.getUiContext();
		StrictMap<String, HtmlNodeReference<HtmlElement, DleEventContext>> newSelected = new StrictMapImpl<String, HtmlNodeReference<HtmlElement, DleEventContext>>();
		for (WorkItemPart part : parts) {
			String id = part.getId();
			// Only parts that were not highlighted before are updated, but every part is recorded
			// in newSelected.
			if (!lastSelected.containsKey(id)) {
				updatePart(uiContext, part, true);
			}
			newSelected.put(id, context.getNodeReference(part.getElement()));
		}
		// What remains are the parts to unhighlight: for last {A,B} and new {B,C}, C was just
		// highlighted, B is left as it is and A is turned off.
		lastSelected.removeAll(newSelected.keySet());
		for (HtmlNodeReference<HtmlElement, DleEventContext> reference : lastSelected.values()) {
			HtmlElement element = reference.get(context);
			// A reference that no longer resolves to an element, or an element whose part is not a
			// work item, is skipped.
			if (element != null) {
				DlePart part = context.getParts().getPartFor(element);
				if (part instanceof WorkItemPart) {
					updatePart(uiContext, (WorkItemPart) part, false);
				}
			}
		}
		// The next call compares against this selection.
		lastSelected = newSelected;
	}

	/**
	 * Protected so subclasses can change how a part shows its selected state.
	 */
	protected void updatePart(@NotNull UiContext context, @NotNull WorkItemPart part, boolean selected) {
		part.getTestStepsHelper().showSeparator(context, selected);
		part.getTypeIconHelper().setHighlightColor(getBorderColor(part, selected));
	}

	/**
	 * Order of precedence: yellow when selected; otherwise red on a validation error, then the
	 * decoration's color if one is set, else grey.
	 */
	@NotNull
	private String getBorderColor(@NotNull WorkItemPart part, boolean selected) {
		if (selected) {
			return "#FFCF11";
		} else {
			if (model.getMediator().hasValidationError(part)) {
				return "#FF0000";
			}
			Decoration decoration = this.model.getDecorationModel().getDecoration(part);
			if (decoration != null && decoration.getColor() != null) {
				return decoration.getColor();
			}
			return "#DDDDDD";
		}
	}

}
