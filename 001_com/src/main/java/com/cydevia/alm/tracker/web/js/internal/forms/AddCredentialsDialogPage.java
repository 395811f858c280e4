/*
 * Builds the login and password form shown inside AddCredentialsDialog and checks it when OK is
 * pressed. The constructor lays out two label-and-field rows in a two-column grid. getContent
 * hands that grid to the dialog framework, and getTitle appends the host name to a localized
 * prompt. The callback from getOkCallBack alerts on a blank login or password; otherwise it passes
 * both values to the callback supplied by the dialog. No save callback is offered.
 */
package com.cydevia.alm.tracker.web.js.internal.forms;

import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLTextWidget;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.js.widgets.JTextBox;
import com.cydevia.reina.web.js.widgets.dialogs.AbstractDialogPage;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.layouts.GridLayout;
import com.cydevia.reina.web.shared.localization.Localization;

public class AddCredentialsDialogPage extends AbstractDialogPage {

	private final HTMLComposite mainContainer;
	private final JTextBox login;
	private final JTextBox password;
	private final AddCredentialsDialog.IAddCredentialsDialogConfirmedCallback callback;
	private final String hostName;
	
	public AddCredentialsDialogPage(String hostName, AddCredentialsDialog.IAddCredentialsDialogConfirmedCallback okCallback) {
		this.hostName = hostName;
		this.callback = okCallback;
		mainContainer = new HTMLComposite();
		// Two columns: each label takes the first cell and its text box the second, so children
		// must be added in label, field order.
		mainContainer.setLayout(new GridLayout(2, "5", null, null));
		
		login = new JTextBox(Localization.getString("dialog.addCredentials.login"), null, false, false,  null);
		password = new JTextBox(Localization.getString("dialog.addCredentials.password"), null, false, false,  null);
		// Masks the password input.
		password.setPassword(true);
		// One layout data object is shared by both label cells to give them the same label style.
		GridLayout.Data layoutData = new GridLayout.Data(css().LabelStyleClass());
		mainContainer.addChild(new HTMLTextWidget(Localization.getString("dialog.addCredentials.loginName") + ":"), layoutData);
		mainContainer.addChild(login, null);
		mainContainer.addChild(new HTMLTextWidget(Localization.getString("dialog.addCredentials.password") + ":"), layoutData);
		mainContainer.addChild(password, null);
	}
	
	@Override
	protected String getTitle() {
		return Localization.getString("dialog.addCredentials.enterLoginData") + Localization.getString("definition.colon") + " " + hostName;	
	}
	
	@Override
	protected String getTitleImage() {
		return null;
	}
	
	@Override
	protected boolean showCancelButton() {
		return true;
	}
	
	@Override
	protected IHTMLJsWidget getContent() {
		return mainContainer;
	}
	
	@Override
	protected IJSCallback getOkCallBack() {
		return new IJSCallback() {
			
			public void callBack() {
				// Login is checked first, so with both fields blank only the login alert appears;
				// a value made only of spaces counts as blank.
				if (login.getValue() == null || login.getValue().trim().length() == 0) {
					JSSharedUtil.alert(Localization.getString("dialog.addCredentials.message.enterLogin")); //$NON-NLS-1$
				} else if (password.getValue() == null || password.getValue().trim().length() == 0){
					JSSharedUtil.alert(Localization.getString("dialog.addCredentials.message.enterPassword")); //$NON-NLS-1$
				} else {
					// Trimming is used only for the blank check, so " bob " reaches the callback
					// with its spaces.
					callback.dialogConfirmed(login.getValue(), password.getValue());
				}
				
			}
		};
	}
	
	@Override
	protected IJSCallback getSaveCallBack() {
		return null;
	}
	
}
