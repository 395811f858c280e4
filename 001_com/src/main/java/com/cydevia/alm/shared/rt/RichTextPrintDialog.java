package com.cydevia.alm.shared.rt;

import com.cydevia.alm.shared.PrintDialog;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanelBackground;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanelStyle;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class shows the print dialog with the printable content
 */
public final class RichTextPrintDialog extends PrintDialog {

	@NotNull
	private final SharedRpcAwarePanel rpcPanel;

	/**
	 * Creates a dialog for printing the provided content.
	 * 
	 * @param model
	 *            the print model containing the content to be printed
	 * @param context
	 *            the UI context
	 */
	public RichTextPrintDialog(@NotNull RichTextPrintableModel model, @NotNull UiContext context) {
		// The frame and grid used below come from the superclass constructor, so it must run
		// first.
		super(context, model.getUrl(), model.isSynchronous());

		this.rpcPanel = context.create().composite().rpcAwarePanel()
				.setPanelStyle(SharedRpcAwarePanelStyle.Normal).setPanelBackground(SharedRpcAwarePanelBackground.White);
		rpcPanel.setContent(mainGrid);
		dialog.setContent(rpcPanel.setStylePrimaryName("cydevia-dle-printDialog-rpc"));

		// The model is initialized on the server first; the frame is created only when that call
		// succeeds, and printing waits for the frame's load event.
		context.service().universalService().initialize(model, new RPCWidgetCallback<RichTextPrintableModel>(null, rpcPanel, true) {

			@Override
			public void callback(final RichTextPrintableModel result) {
				initFrame();
				frame.addOnLoadHandler(new SharedEventHandler() {

					@Override
					public void handle(@Nullable SharedEvent event) {
						// The server-returned model is passed for both parameters, so the model
						// and result are the same object.
						handlePrint(result, context, result);

					}
				});
			}

		});
	}

	private void handlePrint(@NotNull final RichTextPrintableModel model, @NotNull UiContext context,
			@NotNull final RichTextPrintableModel result) {
		// Non-synchronous models are only shown; printing then has to be started from the shown
		// content.
		model.showIn(frame);
		if (model.isSynchronous()) {
			// print after a short delay
			context.browserProxy().scheduleTimeout(500, new Runnable() {

				@Override
				public void run() {
					frame.print();
				}

			});
		}
	}

	/**
	 * Shows the dialog
	 */
	public void show() {
		dialog.show(rpcPanel);
	}

}
