/*
 * Renders the notification settings macro: a toolbar above a table with subject prefix and sender
 * address text boxes, filled from the macro data and editable only with modify permission. Key
 * presses and changes in those two boxes mark the toolbar changed unless changeByMe is set, and
 * render and revert set it around their own updates. Save sends the XML from getXml through
 * saveNotificationSettings and reloads the boxes from the reply; revert sends null and reloads the
 * same way. The SMTP host box is filled and registered but not placed in the table, and its value
 * still reaches getXml.
 */
package com.cydevia.alm.ui.shared.wiki.notifications;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.alm.ui.client.wiki.WikiDataService;
import com.cydevia.alm.ui.client.wiki.WikiDataServiceAsync;
import com.cydevia.alm.ui.shared.wiki.WikiComponentToolbar;
import com.cydevia.alm.ui.shared.wiki.WikiResultData;
import com.cydevia.portal.shared.wiki.DefaultWikiMacroRenderer;
import com.cydevia.portal.shared.wiki.WikiMacro;
import com.cydevia.portal.shared.xmlbuilder.XMLBuilder;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.JTextBox;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.localization.Localization;

public class WMRNotificationSettings extends DefaultWikiMacroRenderer {

	WikiDataServiceAsync service = (WikiDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(WikiDataService.class));
	/**
	 * Holds the SMTP host; unlike the other two boxes it gets no change handler.
	 */
	JTextBox smtpHostTextBox = new JTextBox("", null, false, false, null); //$NON-NLS-1$
	JTextBox senderTextBox;
	JTextBox prefixTextBox;
	WikiComponentToolbar toolbar;
	/**
	 * True while code sets the box values, so the change handler does not report those updates as
	 * user edits.
	 */
	protected boolean changeByMe;

	public WMRNotificationSettings() {
		smtpHostTextBox.setWidth(300);

		senderTextBox = new JTextBox("", null, false, false, null); //$NON-NLS-1$
		// Shared by both editable boxes for keyup and change events, so each keystroke and each
		// committed change counts as an edit.
		IJSEventHandler changeHandler = new IJSEventHandler() {
			@Override
			public void handleEvent(final Event event, final Node target) {
				if (!changeByMe) {
					toolbar.dataChanged(true);
				}
			}
		};
		senderTextBox.setHandler("keyup", changeHandler, true); //$NON-NLS-1$
		senderTextBox.setHandler("change", changeHandler, true); //$NON-NLS-1$
		senderTextBox.setWidth(300);

		prefixTextBox = new JTextBox("", null, false, false, null); //$NON-NLS-1$
		prefixTextBox.setWidth(300);
		prefixTextBox.setHandler("keyup", changeHandler, true); //$NON-NLS-1$
		prefixTextBox.setHandler("change", changeHandler, true); //$NON-NLS-1$
	}

