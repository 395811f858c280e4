/*
 * Modal confirmation dialog that asks whether to apply or discard unsaved page-parameter changes.
 * The constructor builds the whole dialog, and show only displays it against a reference widget.
 * Subclasses override the applyChanges and cancelChanges hooks, which are empty by default, and
 * each button runs its hook and then closes the dialog.
 */
package com.cydevia.alm.shared.rpe.sidebar.pp;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedDialog;
import com.cydevia.alm.shared.widget.simple.SharedLabel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class RpePageParametersCloseConfirmationDialog {
	@NotNull
	private final UiContext context;
	private SharedDialog dialog;

	public RpePageParametersCloseConfirmationDialog(@NotNull UiContext context) {
		this.context = context;
		// Width 300, modal and not resizable, so the user must pick a button before going back to
		// the editor.
		dialog = context.create().composite().dialog()
				.title(context.localization().getString("richpages.parameters.closeConfirmationDialog.title"))
				.setWidth(300)
				.setModal(true)
				.setResizeable(false);

		SharedLabel label = context.create().simple().label(context.localization().getString("richpages.parameters.closeConfirmationDialog.text"));
		dialog.setContent(label);

		createApplyButton();
		createCancelAndCloseButton();
	}

	private void createApplyButton() {
		dialog.addGreenButton(context.localization().getString("richpages.parameters.closeConfirmationDialog.apply"), false).addClickHandler(new SharedEventHandler() {
			@Override
			public void handle(@Nullable SharedEvent event) {
				// The hook runs before the dialog closes, so whatever the subclass does in it
				// happens while the dialog is still open.
				applyChanges();
				dialog.close();
			}
		});
	}

	/**
	 * The second button discards pending edits through cancelChanges rather than only dismissing
	 * the dialog.
	 */
	private void createCancelAndCloseButton() {
		dialog.addButton(context.localization().getString("richpages.parameters.closeConfirmationDialog.cancel"), false).addClickHandler(new SharedEventHandler() {
			@Override
			public void handle(@Nullable SharedEvent event) {
				cancelChanges();
				dialog.close();
			}
		});
	}

	public void show(@Nullable SharedWidget referenceWidget) {
		dialog.show(referenceWidget);
	}

	protected void applyChanges() {
	}

	protected void cancelChanges() {
	}
}
