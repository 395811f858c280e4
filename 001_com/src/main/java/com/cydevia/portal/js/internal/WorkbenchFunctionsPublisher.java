package com.cydevia.portal.js.internal;

/**
 * Exposes functions on the host window so that code outside GWT can call into the workbench.
 */
public class WorkbenchFunctionsPublisher {

    /**
     * Must run before any external caller uses these names. Errors in the two open functions are
     * logged rather than thrown back to the caller.
     */
    public static native void publishFunctions() /*-{

		// Used by Desktop client (via RPV Bridge) to open wiki page
		$wnd.openWiki = function(href, projectId, openInNewTab) {
			try {
				$wnd.com.cydevia.reina.web.js.html.PopupPage
						.setBlocked($debug.g_popup_blocked);
				if (!!projectId) {
					$wnd.com.cydevia.reina.web.js.html.PopupPage
							.setProjectId(projectId);
				}
				$wnd.EXPORTS.openURL(href, openInNewTab);
			} catch (e) {
				$wnd.EXPORTS.shortLog(e);
			}
		};
    
		// Used by Desktop client (via RPV Bridge) to open page from shortcut
		$wnd.navigateToPage = function(link, projectId, openInNewTab) {
			try {
				$wnd.EXPORTS.gotoLink(link, projectId, openInNewTab);
			} catch (e) {
				$wnd.EXPORTS.shortLog(e);
			}
		};
    
		// Used by Desktop client (via RPV Bridge) to block or unblock the screen
		$wnd.blockScreen = function(on) {
			$wnd.Workbench.blockScreen(on);
		};
    
    	// Used by Html Processing Service to get popup configuration
		$wnd.isPopupBlocked = function() {
			return $wnd.com.cydevia.reina.web.js.html.PopupPage.isBlocked()
		};
    
    	// Used by Html Processing Service to get popup configuration
		$wnd.getProjectId = function() {
			return $wnd.com.cydevia.reina.web.js.html.PopupPage.getProjectId()
		};
    
	}-*/;
}
