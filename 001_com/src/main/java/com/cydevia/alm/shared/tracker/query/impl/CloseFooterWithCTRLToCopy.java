/*
 * Builds a footer bar with a close button and a label that says the platform's Ctrl key copies.
 * The label can briefly switch to a success message.
 */
package com.cydevia.alm.shared.tracker.query.impl;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.simple.SharedLabel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CloseFooterWithCTRLToCopy {
	@NotNull private final UiContext context;
	@NotNull private final Runnable closeCallback;
	
	private SharedLabel copyLabel;
	
	/**
	 * closeCallback runs on every click of the close button.
	 */
	protected CloseFooterWithCTRLToCopy(@NotNull UiContext context, @NotNull Runnable closeCallback){
		this.context = context;
		this.closeCallback = closeCallback;
	}
	
	@NotNull
	public SharedPanel create(){
		SharedPanel panel = context
				.create()
				.composite()
				.horizontalPanel()
				.setStylePrimaryName("cydevia-BubblePanel-EditPanel-Bottom")
					.verticalAlignment()
						.middle();
		
		SharedButton closeButton = createCloseButton();
		
		panel.add(closeButton);
		// The close button is given a size of 100%, so it takes the row's free width beside the
		// copy label.
		panel.setSize(closeButton, "100%");
		// Both strings take the platform's Ctrl label as an argument, so the text names the key as
		// it is labelled on the current platform.
		String label = context.localization().getString("bubblePanel.ctrlToCopy.label", context.localization().getPlatformCtrlLabel());
		String tooltip = context.localization().getString("bubblePanel.ctrlToCopy.tooltip", context.localization().getPlatformCtrlLabel());
		copyLabel = context
				.create()
				.simple()
				.label(label)
				.setTitle(tooltip)
		        .setStylePrimaryName("cydevia-BubblePanel-CTRLToCopy")
		        ;
		
		
		panel.add(copyLabel);
		
		return panel;
	}
	@NotNull
	private SharedButton createCloseButton() {
		String label = context.localization().getString("bubblePanel.Close.label");
		SharedButton closeButton = context.create()
				.button()
				.plain()
				.setIcon("/cydevia/ria/images/bubble_panel/crossBlack.png")
				.setLabel(label)
				.setStylePrimaryName("cydevia-BubblePanel-EditPanel-Close")
				.addClickHandler(new SharedEventHandler() {
					
					@Override
					public void handle(@Nullable SharedEvent event) {
						closeCallback.run();
					}
				});
		return closeButton;
	}
	
	/**
	 * Does nothing until create has built the label. Otherwise it shows the success text with the
	 * "success" dependent style, then restores the original text and style after the 2000 timeout
	 * given to scheduleTimeout. Each call schedules its own restore.
	 */
	public void executeCopyAnimation(){
		if(copyLabel == null){
			return;
		}
		copyLabel.setLabel(context.localization().getString("bubblePanel.ctrlToCopy.success"));
		copyLabel.addStyleDependentName("success");
		
		
		context.browserProxy().scheduleTimeout(2000, new Runnable() {
			
			@Override
			public void run() {
				copyLabel.setLabel(context.localization().getString("bubblePanel.ctrlToCopy.label", context.localization().getPlatformCtrlLabel()));
				copyLabel.removeStyleDependentName("success");
				
			}
		});
	}
	
}
