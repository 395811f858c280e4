/*
 * Renders a wiki macro as one button that starts or stops the scheduler, with a message box below
 * it. render sets the schedulerRunning flag from the macro's SchedulerMacroData and enables the
 * button only with modify permission. Each click asks the server for the opposite state. The RPC
 * callback then replaces the flag with the server's answer, shows the returned message and
 * relabels the button. Each assignment to schedulerRunning is followed by updateButtonLabel, so
 * the label tracks the flag.
 */
package com.cydevia.alm.ui.shared.wiki.scheduler;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.alm.ui.client.wiki.WikiDataService;
import com.cydevia.alm.ui.client.wiki.WikiDataServiceAsync;
import com.cydevia.alm.ui.shared.wiki.WikiResultData;
import com.cydevia.portal.shared.wiki.DefaultWikiMacroRenderer;
import com.cydevia.portal.shared.wiki.WikiMacro;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.HTMLTextWidget;
import com.cydevia.reina.web.js.widgets.JButton;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;

public class WMRSchedulerStartStop extends DefaultWikiMacroRenderer {

	/**
	 * Async proxy for the wiki data service, passed through CydeviaRPCRB.setTo before any call is
	 * made on it.
	 */
	private WikiDataServiceAsync service = (WikiDataServiceAsync) CydeviaRPCRB.setTo((GWT.create(WikiDataService.class)));
	/**
	 * Created once in the constructor and reused on every render; only its label and enabled state
	 * change afterwards.
	 */
	private JButton button;
	/**
	 * Last known scheduler state, set by render from the macro data and by the RPC callback from
	 * the server reply; the click handler sends its negation.
	 */
	private boolean schedulerRunning;
	/**
	 * No content is set until the first start/stop reply arrives; then it holds that reply's
	 * message text.
	 */
	private HTMLContainer messageBox = new HTMLContainer();

	
	public WMRSchedulerStartStop() {
		// The start label is only a placeholder until render calls updateButtonLabel with the real
		// state.
		button = new JButton(
				Localization.getString("administration.scheduler.button.startScheduler"), null, 
				Localization.getString("administration.scheduler.button.startStopSched.tooltip"), 
				new IJSEventHandler() {
			
			@Override
			public void handleEvent(Event event, Node target) {
				
				// Sends the negated cached state: true (start) when schedulerRunning is false,
				// false (stop) when it is true. The flag itself changes only when the reply
				// arrives.
				service.startStopScheduler(!schedulerRunning, new RPCRegisteredCallback<WikiResultData>() {
					
					@Override
					public void callback(WikiResultData result) {
						// The reply's resultData must be a SchedulerMacroData, or this cast fails.
						SchedulerMacroData data = (SchedulerMacroData)result.resultData;
						schedulerRunning = data.running;
						messageBox.setContent(new HTMLTextWidget(result.message));
						updateButtonLabel();
					}
				});
			}
		}, true, null);
		
		messageBox.setStyles("font-weight: bold;height: 14px;");
	}
	
	@Override
	public void render(IHTMLBuilder builder, WikiMacro macro) {
		SchedulerMacroData data = (SchedulerMacroData)macro.data;
		// Without macro data a plain error text is written instead, and neither widget is
		// registered or rendered.
		if(data == null) {
			builder.appendText("Scheduler: data null");
			return;
		}
		schedulerRunning = data.running;
		updateButtonLabel();
		// Without modify permission the button renders disabled.
		button.setEnabled(data.hasModifyPermission);
		
		builder.getParentWidget().registerChild(button);
		button.render(builder);
		builder.appendHTML("<br/>");
		
		builder.getParentWidget().registerChild(messageBox);
		messageBox.render(builder);
		
	}

	private void updateButtonLabel() {
		if (schedulerRunning) {
			button.setLabel(Localization.getString("administration.scheduler.button.stopScheduler"));
		} else {
			button.setLabel(Localization.getString("administration.scheduler.button.startScheduler"));
		}
	}

}
