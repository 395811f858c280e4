/*
 * Shows a table context menu in a popup near the mouse when the user triggers it on content inside
 * a table in an editable area. handle first checks whether the popup is already open and, if so,
 * only closes it; otherwise canBeTriggered decides, and show builds a fresh menu bar with a
 * TableMenu filled from the proxy and the current selection. onScroll and update both just close
 * an open popup.
 */
package com.cydevia.alm.shared.rt.actions;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.HtmlNodeSelectorTag;
import com.cydevia.alm.shared.html.HtmlTag;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.actions.table.TableMenu;
import com.cydevia.alm.shared.rt.actions.table.TableMenuProxy;
import com.cydevia.alm.shared.util.HtmlUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.composite.SharedPopupPanel;
import com.cydevia.alm.shared.widget.input.SharedRichTextArea;
import com.cydevia.alm.shared.widget.simple.SharedMenuBar;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TableContextMenuHandler {

	@SuppressWarnings("nls")
	public static final @NotNull String DEBUG_ID = "cydevia-DLE-TableContextMenuBar-debug-id";

	private final @NotNull UiContext context;
	private final @NotNull SharedRichTextArea area;
	private final @NotNull TableMenuProxy tableMenu;
	private final @NotNull SharedPopupPanel popupPanel;
	private SharedMenuBar menuBar;

	public TableContextMenuHandler(@NotNull UiContext context, @NotNull SharedRichTextArea area, @NotNull TableMenuProxy tableMenu) {
		super();
		this.context = context;
		this.area = area;
		this.tableMenu = tableMenu;
		this.popupPanel = context.create().composite().popupPanel();
	}

	public void onScroll() {
		if (popupPanel.isShown()) {
			popupPanel.hide();
		}
	}

	/**
	 * Targets inside a link are rejected before the table check, so a link within a table cell
	 * never opens this menu.
	 */
	private boolean hasTableInParentTree(@Nullable HtmlNode target) {
		if (target == null) {
			return false;
		}
		HtmlNode link = target.findAncestor(new HtmlNodeSelectorTag(HtmlTag.a));
		if (link != null) {
			return false;
		}
		HtmlNode table = target.findAncestor(HtmlUtils.TABLE_SELECTOR);
		if (table != null) {
			return true;
		}
		return false;
	}

	/**
	 * The event's default action is prevented only when the menu is shown; a click that merely
	 * closes the popup keeps its default.
	 */
	public void handle(@Nullable HtmlNode target, @NotNull SharedEvent event, @Nullable HtmlRange selection, boolean isEditable) {
		if (popupPanel.isShown()) {
			popupPanel.hide();
			return;
		}
		if (canBeTriggered(target, event, isEditable)) {
			show(event, selection, isEditable);
			event.preventDefault();
		}
	}

	public boolean canBeTriggered(@Nullable HtmlNode target, @NotNull SharedEvent event, boolean isEditable) {
		// Holding Shift suppresses this menu and leaves the event to its default handling.
		if (isEditable && target != null && hasTableInParentTree(target) && !event.metaKeys().isShift()) {
			return true;
		}
		return false;
	}

	private void show(@NotNull SharedEvent event, @Nullable HtmlRange selection, boolean isEditable) {
		// A new menu bar replaces the previous one on every show; its close callback hides the
		// popup if it is still open.
		menuBar = context.create().simple().menuBar(true)
				.setCloseCallback(
						new Runnable() {
							@Override
							public void run() {
								if (popupPanel.isShown()) {
									popupPanel.hide();
								}
							}
						});
		menuBar.ensureDebugId(DEBUG_ID);
		menuBar.setStylePrimaryName("cydevia-MenuButton-Menu"); //$NON-NLS-1$
		final TableMenu menu = new TableMenu(context, tableMenu);
		menu.buildMenuForEditor(menuBar);
		menu.update(selection, isEditable);
		popupPanel.setContent(menuBar);

		// The popup is positioned within the text area, offset 10 horizontally and 0 vertically
		// from the mouse, with the menu bar registered as an auto-hide partner.
		popupPanel.setOffsetArea(area);
		popupPanel.addAutoHidePartner(menuBar);
		popupPanel.setOffsetPoint(10, 0);
		popupPanel.showRelativeToMouse(event);
	}

	public void update() {
		if (popupPanel.isShown()) {
			popupPanel.hide();
		}
	}
}
