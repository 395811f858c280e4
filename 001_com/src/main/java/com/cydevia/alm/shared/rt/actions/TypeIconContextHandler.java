/*
 * Opens a context popup menu when the user clicks a work item type icon, heading icon or wiki
 * block icon in the document editor. handle resolves the clicked node to its DlePart, and show
 * asks that part's type icon helper to build the menu, passing this object as the
 * ContextMenuBuilder so the helper calls back addMenuItem, getUiContext, getPageModel and
 * getCloseCallback. The popup opens only if the helper added at least one item.
 */
package com.cydevia.alm.shared.rt.actions;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.dle.DleContentModel;
import com.cydevia.alm.shared.dle.DleEventContext;
import com.cydevia.alm.shared.dle.parts.DlePart;
import com.cydevia.alm.shared.dle.parts.impl.ContextMenuBuilder;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.rt.events.AbstractEvent;
import com.cydevia.alm.shared.rt.parts.impl.fields.WorkItemIconContainer;
import com.cydevia.alm.shared.rt.parts.impl.readonly.WikiBlockPart;
import com.cydevia.alm.shared.widget.button.SharedMenuItem;
import com.cydevia.alm.shared.widget.composite.SharedPopupPanel;
import com.cydevia.alm.shared.widget.input.SharedRichTextArea;
import com.cydevia.alm.shared.widget.simple.SharedMenuBar;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeIconContextHandler implements ContextMenuBuilder {

	@SuppressWarnings("nls")
	public static final @NotNull String DEBUG_ID = "cydevia-DLE-TypeIconMenuBar-debug-id";

	private final @NotNull UiContext context;
	private final @NotNull SharedRichTextArea area;
	private final @NotNull DleContentModel model;
	private final @NotNull SharedPopupPanel popupPanel;
	private SharedMenuBar menuBar;
	/**
	 * Reset to false before each build and set by addMenuItem, so show can tell whether the helper
	 * contributed anything.
	 */
	private boolean hasSomeItems;

	public TypeIconContextHandler(@NotNull UiContext context, @NotNull SharedRichTextArea area, @NotNull DleContentModel dlePageModel) {
		super();
		this.context = context;
		this.area = area;
		this.model = dlePageModel;
		this.popupPanel = context.create().composite().popupPanel().setStylePrimaryName("cydevia-dle-TypeIconContextPopup"); //$NON-NLS-1$
	}

	public void onScroll() {
		if (popupPanel.isShown()) {
			popupPanel.hide();
		}
	}

	public static boolean isContextIcon(@Nullable HtmlNode target) {
		return (target != null && (WorkItemIconContainer.isTypeIcon(target) || WorkItemIconContainer.isHeadingIcon(target) || WikiBlockPart.isIcon(target)));
	}

	public void handle(@NotNull AbstractEvent<DleEventContext> event) {
		// A click while the popup is open only closes it, even if it lands on another icon.
		if (popupPanel.isShown()) {
			popupPanel.hide();
			return;
		}
		final HtmlNode target = event.getTarget();
		if (isContextIcon(target)) {
			DleEventContext eventContext = event.getEventContext();
			DlePart part = eventContext.getParts().getPartFor(target);
			// Icons with no owning part are ignored.
			if (part != null) {
				HtmlElement element = target.asElement();
				show(element, part);
			}
		}
	}

	private void show(@NotNull HtmlElement target, @NotNull DlePart part) {
		menuBar = context.create().simple().menuBar(true);
		menuBar.ensureDebugId(DEBUG_ID);
		menuBar.setStylePrimaryName("cydevia-MenuButton-Menu");

		hasSomeItems = false;
		// The menu bar must exist before this call, since the helper adds items to it through
		// addMenuItem.
		part.getTypeIconHelper().createContextMenu(this);

		if (hasSomeItems) {
			popupPanel.setContent(menuBar);

			popupPanel.setOffsetArea(area);
			// Placed relative to the clicked icon element, offset 9 and 5, within the text area.
			popupPanel.setOffsetPoint(9, 5);
			popupPanel.addAutoHidePartner(menuBar);
			popupPanel.showRelativeTo(target);
		}
	}

	@Override
	public @NotNull UiContext getUiContext() {
		return context;
	}

	@Override
	public @NotNull DleContentModel getPageModel() {
		return model;
	}

	@Override
	public @NotNull Runnable getCloseCallback() {
		return new Runnable() {

			@Override
			public void run() {
				popupPanel.hide();
			}

		};
	}

	@Override
	public void addMenuItem(@NotNull final SharedMenuItem item) {
		// Relies on show having created menuBar before the helper starts adding items.
		hasSomeItems = true;
		menuBar.addMenuItem(item);
	}

}
