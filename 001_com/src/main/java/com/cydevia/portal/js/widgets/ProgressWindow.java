/*
 * Shows a popup with a spinner and an updatable status line. It ends in a short final message that
 * closes itself, or in an error or timeout page. startProgress builds and shows the spinner
 * content, and setProgressInfo writes into the status div found by its id. stopProgress,
 * displayError and displayTimeOut each replace that content. The error page is created once,
 * reused, and its close callback closes this window.
 */
package com.cydevia.portal.js.widgets;

import com.google.gwt.dom.client.DivElement;
import com.google.gwt.dom.client.Document;
import com.cydevia.portal.js.internal.JSErrorDialogPage;
import com.cydevia.reina.web.js.css.CssFonts;
import com.cydevia.reina.web.js.dom.JSContext;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.widgets.HTMLCenteredTextWidget;
import com.cydevia.reina.web.js.widgets.HTMLSimpleContainer;
import com.cydevia.reina.web.js.widgets.JIcon;
import com.cydevia.reina.web.js.widgets.JSPopupWindow;
import com.cydevia.reina.web.js.widgets.JText;
import com.cydevia.reina.web.shared.localization.Localization;

public class ProgressWindow extends JSPopupWindow {
	JIcon progressIcon = new JIcon("/cydevia/ria/images/progress.gif", false);
	private JSErrorDialogPage errorDialogPage;
	/**
	 * Generated id of the status div, returned by appendElementStart with the true argument; it is
	 * null until startProgress builds the content.
	 */
	private String progressTextDivId;

	public ProgressWindow() {
		super(Localization.getString("dialog.progress"));
	}

	public void startProgress() {
		setHeight(240);
		setWidth(240);
		setContent(createContent());
		show();
	}

	/**
	 * An outer full-size table centers, vertically, an inner table that has one row for the icon
	 * and one for the status text.
	 */
	private HTMLSimpleContainer createContent() {
		HTMLBuilder builder = new HTMLBuilder();
		builder.appendTable("0", "1", null, "width: 100%; height: 100%;");
		builder.appendElementStart("tr", null, null, null);
		builder.appendElementStart("td", null, "vertical-align: middle;", null);
		builder.appendTable("0", "1", null, "width: 100%");
		builder.appendElementStart("tr", null, null, null);
		builder.appendElementStart("td", null, "text-align: center;", null);
		progressIcon.render(builder);
		builder.appendElementEnd("td");
		builder.appendElementEnd("tr");
		builder.appendElementStart("tr", null, null, null);
		builder.appendElementStart("td", null, "text-align: center;", null);
		progressTextDivId = builder.appendElementStart("div", CssFonts.css()
				.basic(), null, null, true, null);
		builder.appendElementEnd("div");
		builder.appendElementEnd("td");
		builder.appendElementEnd("tr");

		builder.appendElementEnd("table");
		builder.appendElementEnd("td");
		builder.appendElementEnd("tr");

		builder.appendElementEnd("table");
		return new HTMLSimpleContainer(builder.toString());
	}

	public void setProgressInfo(String progressInfo) {
		// A null value is treated as empty, which clears the status line.
		if (progressInfo == null) {
			progressInfo = "";
		}

		DivElement divEl = (DivElement) Document.get().getElementById(
				progressTextDivId);
		// Nothing happens if the div is not in the document, for example before startProgress.
		if (divEl != null) {
			// setInnerText places the value as plain text, not HTML.
			divEl.setInnerText(progressInfo);
		}
	}

	public void stopProgress(String message) {
		setContent(new HTMLCenteredTextWidget(message));
		// The final message stays visible for 500 ms before close runs, and any exception from
		// close is swallowed.
		JSContext.setJSTimeout(new IJSCallback() {
			@Override
			public void callBack() {
				try {
					close();
				} catch (Exception e) {
					// failures while closing are ignored
				}
			}
		}, 500);
	}

	/**
	 * Sizes the window to 300x250 and sets plain text content; unlike the Throwable variant it
	 * does not call show.
	 */
	public void displayError(String message) {
		setHeight(250);
		setWidth(300);
		setContent(new JText(message));
	}

	public void displayError(Throwable error) {
		setHeight(350);
		setWidth(500);
		createErrorDialogPage();
		// handleError receives a callback that puts the error page into the window. show runs
		// right away, while the content switch happens when that callback fires.
		errorDialogPage.handleError(error, false, new IJSCallback() {

			@Override
			public void callBack() {
				showErrorPage();
			}
		});
		show();
	}

	private void showErrorPage() {
		createErrorDialogPage();
		setContent(errorDialogPage);
	}

	private void createErrorDialogPage() {
		if (errorDialogPage == null) {
			errorDialogPage = new JSErrorDialogPage(new IJSCallback() {

				@Override
				public void callBack() {
					close();
				}
			});
		}
	}

	/**
	 * The shared error page is installed first and then told to render the timeout case; show is
	 * not called here.
	 */
	public void displayTimeOut() {
		setHeight(250);
		setWidth(300);
		showErrorPage();
		errorDialogPage.handleTimeout();
	}

}
