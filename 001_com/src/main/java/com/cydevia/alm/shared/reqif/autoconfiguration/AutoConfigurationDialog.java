/*
 * Drives the automatic configuration dialog: it first shows the defaults page, and its submit
 * button moves to the details page and then runs the apply step. The first click builds the
 * details view from the enabled default parts, swaps the dialog content, sizes the scroll area and
 * relabels the button to OK. Later clicks apply every part's model change and close the dialog
 * once all have finished. Whether autoConfigurationDetailsView is null is what tells the two steps
 * apart.
 */
package com.cydevia.alm.shared.reqif.autoconfiguration;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.reqif.SpecificationConfigurationsData;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedDialog;
import com.cydevia.alm.ui.client.rpc.RPCCallback;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AutoConfigurationDialog {
	
	@NotNull
	private final UiContext context;
	
	@NotNull
	private SharedDialog dialog;
	
	@NotNull
	private AutoConfigurationDefaultsView autoConfigurationDefaultView;
	
	@Nullable
	private AutoConfigurationDetailsView autoConfigurationDetailsView;
	
	public AutoConfigurationDialog(@NotNull UiContext context, @NotNull SpecificationConfigurationsData configurationsData) {
		this.context = context;
		//@formatter:off
		dialog = context
				.create()
				.composite()
				.dialog()
				.title(context.localization().getString("dialog.reqif.autoConfigureDialog.title"))
				.setResizeable(false)
				.setWidth(600)
				.addStyleName("cydevia-reqif-autoConfigurationDialog");
		//@formatter:on
		autoConfigurationDefaultView = new AutoConfigurationDefaultsView(context, configurationsData);
		dialog.setContent(autoConfigurationDefaultView.getContent());
		
		addButtons();
	}
	
	private void addButtons() {
		createSubmitButton();
		createCancelButton();
	}
	
	private void createCancelButton() {
		dialog.addButton(context.localization().getString("definition.cancel"), true);
	}
	
	private void createSubmitButton() {
		//@formatter:off
		final SharedButton submitButton = dialog.addButton(context.localization().getString("definition.next"), false);
		//@formatter:on
		
		submitButton.addClickHandler(new SharedEventHandler() {
			@Override
			public void handle(@Nullable SharedEvent event) {
				//@formatter:off
				if (autoConfigurationDetailsView == null) {
				// The details view is created once; its parts come from the defaults page
				// checkboxes as they stand at this click.
				autoConfigurationDetailsView = AutoConfigurationDetailsView.createView(context, autoConfigurationDefaultView.getDetailParts());
				dialog.setContent(ObjectUtils.notNull(autoConfigurationDetailsView).getContent());
				int clientHeight = dialog.getClientHeight();
				int headHeight = 148;
				// Must follow getContent, which creates the scroll panel; e.g. a client height of
				// 548 gives the scroll area 400 after subtracting 148.
				ObjectUtils.notNull(autoConfigurationDetailsView).setHeight(clientHeight - headHeight);
				submitButton.setLabel(context.localization().getString("definition.ok"));
				dialog.center();
				} else {
					// The dialog closes only from this callback, after every part's model change
					// has completed.
					ObjectUtils.notNull(autoConfigurationDetailsView).changeModel(new RPCCallback<Void>() {

							@Override
							public void callback(Void result) {
								dialog.close();
							}
							
					});
				}
				//@formatter:on
			}
		});
	}
	
	public void show() {
		dialog.show(null);
	}
}
