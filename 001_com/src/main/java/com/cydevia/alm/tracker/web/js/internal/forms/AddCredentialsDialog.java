/*
 * Wraps an AddCredentialsDialogPage in a Dialog titled with a localized external-host login
 * string, and passes the host name and confirm callback through to that page.
 */
package com.cydevia.alm.tracker.web.js.internal.forms;

import com.cydevia.reina.web.js.widgets.dialogs.Dialog;
import com.cydevia.reina.web.shared.localization.Localization;

public class AddCredentialsDialog extends Dialog {

	public interface IAddCredentialsDialogConfirmedCallback {
		public void dialogConfirmed(String login, String password);
	}
	
	public AddCredentialsDialog(String hostName, IAddCredentialsDialogConfirmedCallback okCallback) {
		super(new AddCredentialsDialogPage(hostName, okCallback), Localization.getString("dialog.addCredentials.externalHostLogin"), true); //$NON-NLS-1$
		setHeight(250);
	}

}
