/*
 * Menu item that recomputes list numbering in the current context on demand. update does nothing,
 * so the item's enabled state is never changed here. Choosing it runs, through
 * executeInContext().withFocus, a command whose prepare registers no parts and always returns true
 * and whose execute calls ListContinueNumberingHelper.fixNumbering.
 */
package com.cydevia.alm.shared.rt.actions;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.commands.CommonCommand;
import com.cydevia.alm.shared.commands.CommonCommandTransaction;
import com.cydevia.alm.shared.commands.CommonPrepareCommandTransaction;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.CommonInContextExecutor;
import com.cydevia.alm.shared.rt.actions.list.ListContinueNumberingHelper;
import com.cydevia.alm.shared.rt.parts.CommonModel;
import com.cydevia.alm.shared.rt.toolbar.RichTextToolbarMenuItem;
import com.cydevia.alm.shared.widget.button.SharedMenuItem;
import com.cydevia.alm.shared.widget.button.WithMenu;
import com.cydevia.alm.shared.widget.input.RunnableInContext;

import org.jetbrains.annotations.NotNull;

/**
 * A menu item which fixes the numbering of lists.
 *
 */
public class ListRenumberItem implements RichTextToolbarMenuItem<CommonEventContextWithParts> {

	@NotNull
	private final CommonModel model;
	@NotNull
	private final SharedMenuItem item;

	public ListRenumberItem(@NotNull final CommonModel model, @NotNull final UiContext context, @NotNull final WithMenu target) {
		this.model = model;
		// Localized label and tooltip, an ordered-list icon, and a selection handler that runs
		// execute.
		item = context.create().button().menuItem(context.localization().getString("richtext.toolbar.renumberList")).setTooltip(context.localization().getString("richtext.toolbar.renumberList.tooltip")).setSelectionHandler(new Runnable() {
			@Override
			public void run() {
				execute();
			}
		}).setIcon("/cydevia/ria/images/dle/ordered_list.png");

		target.addMenuItem(item);

	}

	/**
	 * Unlike the continue-numbering item, there is no checked icon or enabled state to refresh.
	 */
	@Override
	public void update(@NotNull final CommonEventContextWithParts eventContext) {
		// Nothing to update.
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

					// No parts are registered, unlike ListContinueNumberingItem, which registers
					// the part holding the selection.
					@Override
					public boolean prepare(@NotNull final CommonPrepareCommandTransaction transaction) {
						return true;
					}

					@Override
					public void execute(@NotNull final CommonCommandTransaction transaction) {
						// Renumbering uses the transaction's event context, not the context passed
						// to run.
						ListContinueNumberingHelper.fixNumbering(transaction.getEventContext());
					}

				});
			}
		});
	}
}
