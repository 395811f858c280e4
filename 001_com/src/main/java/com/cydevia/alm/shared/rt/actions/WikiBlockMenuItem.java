/*
 * Adds an "insert wiki content" entry to a document editor toolbar menu, enables it according to
 * the current selection and inserts a wiki block when it is chosen.
 */
package com.cydevia.alm.shared.rt.actions;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.dle.DleEventContext;
import com.cydevia.alm.shared.dle.DleModel;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.toolbar.RichTextToolbarMenuItem;
import com.cydevia.alm.shared.widget.button.SharedMenuItem;
import com.cydevia.alm.shared.widget.button.WithMenu;

import org.jetbrains.annotations.NotNull;

public class WikiBlockMenuItem implements RichTextToolbarMenuItem<DleEventContext> {

	@NotNull
	private final DleModel model;
	@NotNull
	private final UiContext context;
	@NotNull
	private final SharedMenuItem item;

	public WikiBlockMenuItem(@NotNull DleModel model, @NotNull UiContext context, @NotNull WithMenu target) {
		this.model = model;
		this.context = context;
		// The item gets a localized label, tooltip and icon, and its selection handler calls
		// execute; registering it with target here means construction alone adds the entry.
		this.item = context.create().button().menuItem(context.localization().getString("richtext.toolbar.insert.wikiContent.label")) //$NON-NLS-1$
				.setTooltip(context.localization().getString("richtext.toolbar.insert.wikiContent.tooltip")) //$NON-NLS-1$
				.setIcon("/cydevia/ria/images/dle/insert/wiki_content.png") //$NON-NLS-1$
				.setSelectionHandler(new Runnable() {
					@Override
					public void run() {
						execute();
					}
				});
		target.addMenuItem(item);
	}

	@Override
	public void update(@NotNull DleEventContext eventContext) {
		// Enabled only when the selection's formatter factory reports that a wiki block can be
		// inserted for this event context.
		item.setEnabled(isEnabled(eventContext));
	}

	private boolean isEnabled(@NotNull CommonEventContextWithParts eventContext) {
		return eventContext.getSelection().getFormatterFactory().insertWikiBlock(eventContext).isEnabled();
	}

	private void execute() {
		new DleInsertWikiBlockAction(model, context).execute(true);
	}

}