	@SuppressWarnings("boxing")
	@Override
	public void render(final IHTMLBuilder builder, final WikiMacro macro) {
		NotificationSettingsMacroData data = (NotificationSettingsMacroData) macro.data;
		// Without data only a placeholder line is written and no toolbar is built.
		if (data == null) {
			builder.appendHTML("Notification Settings: Data null"); //$NON-NLS-1$
			return;
		}

		// True only when sender and prefix are empty strings and no host is set; the toolbar's
		// first argument is its negation.
		boolean configurationDoesNotExist = "".equals(data.sender) && "".equals(data.subjectPrefix)
				&& data.smtpHost == null;
		toolbar = new WikiComponentToolbar(!configurationDoesNotExist, false, data.hasModifyPermission) {

			@Override
			protected boolean isEditorEmpty() {
				return false;
			}

			@Override
			protected String validateEditor() {
				return null;
			}

			@Override
			protected void handleRevert(final ToolbarActionCallback callback) {
				// Revert passes null instead of XML and reloads the boxes from the returned
				// settings. The reload is wrapped in changeByMe so it is not seen as an edit.
				service.saveNotificationSettings(null, new RPCRegisteredCallback<WikiResultData>() {

					@Override
					public void callback(final WikiResultData result) {
						NotificationSettingsMacroData data = (NotificationSettingsMacroData) result.resultData;
						toolbar.updateToolbarConfig(true, false);
						changeByMe = true;
						smtpHostTextBox.setValue(data.smtpHost);
						senderTextBox.setValue(data.sender);
						prefixTextBox.setValue(data.subjectPrefix);
						changeByMe = false;
						callback.done(null);
					}
				});
			}

			@Override
			protected void handleSave(final ToolbarActionCallback callback) {
				// Saves the XML built from the boxes and then refreshes them from the settings the
				// service returns.
				service.saveNotificationSettings(getXml(), new RPCRegisteredCallback<WikiResultData>() {

					@Override
					public void callback(final WikiResultData result) {
						NotificationSettingsMacroData data = (NotificationSettingsMacroData) result.resultData;
						smtpHostTextBox.setValue(data.smtpHost);
						senderTextBox.setValue(data.sender);
						prefixTextBox.setValue(data.subjectPrefix);
						toolbar.updateToolbarConfig(true, false);
						callback.done(null);
					}
				});
			}
		};
		toolbar.setPathToXMLFile(".cydevia/notifications/notification-settings.xml"); //$NON-NLS-1$
		toolbar.setCreateDeleteButtonVisible(false);

		builder.getParentWidget().registerChild(smtpHostTextBox);
		builder.getParentWidget().registerChild(senderTextBox);
		builder.getParentWidget().registerChild(prefixTextBox);

		// The initial fill is guarded the same way so it does not mark the toolbar changed.
		changeByMe = true;
		smtpHostTextBox.setValue(data.smtpHost);
		senderTextBox.setValue(data.sender);
		prefixTextBox.setValue(data.subjectPrefix);
		changeByMe = false;

		// The outer bordered div holds the toolbar and an inner padded div with the two-row table;
		// the two appendElementEnd calls at the end close them in reverse order.
		builder.appendElementStart("div", null, "border:1px solid #BABABA;padding:1px;", null);	 //$NON-NLS-1$//$NON-NLS-2$
		builder.getParentWidget().registerChild(toolbar);
		toolbar.render(builder);
		
		builder.appendElementStart("div", null, "padding-left:10px;padding-right:10px;padding-bottom:10px;", null);	 //$NON-NLS-1$//$NON-NLS-2$
		builder.appendTable("2", "2", null, null); //$NON-NLS-1$ //$NON-NLS-2$
		builder.appendHTML("<tr>"); //$NON-NLS-1$

		builder.appendCellStart(null, null, "right", null, null, "font-weight:bold;"); //$NON-NLS-1$ //$NON-NLS-2$
		builder.appendText(Localization.getString("administration.notifications.subjectPrefix") + ":"); //$NON-NLS-1$ //$NON-NLS-2$
		builder.appendHTML("</td><td>"); //$NON-NLS-1$
		// Editing is allowed only with modify permission; the sender box below follows the same
		// rule.
		prefixTextBox.setEnabled(data.hasModifyPermission);
		prefixTextBox.render(builder);
		builder.appendHTML("</td></tr><tr>"); //$NON-NLS-1$

		builder.appendCellStart(null, null, "right", null, null, "font-weight:bold;"); //$NON-NLS-1$ //$NON-NLS-2$
		builder.appendText(Localization.getString("administration.notifications.senderAdress") + ":"); //$NON-NLS-1$ //$NON-NLS-2$
		builder.appendHTML("</td><td>"); //$NON-NLS-1$
		senderTextBox.setEnabled(data.hasModifyPermission);
		senderTextBox.render(builder);

		builder.appendHTML("</td></tr></table>"); //$NON-NLS-1$
		
		builder.appendElementEnd("div"); //$NON-NLS-1$
		builder.appendElementEnd("div");	 //$NON-NLS-1$

	}

	/**
	 * Builds notification-settings with subject-prefix and sender-address children and, when a
	 * host is typed, smtp-config containing host-name. Each addBelow descends one level, so every
	 * element is followed by one upOneLevel, and the nested host needs two.
	 */
	protected String getXml() {
		XMLBuilder builder = new XMLBuilder("notification-settings"); //$NON-NLS-1$
		builder.addBelow("subject-prefix"); //$NON-NLS-1$
		builder.addValue(prefixTextBox.getValue());
		builder.upOneLevel();
		builder.addBelow("sender-address"); //$NON-NLS-1$
		builder.addValue(senderTextBox.getValue());
		builder.upOneLevel();
		// The host block is left out entirely when the box value is null or empty.
		if (smtpHostTextBox.getValue() != null && !JSSharedUtil.isEmptyString(smtpHostTextBox.getValue())) {
			builder.addBelow("smtp-config"); //$NON-NLS-1$
			builder.addBelow("host-name"); //$NON-NLS-1$
			builder.addValue(smtpHostTextBox.getValue());
			builder.upOneLevel();
			builder.upOneLevel();
		}
		return builder.toString();
	}

	@Override
	public boolean checkDiscardChanges() {
		// Asks the user before leaving only when the toolbar reports unsaved changes; without data
		// no toolbar was built and there is nothing to discard.
		return toolbar == null || toolbar.isSaved() ? true : askForConfirmation();
	}
}
