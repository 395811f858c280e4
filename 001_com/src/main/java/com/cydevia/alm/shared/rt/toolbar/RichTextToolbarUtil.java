/*
 * Static factories for the toolbar's operations menu. They build a disabled menu button with an
 * icon, a localized tooltip and a popup style, plus menu items with localized labels for PDF
 * export, print and download. A helper nests sub-items under a main item.
 */
package com.cydevia.alm.shared.rt.toolbar;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.widget.button.SharedButtonFactory;
import com.cydevia.alm.shared.widget.button.SharedMenuButton;
import com.cydevia.alm.shared.widget.button.SharedMenuItem;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class RichTextToolbarUtil {
	
	@NotNull
    public static SharedMenuButton createMenuButton(@NotNull final UiContext context) {
		// The button is created disabled and stays that way until something else enables it.
		final SharedMenuButton menuButton = button(context).menuButton().withArrow();
		menuButton.setIcon("/cydevia/ria/images/dle/operations.png")
			.setTitle(context.localization().getString("richtext.toolbar.operations.tooltip"))
			.setStylePrimaryName("cydevia-dle-toolbar-ButtonWithMenu");
		
		menuButton.addStyleNameForPopupWindow("cydevia-MenuButton-Menu-PopupWithIcons");
		menuButton.setEnabled(false);
		return menuButton;
	}
	
	@NotNull
	public static SharedMenuItem createPdfExportMenuItem(@NotNull final UiContext context) {
		return button(context).menuItem(context.localization().getString("richtext.toolbar.operations.exportPDF"))
				.setIcon("/cydevia/ria/images/dle/operations/pdf.png");
	}
	
	@NotNull
	public static SharedMenuItem createPrintMenuItem(@NotNull final UiContext context) {
		return button(context).menuItem(context.localization().getString("richtext.toolbar.operations.print"))
				.setIcon("/cydevia/ria/images/dle/operations/print.png");
	}
	
	@NotNull
	public static SharedMenuItem createDownloadMenuItem(@NotNull final UiContext context) {
		return button(context).menuItem(context.localization().getString("richtext.toolbar.operations.download"))
				.setIcon("/cydevia/ria/images/actions/download.png");
	}
	
	@NotNull
	private static SharedButtonFactory button(@NotNull final UiContext context) {
        return context.create().button();
    }	
	
	/**
	 * Sub-items are attached to the main item before the main item is added to the button, and
	 * each then gets the popup-with-icons style. With an empty list, the main item is added with
	 * no children.
	 */
	public static void addSubMenu(@NotNull final SharedMenuButton button, @NotNull final SharedMenuItem mainItem, @NotNull List<SharedMenuItem> subItems) {
		for(SharedMenuItem subItem : subItems) {
			mainItem.addMenuItem(subItem);
		}
		button.addMenuItem(mainItem);
		for(SharedMenuItem subItem : subItems) {
			subItem.addStyleName("cydevia-MenuButton-Menu-PopupWithIcons");
		}
	}
}
