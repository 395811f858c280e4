/*
 * Shows a progress window while a print request is pending, then wraps the returned HTML in a full
 * page and opens it in a new browser window that prints itself on load. getPrintCallback starts
 * the progress window and registers it with the parent container. The success and error paths of
 * its callback both close and unregister that window before going on. handlePrintData builds the
 * page and hands it to the native method, which opens the window.
 */
package com.cydevia.portal.js.viewers;

import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.portal.js.internal.Workbench;
import com.cydevia.portal.js.widgets.ProgressWindow;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;

public abstract class AbstractActionDelegate {
	/**
	 * Container the progress window is registered with and removed from; it must be non-null
	 * before getPrintCallback is called.
	 */
	HTMLJsContainerWidget parent;

	
	public AbstractActionDelegate(HTMLJsContainerWidget parent) {
		this.parent = parent;
	}		
	
	/**
	 * Each call creates and starts a new progress window at once, so call it just before issuing
	 * the RPC that will use the returned callback. The window stays open until callback or
	 * handleError runs.
	 */
	protected RPCRegisteredCallback<String> getPrintCallback() {
		final ProgressWindow pW = new ProgressWindow();		
		parent.registerChild(pW);
		pW.startProgress();
		RPCRegisteredCallback<String> callback = new RPCRegisteredCallback<String>() {
			@Override
			public void callback(String data) {
				cleanUp(pW);
				handlePrintData(data);
			}
			
			
			@Override
			public boolean handleError(final Throwable error) {
				cleanUp(pW);
				// After cleanup, the default error handling still runs and its result is passed
				// back unchanged.
				return super.handleError(error);
			}

			private void cleanUp(ProgressWindow pW) {
				pW.close();
				parent.unRegisterChild(pW);
			}
		};
		return callback;
	}
	
	/**
	 * If the browser blocks the popup, open returns a falsy value and the script throws;
	 * handlePrintData catches that and shows its alert.
	 */
	private native void handlePrintData2(String printDoc) /*-{
		var newWindow = $wnd.open("", "", "location=no,status=yes,menubar=no,toolbar=yes");
		if(!newWindow)
			throw "exc"
		var newDoc = newWindow.document;
		newDoc.write(printDoc);
	}-*/;

	void handlePrintData(String data) {
			try {
				// The server data goes into the body as is. The style block adds cssListStyle from
				// the workbench init data, and the stylesheet link carries buildID as a query
				// parameter.
				String printDoc = new StringBuilder(
						"<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">")
						.append("<html>")
				.append("<head>")
				.append("<style>")
				.append("p{margin:0px}")
				.append("body,html {margin: 0px;padding: 0px;font-size: 13px;font-family: arial,helvetica;cursor: text;}")
				.append("DIV,SPAN,TD{}")
				.append(Workbench.getInstance().getInitData().cssListStyle)
				.append("</style>")
				.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"/cydevia/gwt/gwt/cydevia/cydevia.css?buildId=")
				.append(Workbench.getInstance().getInitData().buildID)
				.append("\"/>")
				.append("<link rel=\"stylesheet\" href=\"/cydevia/ria/font-awesome-4.0.3/css/font-awesome.css\">")			
				.append("</head>")
				.append("<body onload='window.print()'>")
				.append(data)
				.append("</body>")
				.append("</html>")
				.toString();
				handlePrintData2(printDoc);
			} catch (Exception e) {
				// Any failure while building or opening the print window ends here, a blocked
				// popup included.
				JSSharedUtil.alert(Localization.getString("dialog.print.allowPopupWindows"));
			}
		}
}
