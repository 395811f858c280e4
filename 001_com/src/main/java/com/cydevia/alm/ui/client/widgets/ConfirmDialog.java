/*
 * Shows a confirm or warning dialog with a "don't show again" checkbox, and remembers dialogs the
 * user suppressed as the "hideDialogs" array in UICustomizationManager. All three public entry
 * points go through showDialog; warning simply omits the cancel button. If the key is already
 * stored, no dialog appears and the OK callback runs at once. Clicking the green button with the
 * checkbox ticked adds the key and writes the whole set back, so later calls with that key skip
 * the dialog.
 */
package com.cydevia.alm.ui.client.widgets;

import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.cydevia.portal.js.UICustomizationManager;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.LinkedHashSet;

import org.jetbrains.annotations.Nullable;

/**
 * The dialog for providing user with the option (by clicking on checkbox) to not display dialog on next occurrences.
 */
public class ConfirmDialog {

	public static void confirm(String title, String message, String buttonLabel, String key, IJSCallback okCallback) {
		confirm(title, message, buttonLabel, key, okCallback, null);
	}

	public static void warning(String title, String message, String buttonLabel, String key, @Nullable IJSCallback okCallback) {
		showDialog(title, message, buttonLabel, key, okCallback, null, false);
	}

	public static void confirm(String title, String message, String buttonLabel, String key, IJSCallback okCallback, IJSCallback cancelCallback) {
		showDialog(title, message, buttonLabel, key, okCallback, cancelCallback, true);
	}

	private static void showDialog(String title, String message, String buttonLabel, String key,
			@Nullable final IJSCallback okCallback, IJSCallback cancelCallback, boolean showCancelButton) {

		// A null result means nothing has been stored yet, so an empty set is used; the
		// LinkedHashSet keeps the stored order and drops duplicate keys.
		ArrayList<String> tmpHideDialogs = UICustomizationManager.getArrayData("hideDialogs");
		final LinkedHashSet<String> hideDialogs;
		if (tmpHideDialogs == null) {
			hideDialogs = new LinkedHashSet<String>();
		} else {
			hideDialogs = new LinkedHashSet<String>(tmpHideDialogs);
		}

		// A suppressed dialog behaves as if OK were clicked; cancelCallback is not called in this
		// case.
		if (hideDialogs.contains(key)) {
			if (okCallback != null) {
				okCallback.callBack();
			}
			return;
		}

		final CheckBox checkbox = new CheckBox(Localization.getString("form.message.save.confirm.dontShowAgain.label"));
		checkbox.setStylePrimaryName("cydevia-EasyDialog-checkbox");
		VerticalPanel panel = new VerticalPanel();
		panel.setStylePrimaryName("cydevia-EasyDialog-confirm");
		panel.add(checkbox);
		final EasyDialog.Dialog dialog = EasyDialog.custom()
				.title(title)
				.text(message)
				.widget(panel);

		// The checkbox is read at click time, so only a tick present when OK is pressed records
		// the key.
		final IJSCallback checkboxCallback = new IJSCallback() {

			@Override
			public void callBack() {
				if (checkbox.getValue()) {
					addToHideDialog(hideDialogs, key);
				}
				dialog.hide();
				if (okCallback != null) {
					okCallback.callBack();
				}
			}
		};
		// Because autoClose is true, EasyDialog runs its own close handling before invoking
		// checkboxCallback.
		dialog.buttonGreen(buttonLabel, null, checkboxCallback, true);
		if (showCancelButton) {
			// cancelCallback may be null (the five-argument confirm passes null); EasyDialog then
			// just closes the dialog.
			dialog.button(Localization.getString("dialog.freezeUnfreeze.button.cancel.label"), null, cancelCallback, true);
		}
		dialog.show();

	}

	/**
	 * Writes the full set back as a new list, replacing the stored array; adding a key that is
	 * already present changes nothing in the stored data.
	 */
	private static void addToHideDialog(LinkedHashSet<String> hideDialogs, String key) {
		if (hideDialogs == null) {
			hideDialogs = new LinkedHashSet<String>();
		}
		hideDialogs.add(key);
		UICustomizationManager.setData("hideDialogs", new ArrayList<String>(hideDialogs));
	}
}
