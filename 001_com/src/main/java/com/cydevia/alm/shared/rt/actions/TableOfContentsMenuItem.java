/*
 * Adds an "insert table of contents" entry to a toolbar menu and runs the editor-specific insert
 * action when it is chosen. The base constructor builds the localized, iconed menu item, wires its
 * selection to the abstract execute and registers it with the target menu; the nested DLE and RPE
 * subclasses supply the action and the update logic.
 */
package com.cydevia.alm.shared.rt.actions;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.dle.DleEventContext;
import com.cydevia.alm.shared.dle.DleModel;
import com.cydevia.alm.shared.rpe.RpeEventContext;
import com.cydevia.alm.shared.rpe.RpeModel;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.parts.CommonModel;
import com.cydevia.alm.shared.rt.toolbar.RichTextToolbarMenuItem;
import com.cydevia.alm.shared.widget.button.SharedMenuItem;
import com.cydevia.alm.shared.widget.button.WithMenu;

import org.jetbrains.annotations.NotNull;

public abstract class TableOfContentsMenuItem<C extends CommonEventContextWithParts> implements RichTextToolbarMenuItem<C> {

	public static class DleTableOfContentsMenuItem extends TableOfContentsMenuItem<DleEventContext> {

		public DleTableOfContentsMenuItem(@NotNull DleModel model, @NotNull WithMenu target) {
			super(model, target);
		}

		@Override
		public void update(@NotNull DleEventContext eventContext) {
			// The enabled state follows whether the selection's formatter factory allows a table
			// of contents for this event context.
			item.setEnabled(isEnabled(eventContext));
		}

		private boolean isEnabled(@NotNull DleEventContext eventContext) {
			return eventContext.getSelection().getFormatterFactory().insertTableOfContent(eventContext).isEnabled();
		}

		@Override
		protected void execute() {
			// Each selection creates a new action bound to the model.
			new AbstractInsertTocAction.DleInsertTocAction(model).execute(true);
		}

	}

	public static class RpeTableOfContentsMenuItem extends TableOfContentsMenuItem<RpeEventContext> {

		public RpeTableOfContentsMenuItem(@NotNull RpeModel model, @NotNull WithMenu target) {
			super(model, target);
		}

		@Override
		public void update(@NotNull RpeEventContext eventContext) {
		}

		@Override
		protected void execute() {
			new AbstractInsertTocAction.RpeInsertTocAction(model).execute(true);
		}

	}

	@NotNull
	protected final CommonModel<C> model;
	@NotNull
	protected final SharedMenuItem item;

	/**
	 * The item is added to target during construction, so creating the object is enough to add the
	 * entry; execute runs only later, from the selection handler.
	 */
	protected TableOfContentsMenuItem(@NotNull CommonModel<C> model, @NotNull WithMenu target) {
		this.model = model;
		UiContext context = model.getUiContext();
		this.item = context.create().button().menuItem(context.localization().getString("richtext.toolbar.insert.tableOfContents.label")) //$NON-NLS-1$
				.setTooltip(context.localization().getString("richtext.toolbar.insert.tableOfContents.tooltip")) //$NON-NLS-1$
				.setIcon("/cydevia/ria/images/dle/insert/table_of_contents.png") //$NON-NLS-1$
				.setSelectionHandler(new Runnable() {
					@Override
					public void run() {
						execute();
					}
				});
		target.addMenuItem(item);
	}

	protected abstract void execute();

}
