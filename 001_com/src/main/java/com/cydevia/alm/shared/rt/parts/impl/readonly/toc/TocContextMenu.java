/*
 * Builds the context menu of a document editor TOC part, with an update entry added before the
 * read-only base entries. Choosing it rebuilds the tree from all current parts, using numbering
 * settings from the document properties sidebar. It then rerenders the part, refreshes the TOC
 * sidebar and restores the caret if it lay inside the TOC.
 */
package com.cydevia.alm.shared.rt.parts.impl.readonly.toc;

import com.cydevia.alm.shared.dle.DleEventContext;
import com.cydevia.alm.shared.dle.parts.impl.ContextMenuBuilder;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.parts.PartVisitable;
import com.cydevia.alm.shared.rt.parts.PartVisitor;
import com.cydevia.alm.shared.rt.parts.impl.readonly.ReadOnlyContextMenuBase;
import com.cydevia.alm.shared.widget.button.SharedMenuItem;
import com.cydevia.alm.shared.widget.input.RunnableInContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TocContextMenu extends ReadOnlyContextMenuBase<DleTocPart> {

	public TocContextMenu(@NotNull final ContextMenuBuilder builder, @NotNull final DleTocPart part) {
		super(builder, part);
	}

	@Override
	public void create() {
		addMenuItem(createUpdateItem());
		super.create();
	}

	@Nullable
	private SharedMenuItem createUpdateItem() {
		// Read-only models get no update entry; null is passed to addMenuItem.
		if (model.isReadOnly()) {
			return null;
		}

		final String label = context.localization().getString("richtext.typeicon.update");
		return factory.menuItem(label).setTooltip(label).setSelectionHandler(new Runnable() {
			@Override
			public void run() {
				handleUpdate();
			}
		});
	}

	private void handleUpdate() {
		// The menu is hidden before the rebuild runs in a focused editor context.
		hideMenu();
		this.model.executeInContext().withFocus(new RunnableInContext<DleEventContext>() {
			@Override
			public void run(@NotNull final DleEventContext context) {
				final DleTocPart part = getPart(context);

				final HtmlRange range = context.getSelection().getRange();
				// Checked before update replaces the element content, because the old range would
				// afterwards point into removed nodes.
				final boolean updateOfSelectionIsRequired = (range != null)
						&& (HtmlRange.createForNode(part.getElement()).intersect(range) != null);

				final DleTocPart.ClientDleTocContext tocContext = new DleTocPart.ClientDleTocContext(context.getUiContext().localization(),
						model.getDleModel()
								.getSidebarModel()
								.getDocumentPropertiesSidebar());

				part.update(context.getUiContext(), model.getDleModel().getDocumentReference(),
						TocTree.createTree(new PartVisitable() {
							@Override
							public void visit(@NotNull final PartVisitor visitor) {
								context.visitAllParts(visitor);
							}
						}, tocContext));

				DleTocPart.updateSidebar(model.getDleModel());

				if (updateOfSelectionIsRequired) {
					// The caret collapses to the end of the rebuilt TOC instead of being lost.
					context.setHtmlRange(HtmlRange.endOf(part.getElement()).collapsed());
				}
			}
		});
	}
}
