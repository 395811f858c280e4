/*
 * Adds an insert-link entry to a toolbar menu and ties it to the selection's formatter factory.
 * update enables the entry only when the page is editable and the insertLink action built for the
 * current context is enabled. Choosing the entry runs, through executeInContext().withFocus, a
 * command whose prepare always succeeds and whose execute builds a fresh insertLink action and
 * executes it with false. The static isEnabled and execute let callers reuse this logic without a
 * menu item.
 */
package com.cydevia.alm.shared.rt.actions;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.commands.CommonCommand;
import com.cydevia.alm.shared.commands.CommonCommandTransaction;
import com.cydevia.alm.shared.commands.CommonPrepareCommandTransaction;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.parts.CommonModel;
import com.cydevia.alm.shared.rt.toolbar.RichTextToolbarMenuItem;
import com.cydevia.alm.shared.widget.button.SharedMenuItem;
import com.cydevia.alm.shared.widget.button.WithMenu;
import com.cydevia.alm.shared.widget.input.RunnableInContext;

import org.jetbrains.annotations.NotNull;

public class LinkMenuItem<T extends CommonEventContextWithParts> implements RichTextToolbarMenuItem<T> {
	@NotNull
	private final CommonModel<T> model;

	@NotNull
	private final SharedMenuItem item;

	public LinkMenuItem(@NotNull final CommonModel<T> model, @NotNull final UiContext context, @NotNull final WithMenu target) {
		this.model = model;
		// Label, tooltip and icon are set and the item is added to the target menu during
		// construction.
		item = context.create().button().menuItem(context.localization().getString("richtext.toolbar.insert.link.label"))
				.setTooltip(context.localization().getString("richtext.toolbar.insert.link.tooltip"))
				.setIcon("/cydevia/ria/images/dle/insert/link.png")
				.setSelectionHandler(new Runnable() {
					@Override
					public void run() {
						execute();
					}
				});
		target.addMenuItem(item);
	}

	@Override
	public void update(@NotNull final T eventContext) {
		item.setEnabled(isEnabled(model, eventContext));
	}

	private void execute() {
		execute(model);
	}

	public static <T extends CommonEventContextWithParts> boolean isEnabled(@NotNull final CommonModel<T> model, @NotNull final T eventContext) {
		// The insertLink action is built anew from the given context on each check; both
		// conditions must hold.
		if (model.isPageEditable() && eventContext.getSelection().getFormatterFactory().insertLink(eventContext).isEnabled()) {
			return true;
		}
		return false;
	}

	public static <T extends CommonEventContextWithParts> void execute(@NotNull final CommonModel<T> model) {
		model.executeInContext().withFocus(new RunnableInContext<T>() {
			@Override
			public void run(@NotNull final T context) {
				// prepare registers no parts and always returns true.
				model.getCommandStack().executeCommand(new CommonCommand() {
					@Override
					public boolean prepare(@NotNull final CommonPrepareCommandTransaction transaction) {
						return true;
					}

					@Override
					public void execute(@NotNull final CommonCommandTransaction transaction) {
						// The action is built from the transaction's event context, not from the
						// context passed to run.
						transaction.getEventContext().getSelection().getFormatterFactory().insertLink(transaction.getEventContext()).execute(false);
					}
				});
			}
		});
	}
}
