/*
 * Shows an info window that tells the user how to open a live document in Word or Excel. The
 * message text depends on the browser, and the document URL is inserted into it. The constructor
 * builds the message content. getButtons lays out the close button and, outside Chrome, a copy-URL
 * button. That button calls handleUrl, which tries to copy the URL and alerts the user when the
 * copy is refused.
 */
package com.cydevia.portal.js.widgets;

import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.java2js.js.client.widgets.InfoWindow;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.ClipboardTool;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.HTMLContainer;
import com.cydevia.reina.web.js.widgets.HTMLJsWidget;
import com.cydevia.reina.web.js.widgets.HTMLSimpleContainer;
import com.cydevia.reina.web.js.widgets.JButton;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;

public class LivedocInfoWindow extends InfoWindow {
	
	/**
	 * Set once in the constructor. The same URL is inserted into the message and copied by the
	 * copy button.
	 */
	private String urlForClipboard;
	/**
	 * Stays null in Chrome, because the constructor creates it only for other browsers; getButtons
	 * then leaves out the second cell.
	 */
	private JButton urlButton;
	
	public LivedocInfoWindow(String urlForClipboard, boolean word) {
		this.urlForClipboard = urlForClipboard;

		if (!JSUtil.isChrome) {
			String label = Localization.getString("form.workitem.button.livedoc.copyURLToClipboard.label");
			String tooltip = Localization.getString("form.workitem.button.livedoc.copyURLToClipboard.tooltip");
			urlButton = new JButton(label, null, tooltip, new IJSEventHandler() {
				
				@Override
				public void handleEvent(Event event, Node target) {
					handleUrl();
				}
			}, false, null);
		}
		
		HTMLContainer content = new HTMLContainer();
		// word true picks the Word name and false picks the Excel name, for example false gives
		// the definition.msExcel string.
		String applicationName = word ? Localization.getString("definition.msWord"): Localization.getString("definition.msExcel");
		// Three browser cases (IE, Firefox, any other), and each message key receives the
		// application name and the URL as its two arguments.
		String text;
		if (JSUtil.isMSIE) {
			text = Localization.getString("form.workitem.message.msOfficeNeeded", applicationName, urlForClipboard);
		} else if (JSUtil.isFF) {
			text = Localization.getString("form.workitem.message.open2010LiveDocNotSupportedFF", applicationName, urlForClipboard);
		} else {
			text = Localization.getString("form.workitem.message.open2010LiveDocNotSupported", applicationName, urlForClipboard);
		}
		content.setHTMLContent(text);
		setInfoContent(content);
	}

	@Override
	public HTMLJsWidget getButtons() {
		final HTMLContainer cont = new HTMLSimpleContainer();
		IHTMLJsBuilder builder = new HTMLBuilder();
		
		// Builds a one-row table: the close button goes in the first cell and the copy button,
		// when it exists, in a second cell. Each rendered button is also registered as a child of
		// the returned container.
		builder.appendTable("0", "2", null, null);
		builder.appendHTML("<tr><td>");
		closeButton.render(builder);
		cont.registerChild(closeButton);
		builder.appendHTML("</td>");
		if (urlButton != null) {
			builder.appendHTML("<td>");
			urlButton.render(builder);
			cont.registerChild(urlButton);
			builder.appendHTML("</td>");
		}
		builder.appendHTML("</tr></table>");
		
		cont.setHTMLContent(builder.toString());
		return cont;
	}
	
	protected void handleUrl() {
		// copyTextToClipBoardDirectly reports failure by returning false, and only then is the
		// not-allowed message shown.
		if (!ClipboardTool.copyTextToClipBoardDirectly(urlForClipboard, null)) {
			JSSharedUtil.alert(Localization.getString("form.workitem.button.livedoc.copyURLToClipboard.message.notAllowed"));
		}
	}
}
