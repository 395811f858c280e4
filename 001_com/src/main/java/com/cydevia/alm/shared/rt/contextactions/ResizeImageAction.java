/*
 * Opens a modal image size dialog that drives the given resizer, with an optional fit-to-width
 * button. The dialog is registered with the top-level window while it is open. Closing it from the
 * dialog frame runs the page's cancel callback, which unregisters, closes and forgets the dialog.
 */
package com.cydevia.alm.shared.rt.contextactions;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.rt.CommonEventContextBase;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.widgets.JWindow;
import com.cydevia.reina.web.js.widgets.dialogs.Dialog;
import com.cydevia.reina.web.js.widgets.editors.JSImageSizeDialogPage;
import com.cydevia.reina.web.shared.localization.Localization;

import org.jetbrains.annotations.NotNull;

class ResizeImageAction<T extends CommonEventContextBase<T>> extends AbstractElementAction {

	/**
	 * Holds the open dialog, or null when none is open or the last one finished through the page
	 * callback.
	 */
	private Dialog<JSImageSizeDialogPage> imageResizeDialog;
	@NotNull
	private UiContext context;
	@NotNull
	private JSImageSizeDialogPage.ImageResizer resizer;
	private boolean addFitToWidthButton;

	public ResizeImageAction(@NotNull UiContext context, @NotNull JSImageSizeDialogPage.ImageResizer resizer, boolean addFitToWidthButton) {
		this.context = context;
		this.resizer = resizer;
		this.addFitToWidthButton = addFitToWidthButton;
	}

	@Override
	@NotNull
	public String getLabel() {
		return context.localization().getString("richtext.objectActions.image.resize");
	}

	@Override
	public void execute(@NotNull ElementActionsProvider.ElementActionContext actionContext) {
		// Unregisters a dialog that is still referenced before a new one replaces it.
		if (imageResizeDialog != null) {
			JWindow.getTopLevelWindow().unRegisterChild(imageResizeDialog);
		}

		final JSImageSizeDialogPage page = new JSImageSizeDialogPage(addFitToWidthButton, resizer, new IJSCallback() {

			// Finish callback passed to the page: unregisters the dialog, closes it and clears the
			// field, so the next execute starts fresh.
			@Override
			public void callBack() {
				JWindow.getTopLevelWindow().unRegisterChild(imageResizeDialog);
				imageResizeDialog.close();
				imageResizeDialog = null;
			}
		});
		imageResizeDialog = new Dialog<JSImageSizeDialogPage>(page, Localization.getString("dialog.resizeimage.title"), true);
		imageResizeDialog.setWidth(250);
		imageResizeDialog.setHeight(300);
		JWindow.getTopLevelWindow().registerChild(imageResizeDialog);

		// Routes the dialog's own close through the page's cancel callback, so both ways of
		// closing share one path.
		imageResizeDialog.setCloseCallback(new IJSCallback() {

			@Override
			public void callBack() {
				page.getCancelCallBack().callBack();
			}
		});
		imageResizeDialog.show();
	}
}
