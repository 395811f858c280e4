/*
 * Menu item that toggles a continue class on an ordered list so its numbering carries on from a
 * previous list. update takes the enabled state from a PartListActionAdapter and shows the checked
 * icon only when the selection sits in a top-level ol that already continues numbering. Choosing
 * the item runs a command: prepare finds and registers the part holding the selection and fails
 * without one; execute finds the list, toggles the class and renumbers through
 * ListContinueNumberingHelper.fixNumbering. The command's part field carries the part from prepare
 * to execute, so prepare must run first.
 */
package com.cydevia.alm.shared.rt.actions;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.commands.CommonCommand;
import com.cydevia.alm.shared.commands.CommonCommandTransaction;
import com.cydevia.alm.shared.commands.CommonPrepareCommandTransaction;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.CommonInContextExecutor;
import com.cydevia.alm.shared.rt.actions.list.ListContinueNumberingHelper;
import com.cydevia.alm.shared.rt.actions.list.ListUtils;
import com.cydevia.alm.shared.rt.actions.list.PartListActionAdapter;
import com.cydevia.alm.shared.rt.parts.CommonModel;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;
import com.cydevia.alm.shared.rt.selection.CommonSelectionWithParts;
import com.cydevia.alm.shared.rt.selection.RichTextSelectionInsidePart;
import com.cydevia.alm.shared.rt.selection.SelectionInsideEditablePart;
import com.cydevia.alm.shared.rt.selection.impl.SelectionOfParts;
import com.cydevia.alm.shared.rt.toolbar.RichTextToolbarMenuItem;
import com.cydevia.alm.shared.widget.button.SharedMenuItem;
import com.cydevia.alm.shared.widget.button.WithMenu;
import com.cydevia.alm.shared.widget.input.RunnableInContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A list item which switches between ol and continue a ol-list
 *
 */
public class ListContinueNumberingItem implements RichTextToolbarMenuItem<CommonEventContextWithParts> {
	@NotNull
	private final CommonModel model;

	@NotNull
	private final SharedMenuItem item;

	/**
	 * Used only to decide whether the item is enabled.
	 */
	@NotNull
	private PartListActionAdapter delegate;

	public ListContinueNumberingItem(@NotNull final CommonModel model, @NotNull final PartListActionAdapter delegate,
		@NotNull final UiContext context, @NotNull final WithMenu target) {
		this.model = model;
		this.delegate = delegate;

		// The checked icon starts off and is set on each update.
		item = context.create().button().menuItem(context.localization().getString("richtext.toolbar.continueNumberingList")).setTooltip(context.localization().getString("richtext.toolbar.continueNumberingList.tooltip"))
			.setSelectionHandler(new Runnable() {
				@Override
				public void run() {
					execute();
				}
			}).setCheckedIcon(false);
		target.addMenuItem(item);

	}

	@NotNull
	private CommonInContextExecutor executeInContext() {
		return model.executeInContext();
	}

	private void execute() {
		executeInContext().withFocus(new RunnableInContext<CommonEventContextWithParts>() {
			@Override
			public void run(@NotNull final CommonEventContextWithParts context) {
				model.getCommandStack().executeCommand(new CommonCommand() {

					// Set in prepare, read in execute of the same command.
					private CommonRichTextPart part;

					@Override
					public boolean prepare(@NotNull final CommonPrepareCommandTransaction transaction) {
						part = getPart(transaction.getEventContext());

						if (part != null) {
							transaction.partForChange(part);
						}

						// With no part found nothing is registered and prepare returns false.
						return part != null;
					}

					@Override
					public void execute(@NotNull final CommonCommandTransaction transaction) {
						// The list is looked up again from the transaction's context; when none is
						// found the command changes nothing.
						HtmlElement listPart = ListContinueNumberingHelper.getListElement(transaction.getEventContext());
						if (listPart != null) {
							ListContinueNumberingItem.this.switchContinueNumbering(listPart, transaction, part);
						}
					}
				});
			}
		});
	}

	/**
	 * Enabled state and checked icon are decided separately, so the item can be enabled while
	 * unchecked.
	 */
	@Override
	public void update(@NotNull final CommonEventContextWithParts eventContext) {
		CommonSelectionWithParts selection = eventContext.getSelection();
		HtmlRange range = selection.getRange();

		HtmlElement list = null;
		if (range != null) {
			HtmlElement listRange = ListUtils.findList(range);

			// Only a top-level ol can show as checked; an unordered or nested list leaves the icon
			// off.
			if (listRange != null && listRange.is().ol() && ListContinueNumberingHelper.isTopLevelList(listRange)) {
				list = listRange;
			}
		}

		this.item.setEnabled(delegate.isEnabled(eventContext));
		this.item.setCheckedIcon(list != null && ListContinueNumberingHelper.hasContinueNumbering(list));
	}

	/**
	 * Toggles continuation only when a previous list exists in the part; otherwise neither the
	 * classes nor the numbering change.
	 */
	public void switchContinueNumbering(@NotNull final HtmlElement element, @NotNull final CommonCommandTransaction transaction, @NotNull CommonRichTextPart part) {
		HtmlElement previousList = ListContinueNumberingHelper.getPreviousListElementByPart(element, transaction.getEventContext(), part);
		if (previousList != null) {
			// Turning it off clears every class on the list, not only continue: a list with
			// continue and one other class ends with none.
			if (ListContinueNumberingHelper.hasContinueNumbering(element)) {
				// remove all classes of the list
				ImmutableStrictList<String> classes = element.getClasses();
				for (String className : classes) {
					element.removeClass(className);
				}
			} else {
				element.addClass("continue");
			}
			// Numbering is recomputed for the context after each toggle.
			ListContinueNumberingHelper.fixNumbering(transaction.getEventContext());
		}
	}

	/**
	 * A selection inside an editable part gives that part, a selection of parts gives its start
	 * part, and any other selection gives null, which makes prepare fail.
	 */
	@Nullable
	private CommonRichTextPart getPart(CommonEventContextWithParts context) {
		CommonRichTextPart referencePart = null;

		CommonSelectionWithParts selection = context.getSelection();
		if (selection instanceof SelectionInsideEditablePart) {
			referencePart = ((RichTextSelectionInsidePart) selection).getPart();
		} else if (selection instanceof SelectionOfParts) {
			referencePart = ((SelectionOfParts) selection).getStartPart();
		}

		return referencePart;
	}
}
