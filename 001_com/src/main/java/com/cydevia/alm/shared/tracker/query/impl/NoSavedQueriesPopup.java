/*
 * Builds a popup menu tied to the saved queries button, with a single convert-to-text item.
 * Choosing the item hides the popup and then runs the given handler.
 */
package com.cydevia.alm.shared.tracker.query.impl;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedPopupPanel;
import com.cydevia.alm.shared.widget.simple.SharedMenuBar;

import org.jetbrains.annotations.NotNull;

public class NoSavedQueriesPopup {
	@NotNull
	private final SharedPopupPanel menuPopup;

	public NoSavedQueriesPopup(@NotNull UiContext context,
			@NotNull SharedButton savedQueriesButton,
			@NotNull final Runnable handler) {
		// The button is registered as an auto-hide partner, so clicks on it are not treated as
		// clicks outside the popup.
		this.menuPopup = context.create().composite().popupPanel()
				.addAutoHidePartner(savedQueriesButton)
				.setStylePrimaryName("cydevia-MenuButton-Menu-Popup");
		SharedMenuBar menuBar = context.create().simple().menuBar(true)
				.setStylePrimaryName("cydevia-MenuButton-Menu");
		menuBar.addMenuItem(context
				.create()
				.button()
				.menuItem(
						context.localization().getString(
								"bubblePanel.savedQueries.convertToText"))
				.setSelectionHandler(new Runnable() {
					@Override
					public void run() {
						menuPopup.hide();
						handler.run();
					}
				}));
		this.menuPopup.setContent(menuBar);
	}

	/**
	 * The popup is not shown here; the caller positions and shows it.
	 */
	@NotNull
	public SharedPopupPanel getPopupPanel() {
		return this.menuPopup;
	}
}
